/*
 * Lists public activities in a pull-to-refresh list and opens a detail screen for the tapped row.
 * Network callbacks put the fetched list into the adapter and post message 0 to the handler, which
 * redraws the list and ends the refresh; message 1 only ends a refresh. The first load runs from
 * onViewCreated, pull-down repeats it after clearing the old rows, and pull-up ends at once
 * because only page 1 is requested. Each row shows an icon, a title, a time range and a grid of
 * thumbnails whose count comes from the item's picture number.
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
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.ActDetialActivity;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.domain.ActItem;
import ax.cust.android.impl.ActService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ActiveListFragment extends Fragment implements View.OnClickListener {


    /**
     * Holds the rows shown; the load callbacks replace its list and the handler redraws it.
     */
    private ActivesAdapter mAdapter;
    PullToRefreshListView activesList;
    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * fragment, so messages sent from network callbacks run the list updates on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                // Any exception here, such as a null mAdapter or list, is printed and the message
                // is dropped.
                try {
                    mAdapter.notifyDataSetChanged();
                    App.log("设置活动界面");
                    activesList.onRefreshComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (msg.what == 1) {
                // The null and state check keeps a stray message harmless when no refresh is
                // running or the view is not set up.
                if (activesList != null && activesList.isRefreshing()) {
                    activesList.onRefreshComplete();
                }
            }

        }

        ;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_active_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activesList = (PullToRefreshListView) view.findViewById(R.id.activesList);
        // BOTH enables the pull-down and pull-up gestures, which map to the two callbacks below.
        activesList.setMode(PullToRefreshBase.Mode.BOTH);
        activesList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getDatasClear();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Nothing more is loaded: the refresh ends at once.
                handler.sendEmptyMessage(1);
            }
        });
        // The request starts before mAdapter is assigned on the next line, and its success
        // callback calls mAdapter.setDatas, so it relies on the result arriving after this method
        // returns.
        getDatas();
        mAdapter = new ActivesAdapter(this.getActivity(), this);
        activesList.setAdapter(mAdapter);
        activesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActDetialActivity.class);
                // The pull-to-refresh list puts a header row at position 0 of its inner list, so
                // position 1 is data index 0.
                intent.putExtra("id", mAdapter.getDatas().get(position - 1).getId());
                startActivity(intent);

            }
        });
    }


    /**
     * Requests page 1 again; on success it empties the old list, swaps in the new one, and the 10
     * ms delayed message 0 redraws and ends the pull-down. On failure it ends the refresh and
     * shows the error text in a dialog.
     */
    private void getDatasClear() {
        new ActService().getPublicActList(getActivity(), 1, new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object result) {
                // Unchecked cast: the result must be a List of ActItem, or a ClassCastException
                // surfaces later when rows read it.
                List<ActItem> list = (List<ActItem>) result;
                mAdapter.getDatas().clear();
                mAdapter.setDatas(list);
                handler.sendEmptyMessageDelayed(0, 10);
            }

            @Override
            public void onFaild(Object error) {
                handler.sendEmptyMessage(1);
                AlertUtils.showDialog(error.toString(), getActivity());
            }

            @Override
            public void onProgress(long total, long progress) {

            }
        });
    }

    /**
     * First load of page 1; a failure is ignored, leaving the list empty and no refresh to end.
     */
    private void getDatas() {
        new ActService().getPublicActList(getActivity(), 1, new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object result) {
                List<ActItem> list = (List<ActItem>) result;
                mAdapter.setDatas(list);
                handler.sendEmptyMessageDelayed(0, 10);
            }

            @Override
            public void onFaild(Object error) {

            }

            @Override
            public void onProgress(long total, long progress) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            default:
                break;
        }
    }


    /**
     * 社区动态分享事件适配器
     */
    public static class ActivesAdapter extends BaseAdapter {


        /**
         * Icons show the loading animation while fetching and a failure image on error, fade in,
         * are auto-rotated, drawn with corner radius 100 and kept in the memory cache.
         */
        ImageOptions imageOptions = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.loading_animation).setFadeIn(true).setFailureDrawableId(R.drawable.icon_loading_falied).setAutoRotate(true).setRadius(100).setUseMemCache(true).build();


        private List<ActItem> datas = new ArrayList<>();
        /**
         * Weak so the adapter does not keep the activity alive; get() returns null once it is
         * collected, and inflation or startActivity would then fail.
         */
        private WeakReference<Activity> context;
        View.OnClickListener ml;

        public ActivesAdapter(Activity context, View.OnClickListener ml) {

            this.context = new WeakReference<Activity>(context);
            this.ml = ml;
        }

        public List<ActItem> getDatas() {
            return datas;
        }

        /**
         * Stores the given list itself and does not notify; callers post message 0 to redraw. A
         * null list makes getCount throw.
         */
        public void setDatas(List datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        /**
         * Item lookup and ids are not used; rows read datas directly by position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ActHolder holder;
            // Inflates and finds the child views only for a new row; a recycled row gets its
            // holder back from the tag.
            if (convertView == null) {
                holder = new ActHolder();

                convertView = View.inflate(context.get(), R.layout.layout_actives_item_0, null);
                convertView.setTag(holder);
                holder.gv_activity_item_images = (MGridView) convertView.findViewById(R.id.gv_activity_item_images);
                holder.tv_activity_item_type = (TextView) convertView.findViewById(R.id.tv_activity_item_type);
                holder.tv_activity_item_time = (TextView) convertView.findViewById(R.id.tv_activity_item_time);
                holder.iv_activity_item_image = (ImageView) convertView.findViewById(R.id.iv_activity_item_image);
                convertView.setOnClickListener(ml);

            } else {
                holder = (ActHolder) convertView.getTag();
            }
            x.image().bind(holder.iv_activity_item_image, datas.get(position).getIcon(), imageOptions);

            try{
                holder.tv_activity_item_time.setText("时间: "+datas.get(position).getBeginTime() + "至" + datas.get(position).getEndTime());
            }catch(Exception ex){
                ex.printStackTrace();
            }
            holder.tv_activity_item_type.setText(datas.get(position).getTitle());
            final ActHolder finalHolder = holder;
            // A fresh adapter per bind, closing over this row's position and holder, so each grid
            // shows only this row's thumbnails.
            holder.gv_activity_item_images.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {

                    int ret = 0;
                    try {
                        // The count comes from the picture-number text, e.g. "3" gives three
                        // cells; null or non-numeric text is caught and gives 0, an empty grid.
                        ret = Integer.parseInt(datas.get(position).getPicNum());
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    return ret;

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
                public View getView(int index, View view, ViewGroup viewGroup) {
                    View v = View.inflate(context.get(), R.layout.layout_single_image, null);
                    ImageView imageView = (ImageView) v.findViewById(R.id.imageContent);
                    // index is the cell within the grid and position the row; thumbList must hold
                    // at least as many entries as the picture number, or get throws.
                    x.image().bind(imageView, datas.get(position).getThumbList().get(index), ImagesUtils.getImageOptions());
                    // The cast requires the image's parent in layout_single_image to supply margin
                    // layout params.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                    // Both sides take a third of the grid width (three columns), e.g. 720 px gives
                    // 240 px. A grid not yet laid out has width 0, giving 0.
                    layoutParams.width = finalHolder.gv_activity_item_images.getWidth() / 3;
                    layoutParams.height = finalHolder.gv_activity_item_images.getWidth() / 3;
                    // The margin is in pixels, as layout params are.
                    layoutParams.topMargin = 10;
                    imageView.setLayoutParams(layoutParams);
                    return v;
                }
            });
            // Set on every bind so a recycled row opens the item it now shows, passing that item's
            // id and title.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context.get(), ActDetialActivity.class);
                    intent.putExtra("id", getDatas().get(position).getId());
                    intent.putExtra("title", datas.get(position).getTitle());
                    context.get().startActivity(intent);
                }
            });
            return convertView;
        }


    }

    /**
     * Caches a row's child views so they are looked up once per inflated row.
     */
    static class ActHolder {


        MGridView gv_activity_item_images;
        TextView tv_activity_item_type;
        TextView tv_activity_item_time;
        ImageView iv_activity_item_image;
    }
}
