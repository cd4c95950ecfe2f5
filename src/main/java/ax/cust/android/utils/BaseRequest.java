/*
 * Builds POST requests for the app's server and relays the xUtils callbacks to an
 * OnNetWorkCallback. A caller first passes one of the URL path constants to getBaseRequestParams.
 * That method joins the path to SERVER_ADDR and wraps the body in a JSON envelope whose header
 * carries the app version, session id, device id and paging. The caller then hands the result to
 * requset or cachedRequset. Session, user and community ids come from the private preferences file
 * "ax_info".
 */
package ax.cust.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import ax.cust.android.App;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 统一请求
 */
@SuppressWarnings("WeakerAccess")
public class BaseRequest {

    /**
     * Taken from the system property "ax.server" when it is set, otherwise from the built-in
     * address; every URL built by getBaseRequestParams starts with it.
     */
    private static final String SERVER_ADDR = System.getProperty("ax.server", "http://203.0.113.10:80");
    /**
     * Already a full upload URL, with its own host taken from "ax.upload"; it is not joined to
     * SERVER_ADDR.
     */
    public static final String URL_UPLOAD = System.getProperty("ax.upload", "http://203.0.113.10:8081") + "/zeus_proj/upload/upload";
    private static final String SERVER_RELASE = "http://api.example";
    private static final String SERVER_DEBUG = "http://203.0.113.10:80";
    /**
     * Paths that getBaseRequestParams joins to SERVER_ADDR; it also sends the path as the
     * "location" header.
     */
    public static final String URL_USER_LOGIN = "/zeus_proj/login/login";
    public static final String URL_GET_SMS = "/zeus_proj/login/get_sms";
    public static final String URL_SET_PWD = "/zeus_proj/login/set_password";
    public static final String URL_SET_COMM_INFO = "/zeus_proj/login/set_community";
    public static final String URL_GET_COMM_INFO = "/zeus_proj/login/get_community";
    public static final String URL_GET_COMM_NEWS_LIST = "/zeus_proj/comm/brief_news";
    public static final String URL_GET_BLOG_LIST = "/zeus_proj/blog/list_blogs";
    public static final String URL_GET_BLOG_DETIAL = "/zeus_proj/blog/get_blog";
    public static final String URL_GET_REPORT_LIST = "/zeus_proj/incident/list_incidents";
    public static final String URL_GET_REPORT_DETIAL = "/zeus_proj/incident/get_incident";
    public static final String URL_SUBMIT_ARTICLE = "/zeus_proj/blog/create_blog";
    public static final String URL_REPLAY = "/zeus_proj/blog/comment_blog";
    public static final String URL_SUBMIT_NEW_REPORT = "/zeus_proj/incident/report_incident";
    public static final String URL_SUBMIT_NEW_ACT = "/zeus_proj/activity/create_activity";
    public static final String URL_ACT_GET_PUBLIS_ACT_LIST = "/zeus_proj/activity/list_activities";
    public static final String URL_ACT_GET_DETIAL = "/zeus_proj/activity/get_activity";
    public static final String URL_MY_ACT_LIST = "/zeus_proj/activity/my_activity";
    public static final String URL_GET_REPLAY_LIST = "/zeus_proj/blog/list_comments";
    public static final String URL_MARKET_GET_PRODUCT_LIST = "/zeus_proj/flea/list_fleas";
    public static final String URL_MARKET_GET_DETIAL = "/zeus_proj/flea/get_flea";
    public static final String URL_MARKET_REPLAY = "/zeus_proj/flea/comment_flea";
    public static final String URL_MARKET_SUBMIT_PRODUCT = "/zeus_proj/flea/create_flea";

    /**
     * Posts through xUtils and maps its callbacks: progress goes to onProgress, the response body
     * string to onSuccess and errors to onFaild. Waiting, start, cancel and finish are not passed
     * on, so a cancelled request reaches neither onSuccess nor onFaild.
     */
    public static void requset(RequestParams requestParams, final OnNetWorkCallback mListener) {
        x.http().post(requestParams, new Callback.ProgressCallback<String>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                mListener.onProgress(total, current);
            }

            @Override
            public void onSuccess(String result) {
                mListener.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An HttpException carries the HTTP status, so the message reads like "HttpCode ->
                // 500". Any other error, such as no connection, gets one generic message and a
                // printed stack trace.
                if (ex instanceof HttpException) { // 网络错误
                    HttpException exception = (HttpException) ex;
                    mListener.onFaild("HttpCode -> " + exception.getCode());
                } else { // 其他错误
                    mListener.onFaild("网络连接错误");
                    ex.printStackTrace();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Works like requset, but xUtils also consults its cache. onCache hands a cached response to
     * onSuccess, and its return value tells xUtils whether to trust that cache. With isCahced
     * true, xUtils skips the network; with false it still posts, so onSuccess can run twice, first
     * with the cached string and then with the fresh one.
     */
    public static void cachedRequset(RequestParams requestParams, final OnNetWorkCallback mListener, final boolean isCahced) {
        // A named local class, because an anonymous class can implement only one of the two
        // callback interfaces that xUtils checks for.
        class Req implements Callback.CacheCallback<String>, Callback.ProgressCallback<String> {

            @Override
            public boolean onCache(String result) {
                mListener.onSuccess(result);
                return isCahced;
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                mListener.onProgress(total, current);
            }

            @Override
            public void onSuccess(String result) {
                mListener.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) { // 网络错误
                    HttpException exception = (HttpException) ex;
                    mListener.onFaild("HttpCode -> " + exception.getCode());
                } else { // 其他错误
                    mListener.onFaild("网络连接错误");
                    ex.printStackTrace();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }

        }
        x.http().post(requestParams, new Req());
    }

    /**
     * Builds the POST for SERVER_ADDR + url. The whole envelope goes as one body field,
     * "jsonString", shaped like
     * {"header":{"version":..,"sid":..,"imei":..,"ext":"ext","pagesize":10,"pagenum":1},"body":{...}}.
     */
    public static RequestParams getBaseRequestParams(String url, Context context, String ext, int pagesize, int pagenum, JSONObject body) throws JSONException {
        final RequestParams requestParams = new RequestParams(SERVER_ADDR + url);
        String deviceId = getIMEI(context);
        requestParams.addHeader("Content-Type", "application/json;charset=UTF-8");
        requestParams.addHeader("location", url);
        // Logs the HTTP headers just added (Content-Type and location), not the JSON header.
        List<RequestParams.Header> headers = requestParams.getHeaders();
        for (RequestParams.Header h : headers) {
            App.log("HHH " + h.toString());
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("header", getHeader(deviceId, pagesize, pagenum, context));
        // A null body makes put remove the key, so the envelope then has no "body" field.
        jsonObject.put("body", body);
        requestParams.addBodyParameter("jsonString", jsonObject.toString(), "application/json; charset=utf-8");
        // only the body is logged; the header carries the session id and device id
        App.log("URL:\n" + url + "\n请求参数: \n" + body);
        return requestParams;

    }

    /**
     * A missing sid is sent as the empty string. A null deviceId, which getIMEI returns when the
     * id can't be read, removes the "imei" key instead, because org.json's put drops a key that is
     * given null.
     */
    private static JSONObject getHeader(String deviceId, int pagesize, int pagenum, Context context) throws JSONException {
        JSONObject header = new JSONObject();
        header.put("version", getVersionStr(context));
        header.put("sid", context.getSharedPreferences("ax_info", Context.MODE_PRIVATE).getString("sid", ""));
        header.put("imei", deviceId);
        header.put("ext", "ext");
        header.put("pagesize", pagesize);
        header.put("pagenum", pagenum);
        return header;
    }

    /**
     * Receives results from requset and cachedRequset: onSuccess gets the response String, onFaild
     * a String message, and onProgress the byte counts that xUtils reports.
     */
    public interface OnNetWorkCallback {
        abstract void onSuccess(Object success);

        abstract void onFaild(Object faild);

        abstract void onProgress(long total, long current);
    }

    /**
     * Returns null when the device id can't be read, for example when getDeviceId throws
     * SecurityException because the phone-state permission is missing.
     */
    private static String getIMEI(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Returns the versionCode of this package, or 0 if it can't be read.
     */
    public static int getVersion(Context context) {
        int v = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            v = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Returns the versionName of this package, which getHeader sends as "version".
     */
    public static String getVersionStr(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi.versionName;
    }

    /**
     * Returns null when no sid is stored, unlike getHeader, which sends "" in that case.
     */
    public static String getSid(Context ctx) {
        return ctx.getSharedPreferences("ax_info", Context.MODE_PRIVATE).getString("sid", null);
    }

    /**
     * userId here and commId below default to "" when they are not stored.
     */
    public static String getUserId(Context context) {
        return context.getSharedPreferences("ax_info", Context.MODE_PRIVATE).getString("userId", "");
    }

    public static String getCommId(Context context) {
        return context.getSharedPreferences("ax_info", Context.MODE_PRIVATE).getString("commId", "");
    }

}
