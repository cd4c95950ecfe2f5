/*
 * Login screen that shows a splash bitmap as background and lets the user sign in, register, reset
 * the password or enter without an account. Every resume reads the "ax" shared preferences and
 * starts a login when both a phone and a password are stored. doLogin locks the button, shows a
 * blocking progress dialog and passes the phone plus a password to UserServicImpl; success opens
 * MainActivity in a fresh task, failure shows the error and unlocks the button. Registration
 * results come back through onActivityResult and refill both input fields.
 */
package ax.cust.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.impl.UserServicImpl;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;

import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
	private ProgressDialog loginDialog;
	private String phone, pwd;

	@ViewInject(R.id.mainLayout)
	private ImageView mainLayout;
	private Bitmap background;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);


		DisplayMetrics out = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(out);
		// Must run before mainLayout is used: the @ViewInject field stays null until xUtils
		// injects it, so moving setImageBitmap above this would throw.
		x.view().inject(this);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = out.widthPixels;
		opts.outHeight = out.heightPixels;

		try {
			// If the asset cannot be opened, the IOException is caught and background stays null.
			background = BitmapFactory.decodeStream(getAssets().open("splash.png"), null, opts);
			mainLayout.setImageBitmap(background);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 为按钮添加监听器
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnRegist).setOnClickListener(this);
		findViewById(R.id.btnSuibian).setOnClickListener(this);
		findViewById(R.id.btn_login_forgetPwd).setOnClickListener(this);
		new UserServicImpl().initData(this,(EditText) findViewById(R.id.etPhone),(EditText) findViewById(R.id.etPassword) );
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 已保存账号和密码时自动登录
		SharedPreferences sp = getSharedPreferences("ax", MODE_PRIVATE);
		String phone = sp.getString("phone", null);
		String pwd = sp.getString("pwd", null);
		// TextUtils.isEmpty treats null and "" alike, so both values must be present. This runs on
		// every resume, including the return from RegistActivity. doLogin reads the text fields,
		// not the preferences, so it sends whatever the fields currently hold.
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
			doLogin();
		}

	}

	/**
	 * 注册蒲公英自动更新提示
	 */
	private void registPGY(){
		// When a newer build is reported, the update text is parsed into an AppBean and shown in a
		// dialog whose button starts downloading from the bean's URL.
		PgyUpdateManager.register(LoginActivity.this,
				new UpdateManagerListener() {

					@Override
					public void onUpdateAvailable(final String result) {

						// 将新版本信息封装到AppBean中
						final AppBean appBean = getAppBeanFromString(result);

						new AlertDialog.Builder(LoginActivity.this)
								.setTitle("发现新版本")
								.setMessage("更新内容:\n"+appBean.getReleaseNote())
								.setNegativeButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												startDownloadTask(
														LoginActivity.this,
														appBean.getDownloadURL());
											}
										}).show();

					}

					@Override
					public void onNoUpdateAvailable() {
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the bitmap's pixels; if decoding failed and background is null, the resulting
		// exception is caught here.
		try {
			background.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 打开注册
	 */
	public void openRegist(View view) {
		Intent intent = new Intent(this,RegistActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Each button records a TCAgent event with its own id before or just after acting; unknown
		// ids do nothing.
		switch (v.getId()) {
			// 提交登录参数
			case R.id.btnLogin:
				TCAgent.onEvent(this, "R00001");
				doLogin();
				break;
			// 忘记密码
			case R.id.btn_login_forgetPwd:
				TCAgent.onEvent(this, "R00004");
				Intent intent = new Intent(this,RegistActivity.class);
				startActivity(intent);
				break;
			//直接进入
			case  R.id.btnSuibian :
				TCAgent.onEvent(this, "R00003");
				doSuibian();
				break;
			// 注册
			case R.id.btnRegist:
				// Request code 100 is not checked in onActivityResult, so any returning result
				// refills the fields.
				startActivityForResult(new Intent(this, RegistActivity.class),100);
				TCAgent.onEvent(this, "R00002");
				break;
			default:
				break;
		}
	}

	/**
	 * 登录
	 */
	private void doLogin(){
		// Disabled to stop double submission while the request is pending; only onFaild re-enables
		// it.
		findViewById(R.id.btnLogin).setEnabled(false);
		((TextView) findViewById(R.id.btnLogin)).setText("正在登录中...");
		// The final false makes the dialog non-cancelable, so the user cannot dismiss it while
		// waiting.
		loginDialog = ProgressDialog.show(this, "", "正在登录中...", false, false);
		BaseRequest.OnNetWorkCallback onNetWorkCallback = new BaseRequest.OnNetWorkCallback() {
			@Override
			public void onSuccess(Object response) {
				loginDialog.dismiss();
				App.log("登陆成功: " + response);
				Intent intent = new Intent(LoginActivity.this,MainActivity.class);
				// NEW_TASK together with CLEAR_TASK removes this screen and everything beneath it,
				// so Back from MainActivity does not return to login.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				finish();
			}

			@Override
			public void onFaild(Object error) {
				AlertUtils.showDialog(error.toString(), LoginActivity.this);
				loginDialog.dismiss();
				findViewById(R.id.btnLogin).setEnabled(true);
				((TextView) findViewById(R.id.btnLogin)).setText("登录");
			}

			@Override
			public void onProgress(long total, long current) {

			}
		};
		// 自动登录时密码框里是已保存的MD5, 原样发送; 空密码也原样发送, 由login提示请输入密码
		String typed = ((EditText)findViewById(R.id.etPassword)).getText().toString().trim();
		// Example: typing "abc" with a different stored pwd sends md5("abc") =
		// "900150983cd24fb0d6963f7d28e17f72"; typing exactly the stored value sends it unhashed,
		// and empty input is sent as "".
		new UserServicImpl().login(((EditText)findViewById(R.id.etPhone)).getText().toString().trim(),typed.isEmpty() || typed.equals(getSharedPreferences("ax", MODE_PRIVATE).getString("pwd", null)) ? typed : md5(typed), this,onNetWorkCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When registration is cancelled, data is null; the NullPointerException is caught and the
		// fields are left unchanged.
		try {
			((EditText)findViewById(R.id.etPhone)).setText(data.getStringExtra("phone"));
			((EditText)findViewById(R.id.etPassword)).setText(data.getStringExtra("pwd"));
			phone =data.getStringExtra("phone");
			pwd = data.getStringExtra("pwd");
			App.log("resuestCode: " + requestCode +"   resultCode: " + resultCode  + " data: " + data.getStringExtra("phone"));
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters.
	 */
	public static String md5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// b & 0xFF turns a signed byte such as -112 into 144 ("90"); bytes below 0x10 get a
			// leading zero, so 0x0A becomes "0a" and the output stays 32 characters.
			if ((b & 0xFF) < 0x10) hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	//直接进入随便逛下
	private void doSuibian(){
		// The all_communities request sends an empty JSON body.
		JSONObject data = new JSONObject();
		try {
			BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/all_communities", LoginActivity.this, "", 1, 1, data), new BaseRequest.OnNetWorkCallback() {
				@Override
				public void onSuccess(Object response) {
					Log.v("resultSUIBIAN",""+response);
					Intent mIntent = new Intent(LoginActivity.this,SuiBianActivity.class);
					// The raw reply is forwarded unparsed as the "result" extra; login is not
					// finished, so Back returns here.
					mIntent.putExtra("result",""+response);
					startActivity(mIntent);
				}
				@Override
				public void onFaild(Object exception) {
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
