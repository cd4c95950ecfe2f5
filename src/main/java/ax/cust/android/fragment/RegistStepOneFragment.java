/*
 * Runs the first registration step: it pre-fills the phone number from the SIM where it can, asks
 * the server for an SMS verification code, fills that code in from an incoming SMS, and submits
 * phone, code and an MD5 hex digest of the password. The SMS receiver is created and registered in
 * onCreate and unregistered in onDestroy, so it listens for the whole life of the fragment. Views
 * are bound by xUtils injection in onViewCreated, which has to run before onResume or any click
 * touches btnRegistNext. On a server code of 0 the typed phone and plain password go to
 * RegistActivity.changeTwo for the next step.
 */
package ax.cust.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.RegistActivity;
import ax.cust.android.activity.UserAgreementActivity;
import ax.cust.android.impl.UserServicImpl;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.TimeCountUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RegistStepOneFragment extends Fragment implements View.OnClickListener {
    @ViewInject(R.id.btnRegistNext)
    private Button btnRegistNext;

    @ViewInject(R.id.user_agreement)
    private TextView userAgreement;

    /**
     * Kept as a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    BroadcastReceiver broadcastReceiver;

    public static RegistStepOneFragment newInstance() {
        RegistStepOneFragment fragment = new RegistStepOneFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // The "pdus" extra holds one raw PDU per message part, and each part is
                        // decoded and checked separately; if the extra is absent, the loop throws
                        // and the catch below only prints the trace.
                        Object objects[] = (Object[]) bundle.get("pdus");
                        for (Object obj : objects) {
                            byte[] smsByte = (byte[]) obj;
                            SmsMessage sms = SmsMessage.createFromPdu(smsByte);
                            Date date = new Date(sms.getTimestampMillis());
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String receiveTime = format.format(date);
                            System.out.println("number:" + sms.getOriginatingAddress() + "  time:" + sms.getTimestampMillis());

                            // the verification code is the last six characters of the message
                            if (sms.getMessageBody().contains("联创未来")) {
                                String body = sms.getMessageBody();
                                int len = body.length();
                                // A body shorter than six characters makes substring throw, which
                                // the outer catch absorbs; for a body ending in "...code 123456"
                                // this passes "123456".
                                setCode(body.substring(len - 6, len));
                            }


                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        };
        // Registered on the activity, so it must be unregistered through the activity as well,
        // which onDestroy does.
        getActivity().registerReceiver(broadcastReceiver, filter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_regist_step_one, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // btnRegistNext is already injected here because onViewCreated runs before onResume.
        btnRegistNext.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Injection must come before the listener calls below, or the annotated fields are still
        // null.
        x.view().inject(this, view);
        btnRegistNext.setOnClickListener(this);
        userAgreement.setOnClickListener(this);
        // The get-code button has no injected field, so it is looked up directly.
        view.findViewById(R.id.btnRegGetCode).setOnClickListener(this);

        try {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may return null or throw without permission; either case lands in the
            // empty catch and leaves the phone field blank.
            String phone = tm.getLine1Number();

            if (phone.startsWith("+86")) {
                // Drops the country prefix, so "+86" followed by 11 digits leaves just the 11
                // digits.
                phone = phone.substring(3, phone.length());
            }

            ((EditText) view.findViewById(R.id.etRegistPhone)).setText(phone);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRegGetCode:
                getCode();
                break;
            case R.id.btnRegistNext:
                // Only the length is checked: anything of six characters or more passes.
                if (((EditText) getView().findViewById(R.id.etRegistPassword)).getText().toString().length() < 6) {
                    Toast.makeText(getActivity(), "请设置6位数的密码", Toast.LENGTH_LONG).show();
                } else {
                    // Arguments are phone, typed code, activity, callback and, last, the MD5 hex
                    // of the password; the server gets the digest while changeTwo later gets the
                    // plain text.
                    new UserServicImpl().setPwd(((EditText) getView().findViewById(R.id.etRegistPhone)).getText().toString(),
                            ((EditText) getView().findViewById(R.id.etRegistVerCode)).getText().toString(),
                            getActivity(), new BaseRequest.OnNetWorkCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            App.log("设置密码: " + result.toString());

                            try {
                                JSONObject jsonObject = new JSONObject(String.valueOf(result));
                                // A code of 0 is treated as success; any other code shows the
                                // server's "msg", and JSON errors are swallowed silently.
                                if (jsonObject.getInt("code") == 0) {
                                    ((RegistActivity) getActivity()).changeTwo(
                                            ((EditText) getView().findViewById(R.id.etRegistPhone)).getText().toString(),
                                            ((EditText) getView().findViewById(R.id.etRegistPassword)).getText().toString());
                                } else {
                                    AlertUtils.showDialog(jsonObject.getString("msg"), getActivity());
                                }
                            } catch (Exception e) {
                            }

                        }

                        @Override
                        public void onFaild(Object error) {
                            AlertUtils.showDialog(error.toString(), getActivity());
                        }

                        @Override
                        public void onProgress(long total, long progress) {

                        }
                    }, md5(((EditText) getView().findViewById(R.id.etRegistPassword)).getText().toString()));

                }
                break;

            case R.id.user_agreement:
                Intent intent = new Intent(getActivity(), UserAgreementActivity.class);
                getActivity().startActivity(intent);
                break;
        }
    }

    /**
     * Sends the phone exactly as typed, with no local check; a failed request shows the error text
     * in a dialog.
     */
    private void getCode() {

        String phone = ((EditText) getView().findViewById(R.id.etRegistPhone)).getText().toString();

        new UserServicImpl().getSmsCode(phone, getActivity(), new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object result) {
                App.log("请求验证码: " + result.toString());
                // Starts on any successful response, even if the server code is not 0: 60000 ms at
                // 1000 ms ticks gives a 60-step countdown on the get-code button.
                TimeCountUtil timeCountUtil = new TimeCountUtil(getActivity(), 60000L, 1000L, (Button) RegistStepOneFragment.this.getView().findViewById(R.id.btnRegGetCode));
                timeCountUtil.start();

                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(result));
                    if (jsonObject.getInt("code") == 0) {
                        // This is the only place that enables the next button, and only on server
                        // code 0.
                        RegistStepOneFragment.this.btnRegistNext.setEnabled(true);
                        Toast.makeText(getActivity(), "成功获取验证码", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    App.log("获取验证码:  JSON解析错误");
                }

            }

            @Override
            public void onFaild(Object error) {
                AlertUtils.showDialog(error.toString(), getActivity());
            }

            @Override
            public void onProgress(long total, long progress) {

            }
        });

    }

    /**
     * Called from the SMS receiver; if the view is already gone, getView returns null and the
     * exception is caught and printed. Spaces are removed, so "12 345" becomes "12345".
     */
    public void setCode(String code) {
        try {
            App.log("设置验证码!");
            ((EditText) getView().findViewById(R.id.etRegistVerCode)).setText(code.trim().replaceAll(" ", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered, hence the catch.
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are wrapped because MD5 and UTF-8 are required on every Java
            // platform.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // toHexString drops leading zeros, so byte 0x0A would give "a"; the padding makes it
            // "0a" and keeps two characters per byte.
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
}
