/*
 * Shows the details of one activity event, looked up by the intent's "id" extra and fetched again
 * through ActService on every onResume. A successful load fills the text views, a member-avatar
 * grid and a picture grid, with each cell sized from the screen width. The title bar's right
 * button either opens a bottom popup form for registering or posts an exit request, depending on
 * the loaded enrolment flag. After a join or exit succeeds, getDatas runs again so the counts and
 * button text refresh. The methods share ad (the latest detail), out (the screen metrics) and
 * popupWindow (the open form).
 */
package ax.cust.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.domain.ActDetial;
import ax.cust.android.impl.ActService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class ActDetialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Screen metrics captured in onResume; the grid adapters divide widthPixels by 3 to size each
     * cell.
     */
    DisplayMetrics out;
    /**
     * Registration form; non-null only while it is built and showing, and reset to null on dismiss
     * so the next showRegDialog builds a new one.
     */
    private PopupWindow popupWindow;
    /**
     * Latest detail from the server; stays null until the first successful load.
     */
    ActDetial ad;
    /**
     * Copy of selfPosted from the last successful load; it is "0" until then.
     */
    private String isPosted = "0";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_detial);
    }

    @Override
    protected void onResume() {
        super.onResume();
        out = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(out);

        getDatas(out);
    }

    private void getDatas(final DisplayMetrics out) {
        // The request uses the "id" extra, while the title shown at the top comes from the
        // intent's "title" extra, not from the response.
        new ActService().getActDetial(this, getIntent().getStringExtra("id"), new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object result) {
                ad = (ActDetial) result;
                App.log(ad.toString());
                ((TextView) findViewById(R.id.actTitle)).setText(getIntent().getStringExtra("title"));
                // Any exception from the time getters is only logged, so the remaining fields
                // still get filled.
                try {
                    ((TextView) findViewById(R.id.actTimeLine)).setText(ad.getBeginTime() + " - " + ad.getEndTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((TextView) findViewById(R.id.actRegNums)).setText("参与人员: " + ad.getComments().size() + "人");
                // The "more" label is blanked when there are 8 members or fewer; for example, 8
                // clears it and 9 keeps the layout's text.
                if (ad.getComments().size() <= 8) {
                    ((TextView) findViewById(R.id.btnMoreMem)).setText("");
                }
                MGridView mGridView = ((MGridView) findViewById(R.id.memList));
                // The member count and each cell are read from ad.getComments() on every call; a
                // new view is inflated each time and convertView is not reused.
                mGridView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return ad.getComments().size();
                    }

                    @Override
                    public Object getItem(int position) {
                        // Items are never looked up through the adapter; getView reads ad directly
                        // by position.
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = View.inflate(ActDetialActivity.this, R.layout.layout_pic_and_text, null);
                        ImageView imageView = (ImageView) v.findViewById(R.id.memIcon);
                        // The avatar URL is loaded asynchronously by the xUtils image loader with
                        // the shared options.
                        x.image().bind(imageView, ad.getComments().get(position).icon, ImagesUtils.getImageOptions());
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                        // Square cells one third of the screen wide: on a 1080-pixel-wide screen
                        // each is 360 by 360 with a 10-pixel top margin.
                        layoutParams.width = out.widthPixels / 3;
                        layoutParams.height = out.widthPixels / 3;
                        layoutParams.topMargin = 10;
                        imageView.setLayoutParams(layoutParams);
                        ((TextView) v.findViewById(R.id.memName)).setText(ad.getComments().get(position).nickname);
                        return v;
                    }
                });
                // The join/exit listener is attached only here, after ad is assigned, so
                // doRegistOrExit can read ad from a click on this button.
                findViewById(R.id.titleTextRight).setOnClickListener(ActDetialActivity.this);
                ((TextView) findViewById(R.id.actContent)).setText(ad.getContent());
                ((TextView) findViewById(R.id.actsponsor)).setText(ad.getSponsor());
                ((TextView) findViewById(R.id.actPhone)).setText(ad.getPhone());
                // When the current user posted the event, the button keeps its layout text;
                // otherwise it reads "exit" if selfEnrolled is "1" and "join" for any other value.
                if (!"1".equals(ad.getSelfPosted())) {
                    ((TextView) findViewById(R.id.titleTextRight)).setText("1".equals(ad.getSelfEnrolled()) ? "我要退出" : "我要参加");
                }

                isPosted = ad.getSelfPosted();

                MGridView gridView = (MGridView) findViewById(R.id.actPics);

                // The picture grid shows thumbnail URLs, using the same one-third-width sizing as
                // the member grid.
                gridView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return ad.getPics().size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(final int p, View convertView, ViewGroup parent) {
                        View v = View.inflate(ActDetialActivity.this, R.layout.layout_single_image, null);
                        ImageView imageView = (ImageView) v.findViewById(R.id.imageContent);
                        x.image().bind(imageView, ad.getPics().get(p).getThumbUrl(), ImagesUtils.getImageOptions());
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                        layoutParams.width = out.widthPixels / 3;
                        layoutParams.height = out.widthPixels / 3;
                        layoutParams.topMargin = 10;
                        imageView.setLayoutParams(layoutParams);
                        return v;
                    }
                });
            }

            @Override
            public void onFaild(Object error) {
                // A failed load shows the error text in a dialog, and the views keep whatever they
                // showed before.
                AlertUtils.showDialog(error.toString(), ActDetialActivity.this);
            }

            @Override
            public void onProgress(long total, long progress) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Handles both the title-bar button and the popup's close button, which showRegDialog
        // registers with this activity as its listener.
        switch (v.getId()) {
            case R.id.titleTextRight:
                doRegistOrExit();
                break;
            case R.id.btnCloseRegWindow:
                // The popup is closed only if it is open; clearing the field lets the next tap
                // build a fresh form.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
        }
    }

    /**
     * A selfEnrolled of "0" opens the registration form; any other value, null included, sends an
     * exit request.
     */
    public void doRegistOrExit() {
        if ("0".equals(ad.getSelfEnrolled())) {
            showRegDialog();
        } else {
            JSONObject body = new JSONObject();
            try {
                body.put("userId", BaseRequest.getUserId(this));
                body.put("activityId", ad.getId());
                // Posts userId and activityId to the exit endpoint; the reply is parsed as JSON
                // and a "code" of 0 counts as success.
                BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/activity/exit_activity", this, "", 1, 1, body), new BaseRequest.OnNetWorkCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        App.log("退出活动:  " + result.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(result.toString());
                            if (jsonObject.getInt("code") == 0) {
                                // Reloading first lets the button text switch back to "join" and
                                // the member count drop.
                                getDatas(out);
                                Toast.makeText(ActDetialActivity.this, "成功退出活动", Toast.LENGTH_SHORT).show();
                            } else {
                                AlertUtils.showDialog(jsonObject.getString("msg"), ActDetialActivity.this);
                            }
                        } catch (JSONException e) {
                            // An unparsable reply is only logged, and the user sees no message.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFaild(Object error) {
                        AlertUtils.showDialog(error.toString(), ActDetialActivity.this);
                    }

                    @Override
                    public void onProgress(long total, long progress) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks phone, then headcount, then description, and stops at the first empty one; each check
     * failure shows a dialog and enables the submit button again (it was disabled on click) so the
     * user can correct the field and retry.
     */
    private void joinAct(String phone, String num, String comment, final View view) {
        if (TextUtils.isEmpty(phone)) {
            AlertUtils.showDialog("手机号码不能为空", ActDetialActivity.this);
            view.setEnabled(true);
        } else if (TextUtils.isEmpty(num)) {
            AlertUtils.showDialog("人数不能为空", ActDetialActivity.this);
            view.setEnabled(true);
        } else if (TextUtils.isEmpty(comment)) {
            AlertUtils.showDialog("描述不能为空", ActDetialActivity.this);
            view.setEnabled(true);
        } else {
            // The request body carries the three form values as strings, plus the activity id and
            // the current user id.
            JSONObject body = new JSONObject();
            try {
                body.put("activityId", ad.getId());
                body.put("phone", phone);
                body.put("num", num);
                body.put("comment", comment);
                body.put("userId", BaseRequest.getUserId(ActDetialActivity.this));
                BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/activity/join_activity", this, "", 1, 1, body), new BaseRequest.OnNetWorkCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        App.log("活动报名:   " + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result.toString());
                            if (jsonObject.getInt("code") == 0) {
                                Toast.makeText(ActDetialActivity.this, "报名成功", Toast.LENGTH_SHORT).show();
                                // After a successful join the data is reloaded and the form is
                                // closed; its dismiss listener brings back full window brightness.
                                getDatas(out);
                                if (popupWindow != null && popupWindow.isShowing()) {
                                    popupWindow.dismiss();
                                    popupWindow = null;
                                }
                            } else {
                                AlertUtils.showDialog(jsonObject.getString("msg"), ActDetialActivity.this);
                                // When the server rejects the join, the form stays open and the
                                // button is enabled again for another try.
                                view.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFaild(Object error) {
                        AlertUtils.showDialog(error.toString(), ActDetialActivity.this);
                        // On a network failure the form is closed, so the user must reopen it to
                        // try again.
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    }

                    @Override
                    public void onProgress(long total, long progress) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * The null check keeps a second popup from stacking on an open one. The window is dimmed to
     * 0.7 alpha while the form shows and restored to 1.0 on dismiss. The local metrics shadow the
     * field: the popup is full screen width and 0.76 of that width tall, so a 1080-pixel screen
     * gives 820 pixels, since 820.8 is truncated by the int cast.
     */
    private void showRegDialog() {
        if (popupWindow == null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.7f;
            getWindow().setAttributes(lp);
            final DisplayMetrics out = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(out);
            popupWindow = new PopupWindow(ActDetialActivity.this);
            popupWindow.setWidth(out.widthPixels);
            final View popupView = View.inflate(ActDetialActivity.this, R.layout.layout_reg_layout, null);
            final TextView numNumbers = (TextView) popupView.findViewById(R.id.numNumbers);
            ((EditText) popupView.findViewById(R.id.etActRegComment)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The counter shows 100 minus the current length; for example, 30 typed
                    // characters show 70 remaining.
                    numNumbers.setText("还可以输入" + (100 - s.length()) + "字");
                }
            });
            popupView.findViewById(R.id.btnDoReg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled before submitting so repeated taps can't send
                    // duplicate join requests while one is in flight.
                    popupView.findViewById(R.id.btnDoReg).setEnabled(false);
                    joinAct(((EditText) popupView.findViewById(R.id.etActRegPhone)).getText().toString(),
                            ((EditText) popupView.findViewById(R.id.etActRegNum)).getText().toString(),
                            ((EditText) popupView.findViewById(R.id.etActRegComment)).getText().toString(),
                            popupView.findViewById(R.id.btnDoReg));
                }
            });

            popupView.findViewById(R.id.btnCloseRegWindow).setOnClickListener(this);
            popupWindow.setHeight((int) (out.widthPixels * 0.76f));
            popupWindow.setContentView(popupView);
            // Focusable so the EditTexts in the popup can take keyboard input.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setAnimationStyle(R.style.AnimationFade);
            // Anchored to the decor view at the bottom edge with no offset.
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            // The dismiss handler both restores the window alpha and clears the field, whatever
            // caused the dismissal.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1.0f;
                    getWindow().setAttributes(lp);
                    popupWindow = null;

                }
            });
        }
    }

    /**
     * Public-field holder for one registration record: the activity and user ids, the text,
     * headcount, phone, creation time, nickname and icon.
     */
    public class ActSubItem {
        public String id;
        public String activityId;
        public String userId;
        public String content;
        public String enrollNum;
        public String phone;
        public String createdAt;
        public String nickname;
        public String icon;
    }


}
