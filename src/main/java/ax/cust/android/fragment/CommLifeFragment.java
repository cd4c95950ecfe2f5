/*
 * Shows community convenience service categories as a two-column grid and opens a detail screen
 * for the tapped one. On view creation it injects the grid, attaches the adapter, then loads the
 * categories: from a JSON file on external storage when one can be read, otherwise from a network
 * request. Either source goes through setOnView, which on code 0 turns data.types into items with
 * Gson and hands them to the adapter, or else shows the server message. Each cell carries its
 * position as a tag so the fragment's click handler can find the item.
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

public class CommLifeFragment extends Fragment implements View.OnClickListener {

    /**
     * Filled by x.view().inject in onViewCreated and null until then, so initDatas must run after
     * injection.
     */
    @ViewInject(R.id.publicServiceContainer)
    RecyclerView gridView;

    private PublicServiceAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_public, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        x.view().inject(this, view);
        initDatas();
    }

    private void initDatas() {
        mAdapter = new PublicServiceAdapter(getActivity(), this);
        // Two columns; the adapter's divider rule assumes this count.
        gridView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        gridView.setAdapter(mAdapter);
        getDatas();
    }

    private void getDatas() {
        // A readable cached file wins and no request is made; a missing, tiny or unparsable file
        // yields null and falls through to the network.
        JSONObject local = getCachedInfo();
        if (local == null) {
            JSONObject body = new JSONObject();
            try {
                // A failed request is ignored and the grid stays empty; a response that is not
                // JSON is printed and dropped.
                BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/sqbl_types", getActivity(), "", 1, 1, body), new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        App.log("社区便利: " + result.toString());
                        try {
                            setOnView(new JSONObject(result.toString()));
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
            setOnView(local);
        }
    }

    private void setOnView(JSONObject object) {
        try {
            // Expects {"code":0,"data":{"types":[...]}}; a missing key or wrong shape throws and
            // is printed, leaving the grid as it was. A nonzero code shows msg in a dialog.
            if (object.getInt("code") == 0) {
                Gson gson = new Gson();
                List<SQBLItem> items = gson.fromJson(object.getJSONObject("data").getJSONArray("types").toString(), new TypeToken<List<SQBLItem>>() {
                }.getType());
                mAdapter.setDatas(items);
            } else {
                AlertUtils.showDialog(object.getString("msg"), getActivity());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the whole file, joining lines without separators, which is harmless for JSON; files of
     * 0 or 1 bytes are skipped as too small to hold an object.
     */
    private JSONObject getCachedInfo() {
        JSONObject local = null;
        File file = new File(Environment.getExternalStorageDirectory(), "Android/ax/sqbl.json");
        if (file.exists() && file.length() > 1) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuffer sb = new StringBuffer();
                String line;
                while (true) {
                    line = br.readLine();
                    if (line == null)
                        break;
                    sb.append(line);
                }
                local = new JSONObject(sb.toString());
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
                local = null;
            }
        }
        return local;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.public_service_root_layout:
                App.log("点击了布局  " + view.getTag().toString());
                Intent intent = new Intent(getActivity(), HomeArtifactDetialActivity.class);
                // The root's tag is the Integer position set in onBindViewHolder, unboxed by the
                // cast; type is always "1" from here.
                intent.putExtra("id", mAdapter.getDatas().get((int) view.getTag()).id);
                intent.putExtra("type", "1");
                intent.putExtra("title", mAdapter.getDatas().get((int) view.getTag()).typeName);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Gson fills the public fields from JSON keys of the same names; logo is bound as the icon,
     * and typeName is shown as the label and passed as the title.
     */
    class SQBLItem {
        public SQBLItem() {

        }

        public String id;
        public String logo;
        public String type;
        public String typeName;
    }

    /**
     * Finds the icon, label and divider once per inflated cell; root is the whole cell, which
     * receives the click.
     */
    static class PublicServiceHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView;
        private View root;
        private View lpsi_spliter;
        private View.OnClickListener mListener;

        public PublicServiceHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.public_service_image);
            this.textView = (TextView) itemView.findViewById(R.id.public_service_text);
            this.root = itemView;
            this.lpsi_spliter = itemView.findViewById(R.id.lpsi_spliter);
        }
    }

    /**
     * 社区便利Adapter
     */
    static class PublicServiceAdapter extends RecyclerView.Adapter {
        private List<SQBLItem> datas = new ArrayList<>();
        private WeakReference<Activity> context;
        private View.OnClickListener mListener;
        private IPublicService publicService;
        private String[] paths = new String[]{"assets://icon_saoba.png", "assets://icon_car.png", "assets://icon_wuliu.png", "assets://icon_guandao.png", "assets://icon_fix.png", "assets://icon_truck.png", "assets://icon_clouth.png", "assets://icon_lock.jpg", "assets://icon_yuesao.png"};

        public PublicServiceAdapter(Activity context, View.OnClickListener mListener) {
            this.context = new WeakReference<Activity>(context);
            this.mListener = mListener;
        }

        public List<SQBLItem> getDatas() {
            return datas;
        }

        /**
         * Replaces the list and redraws all cells; a null list makes getItemCount throw.
         */
        public void setDatas(List<SQBLItem> datas) {
            this.datas = datas;

            notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each new cell gets the fragment's listener once; which item it opens comes from the
            // tag rewritten on every bind.
            PublicServiceHolder holder = new PublicServiceHolder(View.inflate(context.get(), R.layout.layout_public_service_item, null));
            holder.root.setOnClickListener(mListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Loads the logo URL into the icon with xUtils' default options.
            x.image().bind(((PublicServiceHolder) holder).imageView, datas.get(position).logo);
            ((PublicServiceHolder) holder).textView.setTag(position);
            ((PublicServiceHolder) holder).textView.setText(datas.get(position).typeName);
            ((PublicServiceHolder) holder).root.setTag(position);
            // With two columns the last row holds the final two items when the count is even, else
            // only the final one. For example, 6 items hide dividers at positions 4 and 5, and 5
            // items at position 4. A recycled holder shows its divider again first.
            ((PublicServiceHolder) holder).lpsi_spliter.setVisibility(View.VISIBLE);
            if (datas.size() % 2 == 0) {
                if (position == datas.size() - 1) {
                    ((PublicServiceHolder) holder).lpsi_spliter.setVisibility(View.GONE);
                }
                if (position == datas.size() - 2) {
                    ((PublicServiceHolder) holder).lpsi_spliter.setVisibility(View.GONE);
                }
            } else {
                if (position == datas.size() - 1) {
                    ((PublicServiceHolder) holder).lpsi_spliter.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }
}
