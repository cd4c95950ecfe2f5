/*
 * Lists the user's activities in a pull-to-refresh list, reloading them from ActService each time
 * the fragment resumes, and opens ActDetialActivity for a tapped entry. onViewCreated installs an
 * ActivesAdapter. onResume, which runs after it, requests page 1; on success it swaps the
 * adapter's list and posts message 0 to the handler, which calls notifyDataSetChanged 10 ms later.
 * Each row shows an icon, a title, a time span and a nested grid of thumbnails sized to thirds of
 * the grid's width. Rows carry two click paths, the list's item listener and a per-row listener
 * set in getView, and both start the detail screen with the activity id.
 */
package ax.cust.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.ActDetialActivity;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.domain.ActItem;
import ax.cust.android.impl.ActService;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class MyActiveListFragment extends Fragment implements View.OnClickListener {
    private ActivesAdapter mAdapter;

    /**
     * Shared by every row's icon: a loading animation while fetching, a failure drawable on error,
     * fade-in, auto-rotation, a corner radius of 100 and memory caching. Being static, it is built
     * once for the class.
     */
    static ImageOptions imageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.loading_animation)
            .setFadeIn(true)
            .setFailureDrawableId(R.drawable.icon_loading_falied)
            .setAutoRotate(true)
            .setRadius(100)
            // 使用内存缓存
            .setUseMemCache(true)
            .build();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_active_list, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new ActService is built on each resume, so every return to the fragment issues a fresh
        // request for page 1.
        ActService mActService = new ActService();
        mActService.getMyActList(getActivity(), 1, new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object result) {
                List<ActItem> list = (List<ActItem>)result;
                App.log("我的活动列表:  "+result);
                // mAdapter is set in onViewCreated, which the fragment lifecycle runs before
                // onResume, so it exists here; setDatas only swaps the list reference and does not
                // notify.
                mAdapter.setDatas(list);
                // The refresh is posted through the handler with a 10 ms delay instead of being
                // called directly, so notifyDataSetChanged runs on the handler's looper.
                handler.sendEmptyMessageDelayed(0,10);
            }


            @Override
            public void onFaild(Object error) {

            }

            @Override
            public void onProgress(long total, long progress) {

            }
        });
    }

    /**
     * Created with the default constructor, so it is bound to the looper of the thread that
     * constructs the fragment; message 0 is the only one it acts on.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                try {
                    // Any exception from the refresh is printed and dropped.
                    mAdapter.notifyDataSetChanged();
                    App.log("设置活动界面");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PullToRefreshListView activesList = (PullToRefreshListView)view.findViewById(R.id.activesList);
        mAdapter = new ActivesAdapter(getActivity(),this);
        activesList.setAdapter(mAdapter);
        activesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActDetialActivity.class);
                // The click position is reduced by one before indexing the adapter's list, so a
                // click reported at position 1 opens the first activity.
                intent.putExtra("id",mAdapter.getDatas().get(position-1).getId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.public_service_root_layout:

                break;
        }
    }

    public static class ActivesAdapter extends BaseAdapter{
        View.OnClickListener ml;
        private List<ActItem> datas = new ArrayList<>();
        private WeakReference<Activity> context;

        public ActivesAdapter(Activity activity, View.OnClickListener mL) {
            this.context = new WeakReference<Activity>(activity);
            this.ml = mL;
        }

        public List<ActItem> getDatas() {
            return datas;
        }

        /**
         * Replaces the list reference without calling notifyDataSetChanged; callers must trigger
         * the refresh themselves, as the handler does.
         */
        public void setDatas(List datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ActHolder holder = null;
            // A row is inflated only when no recycled view is supplied. Its four child views are
            // looked up once and cached in an ActHolder stored as the view's tag, which the else
            // branch reads back.
            if(convertView == null){
                holder = new ActHolder();
                convertView = View.inflate(context.get(), R.layout.layout_actives_item_0, null);
                convertView.setTag(holder);
                holder.gv_activity_item_images = (MGridView)convertView.findViewById(R.id.gv_activity_item_images);
                holder.tv_activity_item_type = (TextView)convertView.findViewById(R.id.tv_activity_item_type);
                holder.tv_activity_item_time = (TextView)convertView.findViewById(R.id.tv_activity_item_time);
                holder.iv_activity_item_image = (ImageView)convertView.findViewById(R.id.iv_activity_item_image);
                // This listener is attached only on first inflation and is replaced by the per-row
                // listener set at the end of every getView call.
                convertView.setOnClickListener(ml);
            }else{
                holder = (ActHolder)convertView.getTag();
            }
            x.image().bind(holder.iv_activity_item_image,datas.get(position).getIcon(),imageOptions);
            // The time text is guarded, so a failure while building it is printed and the
            // remaining fields are still bound.
            try {
                holder.tv_activity_item_time.setText("时间: " + datas.get(position).getBeginTime() + "至" + datas.get(position).getEndTime() + "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.tv_activity_item_type.setText(datas.get(position).getTitle());
                final ActHolder finalHolder = holder;
                // A fresh adapter is set on the nested grid for every bind and captures this row's
                // position, so a recycled row shows the thumbnails of the activity now bound to
                // it.
                holder.gv_activity_item_images.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        try {
                            // The thumbnail count comes from the picture-count string; a null or
                            // non-numeric value is caught and yields 0 cells.
                            return Integer.parseInt(datas.get(position).getPicNum());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(final int p, View convertView, ViewGroup parent) {
                         // Each cell is inflated anew without reusing convertView and shows the
                         // p-th thumbnail of the row's activity.
                         View v = View.inflate(context.get(), R.layout.layout_single_image, null);
                        ImageView imageView = (ImageView) v.findViewById(R.id.imageContent);
                        x.image().bind(imageView, datas.get(position).getThumbList().get(p), ImagesUtils.getImageOptions());
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                        // Each image is a square a third of the grid's current width, e.g. a 600
                        // px wide grid gives 200×200 px images with a 10 px top margin. Before the
                        // grid is laid out its width is 0, so the image is sized 0.
                        layoutParams.width = finalHolder.gv_activity_item_images.getWidth() / 3;
                        layoutParams.height = finalHolder.gv_activity_item_images.getWidth() / 3;
                        layoutParams.topMargin = 10;
                        imageView.setLayoutParams(layoutParams);
                        return v;
                    }
                });
            // Set on every bind, so it carries the current position; it passes the activity id and
            // title to the detail screen and starts it from the row's Activity.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context.get(), ActDetialActivity.class);
                    intent.putExtra("id", getDatas().get(position).getId());
                    intent.putExtra("title",datas.get(position).getTitle());
                    context.get().startActivity(intent);
                }
            });

            return convertView;
        }
    }
    /**
     * Caches the four child views of an inflated row so that rebinding avoids repeated
     * findViewById calls.
     */
    static class ActHolder{
        ImageView iv_activity_item_image;
        MGridView gv_activity_item_images;
        TextView tv_activity_item_time;
        TextView tv_activity_item_type;
    }
}
