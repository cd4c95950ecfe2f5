/*
 * Shows a two-column grid of service categories and opens HomeArtifactDetialActivity for the one
 * that is tapped. getDatas first tries a JSON file on external storage and requests the category
 * list from the server only if no readable file is found; both paths end in setOnView. setOnView
 * checks the response code, turns data.types into SQBLItem objects with Gson and hands them to the
 * adapter, which refreshes itself. Each cell's root carries its position as a tag and shares the
 * fragment as click listener, so onClick maps the tag back to an item's id and name.
 */
package ax.cust.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.HomeArtifactDetialActivity;
import ax.cust.android.protocol.IPublicService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PublicServiceFragment extends Fragment implements View.OnClickListener {
    @ViewInject(R.id.publicServiceContainer)
    RecyclerView gridView;
    private PublicServiceAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_public, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must precede initDatas, since it is the only place gridView is assigned.
        x.view().inject(this, view);
        initDatas();
    }

    private void initDatas() {
        mAdapter = new PublicServiceAdapter(getActivity(), this);
        gridView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        gridView.setAdapter(mAdapter);
        getDatas();
    }

    private void getDatas() {
        JSONObject cached = getCachedInfo();
        // A readable cache skips the network entirely. Only a null from getCachedInfo, meaning a
        // missing, too short or unparsable file, triggers the request.
        if (cached == null) {
            JSONObject body = new JSONObject();
            try {
                BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/bm_types", getActivity(), "", 1, 1, body), new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        App.log("社区便利: " + result.toString());
                        try {
                            JSONObject json = new JSONObject(result.toString());
                            // The raw result is parsed from its string form; a malformed body is
                            // printed and leaves the adapter's data unchanged.
                            setOnView(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFaild(Object error) {

                    }

                    @Override
                    public void onProgress(long total, long progress) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setOnView(cached);
        }
    }

    private void setOnView(JSONObject json) {
        try {
            int code = json.getInt("code");
            // Code 0 marks success. Any other code shows the response's msg text in a dialog and
            // leaves the list unchanged.
            if (code == 0) {
                Gson gson = new Gson();
                // Gson fills SQBLItem fields by matching JSON keys to the field names id, logo,
                // type and typeName.
                List<SQBLItem> items = gson.fromJson(json.getJSONObject("data").getJSONArray("types").toString(), new TypeToken<List<SQBLItem>>() {
                }.getType());
                mAdapter.setDatas(items);
            } else {
                AlertUtils.showDialog(json.getString("msg"), getActivity());
            }
        } catch (Exception e) {
            // Missing keys or a failed conversion end here, so the grid keeps its previous
            // contents.
            e.printStackTrace();
        }
    }

    private JSONObject getCachedInfo() {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/ax/bmfw.json");
        JSONObject json = null;
        // A file of 0 or 1 bytes counts as no cache. Lines are concatenated without separators,
        // which keeps the JSON parsable because raw line breaks can only sit between tokens.
        if (file.exists() && file.length() > 1)
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuffer sb = new StringBuffer();
                while (true) {
                    String line = br.readLine();
                    if (line != null)
                        sb.append(line);
                    else
                        break;
                }
                json = new JSONObject(sb.toString());
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any read or parse error yields null, so getDatas falls back to the network
                // request.
                json = null;
            }
        return json;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_service_root_layout:
                App.log("点击了布局  " + v.getTag().toString());
                Intent intent = new Intent(getActivity(), HomeArtifactDetialActivity.class);
                // The tag is the Integer position stored in onBindViewHolder, unboxed here to
                // index the adapter's list; the type extra is the string "0" for every item on
                // this screen.
                intent.putExtra("id", mAdapter.getDatas().get((int) v.getTag()).id);
                intent.putExtra("type", "0");
                intent.putExtra("title", mAdapter.getDatas().get((int) v.getTag()).typeName);
                startActivity(intent);
                break;
        }
    }

    static class PublicServiceHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView;
        private View root;
        private View.OnClickListener mListener;
        private View lpsi_spliter;

        public PublicServiceHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.public_service_image);
            textView = (TextView) itemView.findViewById(R.id.public_service_text);
            root = itemView;
            lpsi_spliter = itemView.findViewById(R.id.lpsi_spliter);
        }
    }

    static class PublicServiceAdapter extends RecyclerView.Adapter {
        private List<SQBLItem> datas = new ArrayList<>();
        private IPublicService publicService;
        private WeakReference<Activity> context;
        private View.OnClickListener mListener;
        private String[] paths = new String[]{
                "assets://icon_saoba.png",
                "assets://icon_car.png",
                "assets://icon_wuliu.png",
                "assets://icon_guandao.png",
                "assets://icon_fix.png",
                "assets://icon_truck.png",
                "assets://icon_clouth.png",
                "assets://icon_lock.jpg",
                "assets://icon_yuesao.png",

        };

        public PublicServiceAdapter(Activity activity, View.OnClickListener mListener) {
            this.context = new WeakReference<Activity>(activity);
            this.mListener = mListener;
        }

        public List<SQBLItem> getDatas() {
            return datas;
        }

        public void setDatas(List<SQBLItem> datas) {
            this.datas = datas;
            // setDatas triggers the refresh itself, so callers only pass the new list.
            this.notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PublicServiceHolder holder = new PublicServiceHolder(View.inflate(context.get(), R.layout.layout_public_service_item, null));
            // All roots share the fragment's listener; the position tag set in onBindViewHolder
            // tells the clicks apart.
            holder.root.setOnClickListener(mListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PublicServiceHolder h = (PublicServiceHolder) holder;
            // The logo string from the server is handed to xUtils as the image URI.
            x.image().bind(h.imageView, datas.get(position).logo);
            h.textView.setTag(position);
            h.textView.setText(datas.get(position).typeName);
            h.root.setTag(position);
            // The divider is hidden when binding the last item, e.g. position 8 when there are 9
            // categories.
            if (position == datas.size() - 1) {
                h.lpsi_spliter.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    /**
     * Gson target for one entry of data.types.
     */
    class SQBLItem {
        public String id;
        public String logo;
        public String type;
        public String typeName;
    }
}
