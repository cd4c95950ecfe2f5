/*
 * Sends JSON requests to the shop backend with xUtils and relays the results to a caller's
 * RequestCallBack. Callers build a payload with getRequestBody, add their own "body" object, and
 * pass it to request together with one of the endpoint path constants. request joins the path to
 * BASE, attaches the headers and the JSON text, and posts it with a wrapping AxCallback. The
 * wrapper forwards success, error and cancel results, and it reports completion through its
 * RequestTracker onFinished.
 */
package ax.cust.android.ebuy.ebuy.network;

import android.text.TextUtils;

import ax.cust.android.ebuy.ebuy.exceptions.NullBodyException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.http.app.RequestTracker;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

public class BaseRequest {

	/**
	 * Base URL comes from the "ax.eshop" system property when set, otherwise from the built-in
	 * default; the path constants below are appended to it.
	 */
	public static final String BASE = System.getProperty("ax.eshop", "http://backend.example");

	public static final String URL_REQUEST_COMFIRM_ORDER = "/v1/eshop/order/add"; //下单入口

	public static final String URL_QUERY_PRODUCT_LIST = "/v1/eshop/goods/pageQuery"; //商品列表

	public static final String URL_ORDER_DETIAL = "/v1/eshop/order/detail";

	public static final String URL_REQUEST_ORDER_LIST = "/v1/eshop/order/pageQuery";

	public static final String URL_REQUEST_PAY = "/v1/eshop/order/pay";

	public static final String URL_REQUEST_SHOUHOU = "/v1/eshop/order/applyreturn";  //申请售后

	public static final String URL_MODIFY_ORDER_STATUS = "/v1/eshop/order/modify";

	public static final String URL_QUERY_PRODUCT_DETIAL = "/v1/eshop/goods/detail";

	public static final String URL_CANCLE_ORDER = "/v1/eshop/order/cancel"; //取消订单

	public static final String URL_RECEIVE_GOODS = "/v1/eshop/order/sure"; //确认收货

	public static final String URL_QUERY_AD = "/v1/eshop/advert/query";



	/**
	 * 取消售后
	 */
	public static final String URL_REQUEST_cancelreturn = "/v1/eshop/order/cancelreturn";


	/**
	 * Posts postBody to BASE + url with xUtils post. Some endpoints call onSuccess with a "code"
	 * of 0 for success and a "msg" otherwise.
	 */
	public static void request(String url, JSONObject postBody, HttpMethod method,BaseRequest.RequestCallBack callBack)
			throws JSONException, NullBodyException {
		RequestParams requestParams = new RequestParams(BASE + url);
		requestParams.addHeader("Charset", "utf-8");
		requestParams.addHeader("Accept", "application/json");
		// The relative path is also sent in a "location" header, separate from the full request
		// URL.
		requestParams.addHeader("location", url);
		requestParams.addHeader("Content-Type","application/json;charset=UTF-8");
		// The connect timeout is in milliseconds, so 20000 means 20 seconds.
		requestParams.setConnectTimeout(20000);
		// The check comes after the headers are set but before anything is sent; a null body
		// throws NullBodyException to the caller instead of reaching a callback.
		if ( postBody ==null || TextUtils.isEmpty(postBody.toString())){
			throw new NullBodyException("请求体不能为空");
		}
		// The whole JSON text travels as a single body parameter named "jsonString".
		requestParams.addBodyParameter("jsonString", postBody.toString(), "application/json; charset=utf-8");
		x.http().post(requestParams,new AxCallback(callBack));
	}

	/**
	 * 获取请求体
	 */
	public static JSONObject getRequestBody(int pagenum, int pagesize) throws JSONException {
		// Builds only the "header" part; callers add "body" themselves. For example,
		// getRequestBody(2, 10) gives
		// {"header":{"token":…,"os":"android","pagesize":10,"pagenum":2}}.
		JSONObject requestBody = new JSONObject();
		JSONObject header = new JSONObject();
		header.put("token", "YOUR_API_TOKEN");
		header.put("os", "android");
		header.put("pagesize", pagesize);
		header.put("pagenum", pagenum);
		requestBody.put("header", header);
		return requestBody;
	}


	/**
	 * 获取请求体
	 */
	public static JSONObject getRequestBody() throws JSONException {
		// Same header as the paged variant with pagesize and pagenum both 0, used for requests
		// that are not paged.
		JSONObject requestBody = new JSONObject();
		JSONObject header = new JSONObject();
		header.put("token", "YOUR_API_TOKEN");
		header.put("os", "android");
		header.put("pagesize", 0);
		header.put("pagenum", 0);
		requestBody.put("header", header);
		return requestBody;
	}


	/**
	 * Callback the callers implement; AxCallback relays xUtils results to it.
	 */
	public interface RequestCallBack{
		void onSuccess(String jsonResult);
		void onError(Throwable throwable, boolean isOnCallback);
		void onCancelled(Callback.CancelledException e);
		void onFinished();
	}


	/**
	 * Implements both the xUtils result callback and RequestTracker. Only the String-result
	 * callbacks and the tracker's onFinished(UriRequest) reach the wrapped callback; the other
	 * tracker hooks are empty.
	 */
	static  class AxCallback implements RequestTracker,Callback.CommonCallback<String> {
		private RequestCallBack callback;
		public AxCallback(RequestCallBack requestCallBack) {
			this.callback = requestCallBack;
		}

		@Override
		public void onWaiting(RequestParams params) {

		}

		@Override
		public void onStart(RequestParams params) {

		}

		@Override
		public void onRequestCreated(UriRequest request) {

		}

		@Override
		public void onCache(UriRequest request, Object result) {

		}

		@Override
		public void onSuccess(UriRequest request, Object result) {

		}

		@Override
		public void onCancelled(UriRequest request) {

		}

		@Override
		public void onError(UriRequest request, Throwable ex, boolean isCallbackError) {

		}

		@Override
		public void onFinished(UriRequest request) {
			// The caller's onFinished is reached only from here, not from the CommonCallback
			// onFinished below, which is empty.
			this.callback.onFinished();
		}

		@Override
		public void onSuccess(String result) {
			callback.onSuccess(result);
		}

		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
			callback.onError(ex,isOnCallback);
		}

		@Override
		public void onCancelled(Callback.CancelledException cex) {
			callback.onCancelled(cex);
		}

		@Override
		public void onFinished() {
		}
	}

}
