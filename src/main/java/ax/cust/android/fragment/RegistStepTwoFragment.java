/*
 * Runs the second registration step: it loads the property and room entries linked to the phone
 * from step one, shows them in a dropdown list, and posts the chosen entry. On a server code of 0
 * it returns phone and password to the calling activity with result code 100 and finishes it.
 * setPhone must be called before the fragment becomes visible, since both requests use phone.
 * Loading starts from setUserVisibleHint only once onViewCreated has set isViewCreated. Picking an
 * entry also saves its label to the "title" preferences under "titlename".
 */
package ax.cust.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.LoginActivity;
import ax.cust.android.domain.CommInfo;
import ax.cust.android.impl.UserServicImpl;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RegistStepTwoFragment extends Fragment implements View.OnClickListener {
    @ViewInject(R.id.btnSelectCommunity)
    private TextView btnSelectCommunity;

    @ViewInject(R.id.commsList)
    private ListView commsList;

    @ViewInject(R.id.ivDown)
    private ImageView ivDown;

    /**
     * Stays null until an item is clicked; the next button sends whatever this holds at that
     * moment, including null.
     */
    private CommInfo selectedComm;//选中的物业信息

    /**
     * setUserVisibleHint can be called before any view exists, and getCommInfos touches commsList,
     * so loading waits for this flag.
     */
    private boolean isViewCreated = false;

    //儲存用戶填入的資料
    SharedPreferences mySharedPreferences;

    private String phone;
    private String pwd;


    private List<CommInfo> commInfos = new ArrayList<>();

    /**
     * Must be called before the fragment becomes visible; otherwise the requests below run with a
     * null phone.
     */
    public void setPhone(String phone, String pwd) {
        this.phone = phone;
        this.pwd = pwd;
    }

    public static RegistStepTwoFragment newInstance() {
        RegistStepTwoFragment fragment = new RegistStepTwoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_regist_step_two, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isViewCreated = true;

        x.view().inject(this, view);

        btnSelectCommunity.setOnClickListener(this);
        btnSelectCommunity.setOnClickListener(this);

        view.findViewById(R.id.btnRegistNext).setOnClickListener(this);

        //儲存用戶填入的資料
        mySharedPreferences = getActivity().getSharedPreferences("title", FragmentActivity.MODE_PRIVATE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility alone is not enough. If the fragment was already visible when its view was
        // created, nothing here triggers a load, because onViewCreated does not load.
        if (isVisibleToUser && isViewCreated) {
            getCommInfos();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRegistNext:
                new UserServicImpl().setCommInfo(getActivity(), selectedComm, phone, new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        App.log("设置物业信息:  " + result.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(String.valueOf(result));
                            if (jsonObject.getInt("code") == 0) {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                intent.putExtra("phone", phone);
                                intent.putExtra("pwd", pwd);
                                // Result code 100 with "phone" and "pwd" extras reaches the caller
                                // through onActivityResult; finish closes the registration
                                // activity.
                                getActivity().setResult(100, intent);
                                getActivity().finish();
                            } else {
                                AlertUtils.showDialog(jsonObject.getString("msg"), getActivity());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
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
                break;
            case R.id.btnSelectCommunity:
                // The button only opens the list; it closes when an item is chosen.
                if (commsList.getVisibility() != View.VISIBLE) {
                    commsList.setVisibility(View.VISIBLE);
                    commsList.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
                    ivDown.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_up));
                }
                break;
        }
    }

    /**
     * 获取物业信息
     */
    public void getCommInfos() {
        App.log("开始获取用户物业信息:  ");
        new UserServicImpl().getCommInfo(getActivity(), phone, new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(final Object result) {

                Log.v("物业信息@@@@@@@@@@@@@@@@@", result + "");
                // An unchecked cast that relies on the service already having parsed the response
                // into CommInfo objects.
                final List<CommInfo> comms = (List<CommInfo>) result;
                // Each load installs a new adapter over this response's list, and every row is
                // labelled "commName roomSign".
                commsList.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return comms.size();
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
                    public View getView(int position, View convertView, ViewGroup parent) {

                        TextView tv = (TextView) View.inflate(getActivity(), android.R.layout.simple_list_item_1, null);
                        tv.setText(comms.get(position).getCommName() + " " + comms.get(position).getRoomSign());
                        return tv;
                    }
                });
                commsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The button shows the chosen label, and the same text is saved below.
                        btnSelectCommunity.setText(comms.get(position).getCommName() + " " + comms.get(position).getRoomSign());

                        commsList.setVisibility(View.GONE);
                        //储存数据
                        SharedPreferences.Editor editor = mySharedPreferences.edit();
                        editor.putString("titlename", comms.get(position).getCommName() + " " + comms.get(position).getRoomSign());
                        // commit writes synchronously before the close animations start.
                        editor.commit();

                        commsList.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top));
                        ivDown.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_down));
                        selectedComm = comms.get(position);
                    }
                });
                // The list opens on its own after a successful load, so the user sees the choices
                // without pressing the button.
                commsList.setVisibility(View.VISIBLE);
                commsList.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
            }

            // Failures are ignored: the list keeps whatever it showed before, and no message
            // appears.
            @Override
            public void onFaild(Object error) {

            }


            @Override
            public void onProgress(long total, long progress) {

            }
        });
    }
}
