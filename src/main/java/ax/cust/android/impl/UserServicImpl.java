/*
 * Wraps the account and community HTTP calls behind input checks. Each public method rejects
 * missing input through the caller's callback or a dialog; otherwise it builds a JSON body, wraps
 * it with BaseRequest.getBaseRequestParams under an endpoint path, and sends it with
 * BaseRequest.requset. Most methods insert their own callback, which parses the reply's integer
 * "code", treats 0 as success and reshapes the payload before passing it on. login writes the
 * phone, password and returned IDs to the "ax" preferences, which initData later reads back to
 * prefill the login fields; the object itself holds no state.
 */
package ax.cust.android.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.EditText;

import ax.cust.android.App;
import ax.cust.android.JsonUtils.ForNullRegistJson;
import ax.cust.android.activity.RegistActivity;
import ax.cust.android.domain.CommInfo;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class UserServicImpl {

    /**
     * Asks the server to send a verification code to phone, and hands the raw reply to callback.
     * An empty phone fails at once without a request, and any exception while building the request
     * is reported as a generic failure.
     */
    public void getSmsCode(String phone, Context ctx, BaseRequest.OnNetWorkCallback callback) {
        try {
            // TextUtils.isEmpty treats null and "" alike, so a null phone is rejected here instead
            // of reaching the JSON body.
            if (TextUtils.isEmpty(phone)) {
                callback.onFaild("手机号码不能为空");
            } else {
                JSONObject data = new JSONObject();
                data.put("phone", phone);
                RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/login/get_sms",
                        ctx, "", 20, 1, data);
                BaseRequest.requset(params, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFaild("请求错误");
        }
    }

    /**
     * Sets a new password using an SMS code. It checks the code, then the phone, then the
     * password, so only the first missing field is reported; the server's reply goes to callback
     * unparsed.
     */
    public void setPwd(String phone, String code, Context context, BaseRequest.OnNetWorkCallback callback, String pwd) {
        try {
            if (TextUtils.isEmpty(code)) {
                callback.onFaild("验证码不能为空");
            } else if (TextUtils.isEmpty(phone)) {
                callback.onFaild("手机号码不能为空");
            } else if (TextUtils.isEmpty(pwd)) {
                callback.onFaild("密码不能为空");
            } else {
                JSONObject data = new JSONObject();

                data.put("phone", phone);
                data.put("password", pwd);
                data.put("code", code);
                RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/login/set_password",
                        context, "", 20, 1, data);

                BaseRequest.requset(params, callback);

            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFaild("请求错误");
        }
    }

    /**
     * Logs in and, on a zero code, stores the session IDs returned under "data". Empty input is
     * reported through callback without a request.
     */
    public void login(final String phone, final String password, final Activity context,
                      final BaseRequest.OnNetWorkCallback callback) {
        try {
            // trim() makes whitespace-only input count as empty, yet the untrimmed phone and
            // password are what get sent and stored.
            if (TextUtils.isEmpty(phone.trim())) {
                callback.onFaild("请输入手机号");
            } else if (TextUtils.isEmpty(password.trim())) {
                callback.onFaild("请输入密码");
            } else {
                JSONObject data = new JSONObject();
                data.put("phone", phone);
                data.put("password", password);
                RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/login/login",
                        context, "", 1, 1, data);
                App.log("登陆: " + phone);
                BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        try {
                            // The result is turned into a string and parsed again; a non-zero code
                            // forwards the server's "msg" text to onFaild.
                            JSONObject json = new JSONObject(String.valueOf(result));
                            int state = json.getInt("code");
                            if (state == 0) {
                                JSONObject usersData = json.getJSONObject("data");
                                // The caller is notified with the raw result before the
                                // preferences below are written, so code in that callback that
                                // reads the stored IDs still sees the earlier values.
                                callback.onSuccess(result);
                                SharedPreferences sp = context.getSharedPreferences("ax", context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = sp.edit();
                                edit.putString("phone", phone);
                                edit.putString("pwd", password);
                                // If commId, userId or sid is missing, getString throws before
                                // commit, so nothing from this login is saved, although onSuccess
                                // has already run.
                                edit.putString("commId", usersData.getString("commId"));
                                edit.putString("userId", usersData.getString("userId"));
                                edit.putString("sid", usersData.getString("sid"));
                                edit.commit();

                                // The same three IDs are mirrored into "ax_info", which holds no
                                // phone or password.
                                SharedPreferences infoSp = context.getSharedPreferences("ax_info", context.MODE_PRIVATE);
                                SharedPreferences.Editor infoEdit = infoSp.edit();
                                infoEdit.putString("commId", usersData.getString("commId"));
                                infoEdit.putString("userId", usersData.getString("userId"));
                                infoEdit.putString("sid", usersData.getString("sid"));
                                infoEdit.commit();

                            } else {
                                callback.onFaild(json.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFaild(Object error) {
                        callback.onFaild(error);
                    }

                    @Override
                    public void onProgress(long total, long current) {

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the communities linked to phone and flattens them into CommInfo rows for callback.
     * Server errors, non-zero codes and parse failures are shown as dialogs on context instead of
     * reaching callback.
     */
    public void getCommInfo(final Activity context, String phone, final BaseRequest.OnNetWorkCallback callback) {
        try {
            if (TextUtils.isEmpty(phone)) {
                // context is cast to RegistActivity here; if it is another activity, the
                // ClassCastException is caught below and reported as a request failure.
                AlertUtils.showDialog("手机号不能为空", context);
                ((RegistActivity) context).changeToOne();
            } else {
                JSONObject data = new JSONObject();
                data.put("phone", phone);
                RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/login/get_community",
                        context, "", 1, 1, data);
                BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        App.log("获取物业信息: " + result);
                        try {
                            JSONObject json = new JSONObject(String.valueOf(result));
                            int state = json.getInt("code");
                            if (state == 0) {
                                // The reply is read twice, with org.json for field values and with
                                // Gson only to test custID for null at each index i, so both
                                // readings rely on the same order of communities.
                                JSONArray comms = json.getJSONObject("data").getJSONArray("communities");
                                List<CommInfo> commInfos = new ArrayList<>();

                                Gson gson = new Gson();
                                ForNullRegistJson fnr = gson.fromJson("" + result, ForNullRegistJson.class);
                                int length = comms.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject comm = comms.getJSONObject(i);
                                    String custId = fnr.getData().getCommunities().get(i)
                                            .getCustID();
                                    // With a custID, one row is made per roomSign entry: a
                                    // community with roomSign ["1-101","1-102"] gives two rows
                                    // sharing commID, commName, custID and custName, and an empty
                                    // array gives none. Without one, a single row with empty
                                    // custID, custName and roomSign is added.
                                    if (custId != null) {
                                        JSONArray roomSign = comm.getJSONArray("roomSign");
                                        int jsize = roomSign.length();
                                        for (int j = 0; j < jsize; j++) {
                                            CommInfo commInfo = new CommInfo();
                                            commInfo.setCommID(comm.getString("commID"));
                                            commInfo.setCommName(comm.getString("commName"));
                                            commInfo.setCustID(comm.getString("custID"));
                                            commInfo.setCustName(comm.getString("custName"));
                                            commInfo.setRoomSign(roomSign.getString(j));

                                            commInfos.add(commInfo);
                                        }
                                    } else {
                                        CommInfo commInfo = new CommInfo();
                                        commInfo.setCommID(comm.getString("commID"));
                                        commInfo.setCommName(comm.getString("commName"));
                                        commInfo.setCustID("");
                                        commInfo.setCustName("");
                                        commInfo.setRoomSign("");

                                        commInfos.add(commInfo);
                                    }
                                }
                                // The caller receives the List<CommInfo>, not the raw JSON.
                                callback.onSuccess(commInfos);
                            } else {
                                // A non-zero code only shows the server's message; callback is not
                                // called.
                                AlertUtils.showDialog(json.getString("msg"), context);
                            }
                        } catch (Exception e) {
                            // Catching Exception also covers Gson mismatches and a missing field,
                            // all shown as the same dialog.
                            e.printStackTrace();
                            AlertUtils.showDialog("JSON ERROR", context);
                        }
                    }

                    @Override
                    public void onFaild(Object error) {
                        AlertUtils.showDialog(error.toString(), context);
                    }

                    @Override
                    public void onProgress(long total, long current) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFaild("请求失败");
        }
    }

    /**
     * Registers the chosen CommInfo for phone. A null commInfo is reported without a request.
     */
    public void setCommInfo(Activity context, CommInfo commInfo, String phone, BaseRequest.OnNetWorkCallback callback) {
        try {
            if (commInfo == null) {
                callback.onFaild("至少选择一个项目");
            } else {
                JSONObject data = new JSONObject();
                data.put("phone", phone);
                data.put("comm_name", commInfo.getCommName());
                data.put("comm_id", commInfo.getCommID());
                // custID is sent as "uid" and custName as "name"; for rows built without a
                // customer these are the empty strings set in getCommInfo.
                data.put("uid", commInfo.getCustID());
                data.put("name", commInfo.getCustName());
                data.put("room_sign", commInfo.getRoomSign());
                RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/login/set_community",
                        context, "", 0, 0, data);
                BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        App.log("设置物业信息: " + result);
                        try {
                            JSONObject json = new JSONObject(String.valueOf(result));

                            int state = json.getInt("code");
                            if (state == 0) {
                                // Success passes the parsed JSONObject rather than the raw string.
                                callback.onSuccess(json);
                            } else {
                                // The failure text is read from "message" here, while the other
                                // methods read "msg".
                                callback.onFaild(json.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFaild(Object error) {
                        callback.onFaild(error);
                    }

                    @Override
                    public void onProgress(long total, long current) {

                    }
                });
            }
        } catch (Exception e) {
            // Exceptions here go to the caller with a generic message and are not printed.
            callback.onFaild("发生了些错误");
        }
    }

    /**
     * Prefills the login fields from the "ax" preferences that login writes. Unless both the phone
     * and the password are non-empty, neither field is changed.
     */
    public void initData(Context context, EditText et_phone, EditText et_pwd) {
        SharedPreferences sp = context.getSharedPreferences("ax", context.MODE_PRIVATE);
        String phone = sp.getString("phone", null);
        String pwd = sp.getString("pwd", null);
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
            et_phone.setText(phone);
            et_pwd.setText(pwd);
        }
    }

    /**
     * Fetches the device list for the stored user and passes callback a list of strings in the
     * order of the "devices" array. Each string joins doorName and deviceAddr with ";;", so "East"
     * and "A1" give "East;;A1".
     */
    public void getDeviceInfo(Context ctx, BaseRequest.OnNetWorkCallback callback) {

        JSONObject data = new JSONObject();
        try {
            data.put("userId", BaseRequest.getUserId(ctx));
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/comm/device_info", ctx, "",
                    1, 1, data);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    App.log("KEY   " + result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            List<String> key = new ArrayList<>();
//                            设备
                            JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("devices");

                            for (int i = 0; i < jsonArray.length(); i++) {
//                                name;;address
                                String str = jsonArray.getJSONObject(i).getString("doorName") + ";;" +
                                        jsonArray.getJSONObject(i).getString("deviceAddr");
                                key.add(str);
                            }
                            callback.onSuccess(key);
                        } else {
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        // Parse failures are only printed, so callback hears nothing in that case.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFaild(Object error) {
                    App.log("KEY  " + error);
                    callback.onFaild(error);
                }

                @Override
                public void onProgress(long total, long current) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
