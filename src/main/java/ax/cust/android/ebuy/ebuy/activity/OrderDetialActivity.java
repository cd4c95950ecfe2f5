/*
 * Shows one order's details. On creation it posts the order number from the intent and the device
 * IMEI to the order detail endpoint, then fills the screen's fields from the reply. Only the first
 * goods item is shown, alongside the receiver, order number, creation time and status text.
 * Leaving by the back button or the back key starts MyOrdersActivity again, since that list
 * finishes itself once it is hidden. Request failures show a toast, and an error while building
 * the request shows a dialog that closes the screen.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.android.ebuy.ebuy.utils.AnimationUtils;
import ax.cust.android.ebuy.ebuy.utils.AppUtils;
import ax.cust.android.ebuy.ebuy.utils.BuyUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.HttpMethod;
import org.xutils.x;

public class OrderDetialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detial);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        getDatas();
    }

    /**
     * Finishes this screen and opens a new order list; onBackPressed does the same, so either way
     * of leaving returns to the list.
     */
    public void back(View v){
        finish();
        Intent intent=new Intent(this,MyOrdersActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent=new Intent(this,MyOrdersActivity.class);
        startActivity(intent);
    }

    private  void getDatas(){
        try{
            JSONObject body=new JSONObject();
            body.put("userId", AppUtils.getImei(this));
            body.put("orderNo",getIntent().getStringExtra("orderNo"));
            // Unlike the list request, getRequestBody is called without paging arguments, because
            // a single order is fetched.
            JSONObject param=BaseRequest.getRequestBody()
                    .put("body",body);
            App.log("订单查询参数 "+param.toString());
            BaseRequest.request("/v1/eshop/order/detail", param, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("订单详情:"+result);
                    // The loading animation is removed before parsing, so it ends even if the
                    // reply is malformed.
                    AnimationUtils.removeAnimation();
                    try {
                        JSONObject jsonObject=new JSONObject(result);
                        JSONObject data=jsonObject.getJSONObject("data");
                        // Only the first goods item is read; a missing field anywhere throws
                        // JSONException, which leaves the views filled so far as they are and
                        // shows an error toast.
                        JSONObject goods= data.getJSONArray("goodsList").getJSONObject(0);
                        ((TextView)findViewById(R.id.tv_BuyerLayer_Product_Name)).setText(goods.getString("goodsName"));
                        ((TextView)findViewById(R.id.tv_BuyerLayer_Product_Type)).setText("种类: "+goods.getString("propertyName"));
                        ((TextView)findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ "+goods.getString("goodsPrice"));
                        ((TextView)findViewById(R.id.tv_BuyerLayer_Product_Num)).setText("x"+goods.getString("num"));
                        ((TextView)findViewById(R.id.tv_BuyerLayer_Product_Total)).setText("¥ "+data.getString("totalMoney"));
                        // The detail screen binds goodsSmallPath, whereas the list row uses
                        // orderPicPath.
                        x.image().bind((ImageView)findViewById(R.id.iv_ComfirmOrder_Product_Image),goods.getString("goodsSmallPath"));
                        ((TextView)findViewById(R.id.orderDetial_UserName)).setText("收货人: "+data.getString("userName"));
                        ((TextView)findViewById(R.id.orderDetial_UserPhone)).setText("联系方式: "+data.getString("userPhone"));
                        ((TextView)findViewById(R.id.orderDetial_UserAddress)).setText("收货地址: "+data.getString("userAddress"));
                        ((TextView)findViewById(R.id.orderDetial_OrderNo)).setText("订单编号: "+data.getString("orderNo"));
                        ((TextView)findViewById(R.id.orderDetial_timer)).setText("创建时间: "+data.getString("crTime"));
                        ((TextView)findViewById(R.id.orderDetial_orderStatus)).setText("订单状态: "+BuyUtils.getStatusStr(data.getString("status")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(OrderDetialActivity.this,"系统错误",Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Network failures only show a toast; the screen stays open with its layout
                    // defaults.
                    ex.printStackTrace();
                    AnimationUtils.removeAnimation();
                    Toast.makeText(OrderDetialActivity.this,"网络错误",Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                }
                @Override
                public void onFinished() {
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            // Reached when building the request body fails; the dialog's confirm button closes the
            // screen.
            new AlertDialog.Builder(this).setTitle("提示").setMessage("系统错误").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
    }
}
