/*
 * Shows the signed-in user's profile from the get_user endpoint, lets the user pick a new picture
 * from the camera or gallery and upload it, and sends edited fields to modify_user. onCreate wires
 * the camera, album and password buttons, then getDatas fills the views from the response. A
 * camera or gallery choice leaves a source path in PATH, and onActivityResult passes it to
 * uploadPic. uploadPic compresses the file, posts it as multipart, and on code 0 stores the server
 * path in iconPath. setDatas later reads the views and iconPath, so an upload must have succeeded
 * before confirming for the new picture to be sent.
 */
package ax.cust.android.me.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.activity.RegistActivity;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.zhy.android.percent.support.PercentLinearLayout;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

    ImageView userIcon;
    private int REQUEST_CODE_PICK_IMAGE = 0;
    private int REQUEST_CODE_CAPTURE_CAMEIA = 1;
    /**
     * Stays null until the camera listener or the gallery result sets it.
     */
    private String PATH = null;
    /**
     * Server-side path from the last successful upload, set only when the upload response has code
     * 0; setDatas sends it as the icon field.
     */
    private String iconPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);

        PercentLinearLayout use_Cameia = (PercentLinearLayout) findViewById(R.id.use_Cameia);
        use_Cameia.setOnClickListener(this);

        PercentLinearLayout use_Album = (PercentLinearLayout) findViewById(R.id.use_Album);
        use_Album.setOnClickListener(this);

        userIcon = (ImageView) findViewById(R.id.ivUserIcon);

        // The edit-password button opens RegistActivity with no extras.
        findViewById(R.id.myinfo_btn_edit_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyInfoActivity.this, RegistActivity.class);
                startActivity(intent);
            }
        });

        // Loads the profile once per creation; the views keep their layout defaults until the
        // response arrives.
        getDatas();
    }

    private void getDatas() {
        JSONObject data = new JSONObject();
        try {
            // Sends an empty JSON body; nothing from the screen goes into this query.
            RequestParams requestParams = BaseRequest.getBaseRequestParams("/zeus_proj/comm/get_user", this, "", 1, 1, data);
            BaseRequest.requset(requestParams, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        App.log("个人资料:  " + result.toString());
                        // Expects a body shaped like {data:{user:{...}}}; each getString throws
                        // JSONException on a missing key, which stops the filling at that field
                        // and leaves later views unchanged. The phone value fills both the account
                        // label and the editable phone field.
                        JSONObject res = new JSONObject(result.toString());
                        JSONObject user = res.getJSONObject("data").getJSONObject("user");
                        // Looks the icon view up again; userIcon refers to the same view.
                        x.image().bind((ImageView) findViewById(R.id.ivUserIcon), user.getString("icon"));
                        ((TextView) findViewById(R.id.xiaoqu)).setText("小区: \t" + user.getString("comName"));
                        ((TextView) findViewById(R.id.xingming)).setText("姓名: \t" + user.getString("name"));

                        // Only the exact string "1" selects male; any other value checks the
                        // female button, e.g. gender "2" leaves rbM unchecked and rbF checked.
                        if (user.getString("gender").equals("1")) {
                            ((RadioButton) findViewById(R.id.rbM)).setChecked(true);
                            ((RadioButton) findViewById(R.id.rbF)).setChecked(false);
                        } else {
                            ((RadioButton) findViewById(R.id.rbM)).setChecked(false);
                            ((RadioButton) findViewById(R.id.rbF)).setChecked(true);
                        }

                        ((TextView) findViewById(R.id.account)).setText(user.getString("phone"));
                        ((TextView) findViewById(R.id.nickxxxx)).setText(user.getString("nick"));
                        ((TextView) findViewById(R.id.emailxxxx)).setText(user.getString("email"));
                        ((TextView) findViewById(R.id.phonexxxx)).setText(user.getString("phone"));
                        ((TextView) findViewById(R.id.birthdayxxxx)).setText(user.getString("birthday"));
                        ((TextView) findViewById(R.id.addressxxxx)).setText(user.getString("address"));
                    } catch (JSONException e) {
                        // A parse failure is only printed; no message reaches the user.
                        e.printStackTrace();
                    }
                }

                // Network failures are ignored, so the screen keeps its defaults.
                @Override
                public void onFaild(Object error) {

                }

                @Override
                public void onProgress(long total, long progress) {

                }
            });
        } catch (JSONException e) {
            // Only reached if building the request params throws.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The camera's file path arrives through the listener below, before the camera opens.
        // Both camera and gallery results arrive later in onActivityResult.
        switch (v.getId()) {
            case R.id.use_Cameia:
                ImagesUtils.camera(this, new ImagesUtils.OnImagePathCreatedListener() {
                    @Override
                    public void onPathCreated(Uri imgPath) {
                        PATH = imgPath.getEncodedPath();
                        Log.v("拍照信息", PATH);
                        // PATH always holds the most recent source path, whether it came from the
                        // camera or the gallery. The photo is uploaded once the camera returns.
                    }
                });
                break;
            case R.id.use_Album:
                // No path is stored here; onActivityResult derives it from the returned Uri.
                ImagesUtils.gallery(this);
                break;
            // Saves the edited fields through setDatas; a JSONException from building the body is
            // only printed.
            case R.id.Myinfo_confirm:
                try {
                    setDatas();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branch 100 does not look at resultCode and uploads whatever PATH the camera listener
        // last stored.
        switch (requestCode) {
            case 100:
                uploadPic(PATH);
                break;
            // result of the gallery picker
            case 103:
                // A null Intent means nothing was chosen, so no upload starts.
                if (data != null) {
                    Uri imgPath = data.getData();
                    // Resolves the returned content Uri to a file path and overwrites PATH with it
                    // before uploading.
                    PATH = ImagesUtils.getImagePathFromGallery(imgPath, this);
                    App.log("图库照片:  " + imgPath.getEncodedPath());
                    uploadPic(PATH);
                } else {
                    App.log("图库照片: 未选择照片 ");
                }
                break;
        }
    }

    private void setDatas() throws JSONException {
        // Defaults to "0" and becomes "1" only when rbM is checked and rbF is not: rbM checked
        // with rbF unchecked gives "1", both unchecked gives "0".
        String gender = "0";
        RadioButton rbM = (RadioButton) findViewById(R.id.rbM);
        RadioButton rbF = (RadioButton) findViewById(R.id.rbF);
        if (rbM.isChecked()) {
            if (!rbF.isChecked()) {
                gender = "1";
            }
        }
        JSONObject data = new JSONObject();
        // The gender is sent under the key sex, while get_user returns it as gender.
        data.put("sex", gender);
        // Concatenating with "" turns each CharSequence into a String, so an empty field is sent
        // as an empty string.
        data.put("nick", "" + ((TextView) findViewById(R.id.nickxxxx)).getText());
        data.put("email", "" + ((TextView) findViewById(R.id.emailxxxx)).getText());
        data.put("birthday", "" + ((TextView) findViewById(R.id.birthdayxxxx)).getText());
        data.put("address", "" + ((TextView) findViewById(R.id.addressxxxx)).getText());
        // Until a picture is uploaded this is the four-letter text "null", not JSON null.
        data.put("icon", "" + iconPath);

        try {
            // Posts the edited fields to modify_user with the same extra arguments as the profile
            // query.
            RequestParams requestParams = BaseRequest.getBaseRequestParams("/zeus_proj/comm/modify_user", this, "", 1, 1, data);
            BaseRequest.requset(requestParams, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    Log.v("result", result + "");
                    // Only success gives feedback; onFaild below does nothing, so a failed save
                    // shows no message.
                    Toast.makeText(MyInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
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

    }


    /**
     * 上传图片
     */
    private void uploadPic(String sourcePath) {
        // The upload is built inside succeed from the compressed file, not from sourcePath.
        ImagesUtils.compressBitmap(sourcePath, new ImagesUtils.OnCompressListener() {
            @Override
            public void succeed(String compPath) {
                Log.v("secceedPATH", compPath);
                RequestParams requestParams = new RequestParams(BaseRequest.URL_UPLOAD);
                // Adds pathName=icon as a plain parameter alongside the file part.
                requestParams.addParameter("pathName", "icon");
                try {
                    File file = new File(compPath);
                    // The file goes in the body under filePath, with a generic binary content type
                    // and its own file name.
                    requestParams.addBodyParameter("filePath", file, "application/octet-stream", file.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    App.log("文件未找到  ");
                    // If the body part cannot be added, the upload is abandoned after logging.
                    return;
                }
                // Forces multipart encoding so the file is sent as a form part.
                requestParams.setMultipart(true);
                x.http().post(requestParams, new Callback.ProgressCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        App.log("上传成功: " + result);
                        try {
                            JSONObject res = new JSONObject(result);
                            // Only code 0 changes iconPath, so a failed upload leaves the previous
                            // value for setDatas.
                            if (res.getInt("code") == 0) {
                                iconPath = res.getJSONObject("data").getString("path");
                            } else {
                                Toast.makeText(MyInfoActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Transport errors are only logged; no toast appears, unlike the non-zero
                        // code case.
                        App.log("上传  onError: " + ex.getMessage());
                        ex.printStackTrace();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onWaiting() {

                    }

                    @Override
                    public void onStarted() {
                        App.log("开始上传文件");
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        App.log("上传文件   onLoading  " + total + " current " + current + "  isD " + isDownloading);
                    }
                });
            }

        });

    }

}
