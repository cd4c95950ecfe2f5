/*
 * Shows the current user's orders as a pull-to-refresh list. Orders are fetched 20 per page from
 * the order page-query endpoint and shown through OrdersAdapter, which reads the same list object
 * the activity appends to. Loading starts through MyHandler: a message delayed 100 ms turns on the
 * refresh indicator, and a second message 200 ms later calls getDatas. Pull-down resets to page 1
 * and clears the list, while pull-up fetches the next page and appends it. Tapping a row opens a
 * follow-up screen chosen by the order's status string and passes its order number. The activity
 * finishes itself in onStop, so it never stays behind another screen.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.android.ebuy.ebuy.utils.AppUtils;
import ax.cust.android.ebuy.ebuy.utils.BuyUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.x;

public class MyOrdersActivity extends AppCompatActivity {
    /**
     * Next page number to request; getDatas sends the current value and then increments it, and it
     * is reset to 1 whenever the list is cleared.
     */
    private int page = 1;
    private PullToRefreshListView ordersList;

    /**
     * One map per order row, holding the order's fields and the fields of its first goods item;
     * the adapter is given this same list object, so clearing or appending here changes what the
     * adapter shows.
     */
    private  List<HashMap<String,String>> datas=new ArrayList<>();
    private  OrdersAdapter mAdapter;

    /**
     * Created in onCreate on the main thread, so its delayed messages run there and getDatas
     * starts on the UI thread.
     */
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        init();
        Log.d("hehe","onCreate");
        handler=new MyHandler();
        // The handler keeps only a weak reference to the list view; the first message turns on the
        // refresh indicator and then schedules the fetch.
        handler.setList(ordersList);
        handler.sendEmptyMessageDelayed(0,100);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        Log.d("hehe","onNewIntent");
        // A new intent restarts from an empty list at page 1; datas and the adapter's list are the
        // same object, so both clear calls empty the same list.
        page=1;
        datas.clear();
        mAdapter.clearData();
        mAdapter.notifyDataSetChanged();
        // Both branches post the same delayed reload message, so the "from" extra and the refresh
        // state do not change what happens.
        if("1".equals(intent.getStringExtra("from"))&&!ordersList.isRefreshing()){
            handler.sendEmptyMessageDelayed(0,100);
        }else{
            handler.sendEmptyMessageDelayed(0,100);
        }
    }

    private void init() {
        ordersList= (PullToRefreshListView) findViewById(R.id.ordersList);
        mAdapter=new OrdersAdapter(this,datas);
        ordersList.setAdapter(mAdapter);
        // BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
        // page.
        ordersList.setMode(PullToRefreshBase.Mode.BOTH);
        ordersList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Hides any network-error view left from an earlier failure, then empties the list
                // and resets page before the request, so the fresh first page replaces the old
                // rows.
                findViewById(R.id.viewNoData).setVisibility(View.GONE);
                datas.clear();
                mAdapter.notifyDataSetChanged();
                page=1;
                getDatas();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Appends the next page; page already holds the following number because the
                // previous request incremented it.
                getDatas();
            }
        });
        ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list view places a header row before the orders, so position-1 indexes
                // datas; for example, the first order arrives as position 1 and reads
                // datas.get(0).
                String status=datas.get(position-1).get("status");
                App.log("position: \n"+position+"\n订单状态:  "+status+"  orderNo:\n"+datas.get(position-1).get("orderNo"));
                // Statuses not listed below match no case, and no screen is opened.
                switch (status){
                    // Statuses 0 and 1 both open PayFailedActivity; only status 0 adds the code
                    // "0".
                    case "0":
                        Intent intent0=new Intent(MyOrdersActivity.this,PayFailedActivity.class);
                        intent0.putExtra("orderNo",datas.get(position-1).get("orderNo"));
                        intent0.putExtra("code","0");
                        startActivity(intent0);
                        break;
                    case "1":
                        Intent intent1=new Intent(MyOrdersActivity.this,PayFailedActivity.class);
                        intent1.putExtra("orderNo",datas.get(position-1).get("orderNo"));
                        startActivity(intent1);
                        break;
                    // Statuses 2 and 5 open the in-transit status screen.
                    case "2":
                    case "5":
                        Intent intent2=new Intent(MyOrdersActivity.this,OrderStatusTransingActivity.class);
                        intent2.putExtra("orderNo",datas.get(position-1).get("orderNo"));
                        startActivity(intent2);
                        break;
                    // These statuses open the order detail screen with code "3";
                    // OrderDetialActivity starts a new order list when it is closed.
                    case "3":
                    case "6":
                    case "7":
                    case "8":
                    case "10":
                    case "11":
                        Intent intent3=new Intent(MyOrdersActivity.this,OrderDetialActivity.class);
                        intent3.putExtra("orderNo",datas.get(position-1).get("orderNo"));
                        intent3.putExtra("code","3");
                        startActivity(intent3);
                        break;
                    // Statuses 4 and 9 open the two return-request screens, each with code "3".
                    case "4":
                        Intent intent4=new Intent(MyOrdersActivity.this,RequestReturnStatusWaitingActivity.class);
                        intent4.putExtra("orderNo",datas.get(position-1).get("orderNo"));
                        intent4.putExtra("code","3");
                        startActivity(intent4);
                        break;
                    case "9":
                        Intent intent9=new Intent(MyOrdersActivity.this,RequestReturnStatusGrantedActivity.class);
                        intent9.putExtra("orderNo",datas.get(position-1).get("orderNo"));
                        intent9.putExtra("code","3");
                        startActivity(intent9);
                        break;

                }
            }
        });
    }

    public void back(View v){
        finish();
    }

    /**
     * Requests one page of orders and appends them to datas; callers that want a full reload clear
     * datas and reset page first.
     */
    public void getDatas(){
        Log.d("hehe","getDatas");
        try {
            JSONObject body=new JSONObject();
            // The device IMEI from AppUtils is sent as the user id.
            body.put("userId", AppUtils.getImei(this));
             // page++ sends the current page and then advances it: the first call asks for page 1
             // with 20 rows, and the next pull-up asks for page 2.
             JSONObject requestBody= BaseRequest.getRequestBody(page++,20)
                     .put("body",body);
            App.log("获取订单列表参数: \n"+requestBody);
            BaseRequest.request("/v1/eshop/order/pageQuery", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("获取订单列表成功:\n"+result);
                    try {
                        JSONObject jsonObject=new JSONObject(result);
                        // Only a code of "0" counts as success; any other code shows an error
                        // toast and ends the refresh.
                        if("0".equals(jsonObject.getString("code"))){
                            JSONObject data=jsonObject.getJSONObject("data");
                            JSONArray array=data.getJSONArray("list");
                            // An empty page changes the pull label to say there is nothing more
                            // and ends the refresh; the loop below then adds nothing.
                            if(array.length()==0){
                                ordersList.getLoadingLayoutProxy().setPullLabel("没有更多了");
                                ordersList.onRefreshComplete();
                            }
                            int length=array.length();
                            // Each order becomes one row built from the order's fields plus its
                            // first goods item only; an order with a missing field or an empty
                            // goodsList throws inside the inner try and is skipped, while the rest
                            // still load.
                            for (int i=0;i<length;i++){
                                try {
                                    JSONObject order=array.getJSONObject(i);
                                    JSONArray goodsList= order.getJSONArray("goodsList");
                                    JSONObject goods=goodsList.getJSONObject(0);
                                    HashMap<String,String> hashMap=new HashMap<>();
                                    hashMap.put("status",order.getString("status"));
                                    hashMap.put("totalMoney",order.getString("totalMoney"));
                                    hashMap.put("orderNo",order.getString("orderNo"));

                                    hashMap.put("propertyName",goods.getString("propertyName"));
                                    hashMap.put("goodsPrice",goods.getString("goodsPrice"));
                                    hashMap.put("num",goods.getString("num"));
                                    hashMap.put("goodsName",goods.getString("goodsName"));
                                    hashMap.put("orderPicPath",goods.getString("orderPicPath"));
                                    datas.add(hashMap);//添加
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            // Hands the adapter the list it already holds, then redraws the rows
                            // and stops the refresh indicator.
                            mAdapter.setDatas(datas);
                            mAdapter.notifyDataSetChanged();
                            ordersList.onRefreshComplete();
                        }else{
                            Toast.makeText(MyOrdersActivity.this,"系统错误!",Toast.LENGTH_LONG).show();
                            ordersList.onRefreshComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    App.log("获取订单列表失败:");
                    if (ex instanceof HttpException) {
                        App.log("CODE   "+((HttpException) ex).getCode());
                    }
                    ordersList.onRefreshComplete();
                    findViewById(R.id.viewNoData).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.viewNoData)).setText("当前网络似乎有点问题");
                }
                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }
                @Override
                public void onFinished() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("hehe","onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("hehe","onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing whenever the screen is no longer visible destroys it behind any screen opened
        // from a row; OrderDetialActivity starts a new instance when the user goes back.
        finish();
        Log.d("hehe","onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.log("MOA onDestory");
        Log.d("hehe","onDestroy");
    }

    /**
     * Caches a row's views in the convertView tag, so a recycled row skips the findViewById
     * lookups.
     */
    static  class ViewHolder{
        public TextView tv_BuyerLayer_Product_Name,tv_BuyerLayer_Product_Price,tv_BuyerLayer_Product_Type
                ,tv_BuyerLayer_Product_x, tv_OrderItem_Price,tv_OrderItem_Status;
        public ImageView iv_ComfirmOrder_Product_Image, iv_OrderItem_Status;
    }
    /**
     * Adapts the list of order maps to rows of layout_order_item; the activity passes the list in,
     * and the constructor stores that reference.
     */
    static  class OrdersAdapter extends BaseAdapter{
        Activity context;
        private  List<HashMap<String,String>> datas=new ArrayList<>();
        public OrdersAdapter(Activity context,List<HashMap<String,String>> datas){
            this.context=context;
            this.datas=datas;
        }
        /**
         * Clears the shared list itself, so the activity's datas is emptied too.
         */
        public  void clearData(){
            this.datas.clear();
            notifyDataSetChanged();
        }
        public  void setDatas(List<HashMap<String,String>> datas){
            this.datas=datas;
        }
        @Override
        public int getCount() {
            return datas.size();
        }
        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Every row reports id 0; item clicks rely on position rather than id.
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String totalMoney=datas.get(position).get("totalMoney");
            ViewHolder holder;
            // Views are inflated and looked up only for a new row; recycled rows reuse the holder
            // stored in their tag.
            if(convertView==null){
                convertView=context.getLayoutInflater().inflate(R.layout.layout_order_item,null);
                holder=new ViewHolder();
                holder.tv_BuyerLayer_Product_Name= (TextView) convertView.findViewById(R.id.tv_BuyerLayer_Product_Name);
                holder.iv_OrderItem_Status= (ImageView) convertView.findViewById(R.id.iv_OrderItem_Status);
                holder.tv_BuyerLayer_Product_Price= (TextView) convertView.findViewById(R.id.tv_BuyerLayer_Product_Price);
                holder. tv_BuyerLayer_Product_Type= (TextView) convertView.findViewById(R.id.tv_BuyerLayer_Product_Type);
                holder.tv_OrderItem_Status= (TextView) convertView.findViewById(R.id.tv_OrderItem_Status);
                holder.   tv_BuyerLayer_Product_x= (TextView) convertView.findViewById(R.id.tv_BuyerLayer_Product_x);
                holder.tv_OrderItem_Price= (TextView) convertView.findViewById(R.id.tv_OrderItem_Price);
                holder.iv_ComfirmOrder_Product_Image= (ImageView) convertView.findViewById(R.id.iv_ComfirmOrder_Product_Image);
                convertView.setTag(holder);
            }else{
                holder= (ViewHolder) convertView.getTag();
            }
            holder.tv_OrderItem_Price.setText("¥ "+totalMoney);
            holder.tv_BuyerLayer_Product_Name.setText(datas.get(position).get("goodsName"));
            holder.tv_BuyerLayer_Product_Type.setText("种类: "+datas.get(position).get("propertyName"));
            holder.tv_BuyerLayer_Product_x.setText("x "+datas.get(position).get("num"));
            holder.  tv_BuyerLayer_Product_Price.setText("¥ "+datas.get(position).get("goodsPrice"));
            // xUtils loads the image from orderPicPath into the row asynchronously.
            x.image().bind( holder.iv_ComfirmOrder_Product_Image,datas.get(position).get("orderPicPath"));
            // Text color and icon are reset on every bind, because a recycled row may still show
            // the highlighted state of an earlier status-1 order.
            holder.tv_OrderItem_Status.setTextColor(0xFFBDBDBD);
            String status=datas.get(position).get("status");
            holder.iv_OrderItem_Status.setVisibility(View.GONE);
            // Only status 1 changes the look, with orange text and a visible status icon; every
            // other case keeps the grey defaults set above.
            switch (status){
                case "0":
                    break;
                case "1":
                    holder.tv_OrderItem_Status.setTextColor(0xFFFE4D00);
                    holder.iv_OrderItem_Status.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    break;
                case "3":
                    break;
                case "4":
                    break;
                case "9":
                case "8":
                case "10":
                    break;
                default:
                    break;
            }
            // The label text comes from BuyUtils.getStatusStr, applied to the raw status string.
            holder.tv_OrderItem_Status.setText(BuyUtils.getStatusStr(status));
            return convertView;
        }
    }

    /**
     * Drives the initial load in two steps: what 0 shows the refresh indicator and posts what 1
     * after 200 ms, and what 1 calls getDatas on the activity.
     */
    private class MyHandler extends  Handler{
        private WeakReference<PullToRefreshListView> list;
        public  void setList(PullToRefreshListView list){
            this.list=new WeakReference<>(list);
        }
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                // Message 0 does nothing until setList has been called.
                if(list!=null){
                    list.get().setRefreshing(true);
                    sendEmptyMessageDelayed(1,200);
                }
            }if(msg.what==1){
                getDatas();
            }
        }
    }
}
