/*
 * Shows a two-column grid of items whose contents come from HomeArtifactServiceImpl, and opens
 * HomeArtifactDetialActivity when any cell is tapped. After the view is inflated, xUtils injection
 * fills gridView. initDatas then builds the adapter, attaches a GridLayoutManager and asks the
 * adapter to load. The adapter owns the list it renders and hands that same list to the service,
 * so the rows shown are whatever the service puts into it. Every cell root shares the fragment as
 * its click listener, and the fragment routes clicks by view id.
 */
package ax.cust.android.fragment;

import android.app.Activity;
import android.content.Intent;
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
import ax.cust.android.activity.HomeArtifactDetialActivity;
import ax.cust.android.impl.HomeArtifactServiceImpl;
import ax.cust.android.protocol.IHomeArtifactService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HomeArtifactFragment extends Fragment implements View.OnClickListener {
    @ViewInject(R.id.homeArtifactContainer)
    RecyclerView gridView;
    private HomeArtifactAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_artifact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must come before initDatas, because gridView is only assigned by this call
        // from its @ViewInject id; without it initDatas would use a null field.
        x.view().inject(this, view);
        initDatas();
    }

    private void initDatas() {
        mAdapter = new HomeArtifactAdapter(getActivity(),this);
        gridView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        gridView.setAdapter(mAdapter);
        mAdapter.notifyData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.public_service_root_layout:
                // Every cell opens the same detail screen with no extras; the position tag set in
                // onBindViewHolder is not read here.
                startActivity(new Intent(getActivity(), HomeArtifactDetialActivity.class));
                break;
        }
    }

    static class HomeArtifactHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView;
        private View root;
        private View.OnClickListener mListener;

        public HomeArtifactHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.public_service_image);
            textView =  (TextView) itemView.findViewById(R.id.public_service_text);
            root = itemView;
        }
    }

    static class HomeArtifactAdapter extends RecyclerView.Adapter{
        private List datas = new ArrayList<>();
        private IHomeArtifactService artifactService;
        private WeakReference<Activity> context;
        private View.OnClickListener mListener;

        public HomeArtifactAdapter(Activity activity) {
            this.context = new WeakReference<Activity>(activity);
        }

        public HomeArtifactAdapter(Activity activity,View.OnClickListener mListener) {
            this.context = new WeakReference<Activity>(activity);
            this.mListener = mListener;
        }

        public void notifyData(){
            // The service is created lazily on the first call and reused for later calls.
            artifactService = artifactService == null?new HomeArtifactServiceImpl():artifactService;
            // Passes the adapter together with its own datas list by reference, so any items the
            // service adds to that list are the ones getItemCount and onBindViewHolder read.
            artifactService.getData(this,datas);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each new holder's root gets the fragment's listener once here; binding later only
            // changes the position tags.
            HomeArtifactHolder holder = new HomeArtifactHolder(View.inflate(context.get(), R.layout.layout_public_service_item, null));
            holder.root.setOnClickListener(mListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HomeArtifactHolder h = (HomeArtifactHolder) holder;
            x.image().bind(h.imageView, "");
            h.textView.setTag(position);
            // The label is the element's toString(), since the list is untyped.
            h.textView.setText(datas.get(position).toString());
            h.root.setTag(position);
            App.log("onBindViewHolder  \n"+String.valueOf(h.textView)+"\n"+position+"\n"+datas.get(position).toString());
        }

        @Override
        public int getItemCount() {
            // A null or empty list gives zero rows; the log only tells which of the two it was,
            // e.g. an empty list logs "data is not null".
            if(datas==null||datas.size()==0){
                App.log("getItemCount: "+(datas==null?"data is null":"data is not null"));
                return 0;
            }else{
                App.log("getItemCount: " + datas.size());
                return datas.size();
            }
        }
    }
}
