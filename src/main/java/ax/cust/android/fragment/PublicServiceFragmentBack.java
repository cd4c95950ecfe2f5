/*
 * Shows a fixed grid of eight public-service cells that pair bundled asset icons with labels from
 * PublicServiceImpl; taps are only logged. initDatas runs after xUtils injection, builds the
 * adapter and calls notifyData, which passes the adapter and its own list to the service. Binding
 * reads position-indexed entries from both the icon array and that list, so the list must hold at
 * least eight items before rows are bound.
 */
package ax.cust.android.fragment;

import android.app.Activity;
import android.os.Bundle;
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
import ax.cust.android.impl.PublicServiceImpl;
import ax.cust.android.protocol.IPublicService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PublicServiceFragmentBack extends Fragment implements View.OnClickListener {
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
        // Must run before initDatas, because this call assigns gridView.
        x.view().inject(this, view);
        initDatas();
    }

    private void initDatas() {
        mAdapter = new PublicServiceAdapter(getActivity(), this);
        gridView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        gridView.setAdapter(mAdapter);
        mAdapter.notifyData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.public_service_root_layout:
                // The tag is the position set in onBindViewHolder; logging it is all a tap does.
                App.log("点击了布局  "+v.getTag().toString());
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
            textView =  (TextView) itemView.findViewById(R.id.public_service_text);
            root = itemView;
            lpsi_spliter = itemView.findViewById(R.id.lpsi_spliter);
        }
    }

    static class PublicServiceAdapter extends RecyclerView.Adapter{
        private List datas = new ArrayList<>();
        private IPublicService publicService;
        private WeakReference<Activity> context;
        private View.OnClickListener mListener;
        private String[] paths = new String[]{
                "assets://icon_zhengfu.png",
                "assets://icon_street.png",
                "assets://icon_police.png",
                "assets://icon_bank.png",
                "assets://icon_school.png",
                "assets://icon_host.png",
                "assets://icon_bus.png",
                "assets://icon_phone.png",

        };

        public PublicServiceAdapter(Activity activity, View.OnClickListener mListener) {
            this.context = new WeakReference<Activity>(activity);
            this.mListener = mListener;
        }

        public void notifyData(){
            // The service is created on the first call and reused afterwards.
            publicService = publicService == null?new PublicServiceImpl():publicService;
            // The list is passed by reference, so items the service adds become the labels read in
            // onBindViewHolder.
            publicService.getData(this, datas);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PublicServiceHolder holder = new PublicServiceHolder(View.inflate(context.get(), R.layout.layout_public_service_item, null));
            holder.root.setOnClickListener(mListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PublicServiceHolder h = (PublicServiceHolder) holder;
            // The icon path is indexed by position; the array holds eight paths, which matches the
            // fixed count of 8, so positions 0 to 7 stay in range.
            x.image().bind(h.imageView, paths[position]);
            h.textView.setTag(position);
            h.textView.setText(datas.get(position).toString());
            h.root.setTag(position);
            // In a two-column grid of 8 cells, positions 6 and 7 form the last row, so only their
            // dividers are hidden.
            if(position == 7||position == 6){
                h.lpsi_spliter.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // The row count is fixed at 8, however many items the list holds.
            return 8;
        }
    }
}
