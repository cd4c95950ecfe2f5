/*
 * Collects a new activity's details and up to four pictures, uploads the pictures one at a time,
 * then submits the form. Picture tiles are kept as RecordList rows in the xUtils database named
 * ax_android. Each change saves or deletes rows, and changeRL then rebuilds the grid from them
 * with the add tile at position 0. Each tile view carries its image path as its tag. submitAct
 * walks those views in order and collects the server's returned paths in pathsNet before
 * uploadSucceed sends the form. The start and end date pickers share startC and endC, and the end
 * picker exists only after a start date is chosen.
 */
package ax.cust.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.chat.domain.RecordList;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.impl.ActService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SubmitActActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Grid of picture tiles where child 0 is the add tile and each later child is one chosen
     * picture. Its child count drives both the four-picture limit and the upload loop.
     */
    private MGridView createArticlePicsLayout;
    /**
     * Every database call in this class goes through this one config, so rows saved in one handler
     * are the rows changeRL later reads back.
     */
    private DbManager.DaoConfig daoConfig;
    private DatePickerDialog startDatePickerDialog;
    /**
     * Built inside the start picker's callback, so it is null until a start date has been set;
     * onClick only shows it once startC is non-null.
     */
    private DatePickerDialog endDatePickerDialog;
    private ActPicAdapter mAdapter;
    ProgressDialog progressDialog;
    /**
     * Start of the range, at midnight of the chosen day; null until the start picker fires.
     */
    Calendar startC;
    /**
     * Set by the end picker before the range check, so it holds the last picked end even when that
     * pick was rejected as before the start.
     */
    Calendar endC;
    private List<RecordList> records = new ArrayList<>();
    private List<String> paths = new ArrayList<>();
    /**
     * Server paths returned by each successful upload, in tile order; uploadSucceed hands the
     * whole list to ActService.
     */
    private List<String> pathsNet = new ArrayList<>();
    /**
     * Created with the activity on the main thread, so its messages run there. Message 0, posted
     * by changeRL with a 100 ms delay, notifies the grid again after addDatas has already notified
     * it once.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        mAdapter.notifyDataSetChanged();
                        App.log("显示列表:  " + mAdapter.getDatas());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_act);
        initViews();
        initEvents();
    }

    private void initViews() {

        daoConfig = new DbManager.DaoConfig();
        daoConfig.setDbName("ax_android");

        // 获取添加图片控件
        createArticlePicsLayout = (MGridView) findViewById(R.id.createArticlePicsLayout);
        // Each tile's side is derived from the screen's width as (int)(width / 3 * 0.8f) (the grid
        // itself has no width before layout). The integer division runs first, so 1000 gives
        // 333 * 0.8 = 266.
        mAdapter = new ActPicAdapter(this, getWindowManager().getDefaultDisplay().getWidth());
        createArticlePicsLayout.setAdapter(mAdapter);

        // With an imagePath extra the grid opens with that picture after the add tile; without it,
        // only the add tile is shown. Both lists are saved to the database first, so changeRL
        // finds them later and replaces the saved add tile with a fresh one.
        Intent intent = getIntent();
        List<RecordList> recordList = new ArrayList<>();
        if (intent.hasExtra("imagePath")) {

            String imagePath = intent.getStringExtra("imagePath");
            RecordList addTile = new RecordList();
            addTile.setImages("assets://icon_add_pics.png");

            RecordList passedPic = new RecordList();
            passedPic.setImages(imagePath);
            recordList.add(addTile);
            recordList.add(passedPic);

            // A failed save is only printed; the tiles are still shown from the in-memory list
            // below.
            try {
                x.getDb(daoConfig).save(recordList);
            } catch (DbException e) {
                e.printStackTrace();
            }
            mAdapter.addDatas(recordList);

        } else {

            RecordList addTile = new RecordList();
            addTile.setImages("assets://icon_add_pics.png");
            recordList.add(addTile);
            try {
                x.getDb(daoConfig).save(recordList);
            } catch (DbException e) {
                e.printStackTrace();
            }
            mAdapter.addDatas(recordList);
        }

        // 添加图片按钮
        createArticlePicsLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position,final long id) {
                // Only the add tile at position 0 reacts to a click; picture tiles are changed
                // only through their delete buttons.
                switch (position) {
                    case 0:
                        // The count includes the add tile, so one add tile plus four pictures
                        // gives 5 children and the dialog is refused with the four-picture notice.
                        if (createArticlePicsLayout.getChildCount() < 5) {
                            new AlertDialog.Builder(SubmitActActivity.this).setTitle("")
                                    .setItems(new String[]{"相机", "照片"},
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which){

                                                        // which 0 is the first label and opens the camera;
                                                        // which 1 opens the gallery.
                                                        case 0:

                                                            ImagesUtils.camera(SubmitActActivity.this, new ImagesUtils.OnImagePathCreatedListener() {
                                                                @Override
                                                                public void onPathCreated(Uri uri) {
                                                                    // The row for the camera photo is saved as soon as
                                                                    // its path exists, before the photo is taken. If no
                                                                    // picture appears at that path, changeRL drops the row
                                                                    // when the camera returns with request 100.
                                                                    SharedPreferences sp =  getSharedPreferences("p",MODE_PRIVATE);
                                                                    SharedPreferences.Editor edit = sp.edit();
                                                                    edit.putString("now",uri.getEncodedPath());
                                                                    edit.commit();

                                                                    try {
                                                                        RecordList recordList = new RecordList();
                                                                        recordList.setImages(uri.getEncodedPath());
                                                                        x.getDb(daoConfig).save(recordList);
                                                                    } catch (DbException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                            break;

                                                        case 1:
                                                            // The picture comes back through onActivityResult,
                                                            // where request 103 saves its path and rebuilds the
                                                            // grid.
                                                            ImagesUtils.gallery(SubmitActActivity.this);
                                                            break;

                                                    }
                                                }
                                            }).show();
                        } else {
                            AlertUtils.showDialog("最多只能拍4张图片", SubmitActActivity.this);
                        }

                        break;
                }
            }
        });

        // 日期选择
        Calendar calendar = Calendar.getInstance();
        // The start picker opens on today's date. Its callback builds a new end picker that opens
        // on the chosen start, so each new start recreates the end picker from that day.
        startDatePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog datePickerDialog, int year, int month, int day) {
                ((TextView)findViewById(R.id.tv_startTime)).setText( year + "-" + (month + 1) + "-" + day);

                // Calendar months are 0-based. The text adds 1, while the Calendar keeps the raw
                // month. The start is taken at midnight of its day.
                startC = Calendar.getInstance();
                startC.set(year,month ,day, 0, 0, 0);
                // an end date already chosen that is now before the start is no longer shown
                if (endC != null && endC.before(startC)) {
                    ((TextView) findViewById(R.id.tv_endTime)).setText("");
                }


                endDatePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog datePickerDialog, int year, int month, int day) {


                        endC = Calendar.getInstance();
                        endC.set(year,month ,day);

                        // endC keeps the current time of day and startC is at midnight, so an end
                        // date on the same day as the start is not "before" it and is accepted.
                        if (endC.before(startC)){
                            AlertUtils.showDialog("结束日期必须大于开始日期", SubmitActActivity.this);
                        }else {
                            ((TextView) findViewById(R.id.tv_endTime)).setText(year + "-" + (month + 1) + "-" + day);
                        }

                    }
                }, startC.get(Calendar.YEAR), startC.get(Calendar.MONTH), startC.get(Calendar.DAY_OF_MONTH));


            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void initEvents() {
        // Both date fields are handled in onClick below; the delete buttons register themselves in
        // the adapter's getView.
        findViewById(R.id.tv_endTime).setOnClickListener(this);
        findViewById(R.id.tv_startTime).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The tag is the row id set in the adapter's getView. Deleting that row and rebuilding
            // removes exactly that tile.
            case R.id.btnDelImage:
                // 删除图片
                int id = (int) v.getTag();
                try {
                    x.getDb(daoConfig).delete(RecordList.class, WhereBuilder.b("id", "=", id));
                    changeRL();
                } catch (DbException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.tv_startTime:
                startDatePickerDialog.show(getSupportFragmentManager(), "START");
                break;

            case R.id.tv_endTime:
                // Without a start date the end picker has not been built yet, so the start picker
                // opens instead.
                if (startC!=null) {
                    endDatePickerDialog.show(getSupportFragmentManager(), "END");
                }else {
                    startDatePickerDialog.show(getSupportFragmentManager(), "START");
                }
                break;
        }
    }

    /**
     * Rebuilds the grid from the database. Add-tile rows and rows whose file no longer exists or is empty are
     * deleted. The remaining rows keep their order, and a new add tile goes in front at position
     * 0.
     */
    private void changeRL() {
        // 改变 recordList 的内容 ,与展示效果
        try {
            List<RecordList> all = x.getDb(daoConfig).findAll(RecordList.class);
            App.log("数据库图片列表   " + all.toString());
            List<RecordList> list = new ArrayList<>();
            if (all != null) {
                for (int i = 0; i < all.size(); i++) {
                    App.log("循环结果:  index  " + i + "  size: " + all.size());
                    try {
                        String path = all.get(i).getImages();
                        App.log("cycle   " + path);
                        // File.length() is 0 both for a missing file and for an empty one, so one
                        // check covers both cases. A null path makes the File constructor throw,
                        // and the inner catch then skips that row without deleting it.
                        File f = new File(path);
                        RecordList record = all.get(i);
                        // Any path containing "assets" is treated as an add tile. This removes the
                        // add tile saved in initViews, and an unsaved one is put in front below.
                        if (path.contains("assets")) {

                            x.getDb(daoConfig).delete(record);
                            App.log( path+ "  添加按钮 删除");

                        }else if (f.length() == 0) {

                            x.getDb(daoConfig).delete(record);
                            App.log(path + " 图片不存在  删除"+f.getName());

                        } else {

                            App.log(path + " 存在 ");
                            list.add(record);
                            paths.add(record.getImages());

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // This add tile is never saved, so it has no id; that is harmless because getView
                // hides the delete button at position 0 and never reads its id.
                RecordList recordList = new RecordList();
                recordList.setImages("assets://icon_add_pics.png");
                list.add(0, recordList);
                App.log("处理后 PicList  " + list);
                records = list;
                // addDatas replaces the adapter's list rather than appending to it, so the grid
                // shows exactly this list.
                mAdapter.addDatas(list);
                handler.sendEmptyMessageDelayed(0, 100);
                App.log("加入列表:  " + records);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 拍照或图库返回
        switch (requestCode) {

            // Request 100 only rebuilds. The camera row was saved when its path was created, and
            // changeRL keeps it only if a non-empty file now exists there.
            case 100:

                changeRL();

                break;

            case 103:

                // No data means no picture was chosen; nothing is saved and the grid stays as it
                // was.
                if (data != null) {
                    Uri imgUri = data.getData();
                    App.log("图库照片:  "+imgUri.getEncodedPath()  );
                    try {
                        RecordList recordList = new RecordList();
                        // ImagesUtils turns the returned Uri into a file path, because changeRL
                        // checks files by path and the upload compresses from a path.
                        recordList.setImages(ImagesUtils.getImagePathFromGallery(imgUri, this));
                        x.getDb(daoConfig).save(recordList);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    changeRL();

                }else{
                    App.log("图库照片: "+"未选择照片 " );
                }

                break;
        }

    }

    public void submitAct(View view) {

        // paths uploaded by an earlier attempt that failed partway are uploaded again below
        pathsNet.clear();
        // The dialog stays up through the whole chain. It is dismissed by whichever step ends it:
        // an upload error, a non-zero response code, or the submit result.
        progressDialog = ProgressDialog.show(this, "", "正在发起活动中...");
        // 上传图片
        int childCount = createArticlePicsLayout.getChildCount();
        // More than one child means at least one picture after the add tile, so uploading starts
        // at child 1 and skips the add tile. With only the add tile, the form is sent at once with
        // an empty pathsNet.
        if (childCount > 1) {
            uploadPic(createArticlePicsLayout.getChildAt(1).getTag() + "", 1,false);
        } else {
            uploadSucceed();
        }

    }

    /**
     * Compresses the picture at the given path and uploads the compressed file. On success it
     * calls itself for the next child index, so uploads run one after another and pathsNet follows
     * tile order.
     */
    private void uploadPic(String imagePath, final int index,final boolean isSucceed) {

        ImagesUtils.compressBitmap(imagePath, new ImagesUtils.OnCompressListener() {
            @Override
            public void succeed(final String path) {

                RequestParams params = new RequestParams(BaseRequest.URL_UPLOAD);

                params.addParameter("pathName", "activity");
                try {
                    File file = new File(path);
                    params.addBodyParameter("filePath", file, "application/octet-stream", file.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    App.log("文件未找到  ");
                    return;
                }
                params.setMultipart(true);
                x.http().post(params, new Callback.ProgressCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        App.log("上传成功: " + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            // Code 0 counts as success and data.path is collected. Any other code
                            // stops the chain with a retry toast; the paths already collected stay
                            // in pathsNet until the next submitAct clears them.
                            if (jsonObject.getInt("code") == 0) {
                                pathsNet.add(jsonObject.getJSONObject("data").getString("path"));

                                int nextIndex = index + 1;
                                // The end is checked against the grid's child count at this
                                // moment. Once the last picture is done, the form is submitted.
                                if (nextIndex < createArticlePicsLayout.getChildCount()) {
                                    uploadPic(createArticlePicsLayout.getChildAt(nextIndex).getTag().toString(), nextIndex,false);
                                } else {
                                    uploadSucceed();
                                }
                            } else {
                                Toast.makeText(SubmitActActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }

                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        App.log("上传  onError: "+ex.getMessage() );
                        ex.printStackTrace();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onWaiting() {

                    }

                    @Override
                    public void onStarted() {
                        App.log("开始上传文件"  );

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        App.log("上传文件   onLoading  "+total+" current "+current+"  isD "+isDownloading  );
                        // index counts from 1 because child 0 is the add tile, so the first
                        // picture shows as 1. The percentage uses long maths: 512 of 2048 bytes
                        // gives 51200 / 2048 = 25.
                        progressDialog.setMessage("正在上传第 "+index+"张图片...  "+(int)(current*100L/total)+"%");
                    }
                });

            }
        });

    }

    /**
     * Sends the form fields as they appear on screen, together with the uploaded picture paths. A
     * date that was never picked is sent as empty text.
     */
    public void uploadSucceed() {
        ActService actService = new ActService();
        actService.submitAct(this,
                ((EditText) findViewById(R.id.tv_activity_main_category)).getText().toString(),
                ((EditText) findViewById(R.id.etActContent)).getText().toString(),
                ((TextView) findViewById(R.id.tv_startTime)).getText().toString(),
                ((TextView) findViewById(R.id.tv_endTime)).getText().toString(),
                ((EditText) findViewById(R.id.tv_activity_phone)).getText().toString(),
                pathsNet, new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        progressDialog.dismiss();

                        Intent intent = new Intent(SubmitActActivity.this, ActiveActivity.class);
                        intent.putExtra("index",1);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        // Once ActiveActivity has been started, the whole RecordList table is
                        // dropped on a worker thread instead of the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {


                                try {
                                    x.getDb(daoConfig).dropTable(RecordList.class);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }


                            }
                        }).start();


                    }

                    @Override
                    public void onFaild(Object error) {
                        // The failure's text is shown as it is. pathsNet keeps the uploaded paths
                        // until the next submitAct clears them.
                        AlertUtils.showDialog(error.toString(), SubmitActActivity.this);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onProgress(long total, long progress) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Every RecordList row is deleted when the screen closes, so the next opening starts only
        // from the tiles that initViews builds.
        super.onDestroy();
        try {
            x.getDb(daoConfig).delete(RecordList.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter for the picture grid. It holds the activity only through a weak reference, yet
     * getView still needs that activity to inflate tiles and to act as the delete buttons' click
     * listener.
     */
    static class ActPicAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by addDatas; position 0 is expected to hold the add tile.
         */
        private List<RecordList> datas = new ArrayList<>();
        private WeakReference<Activity> context;
        /**
         * Screen width in pixels, from which each tile's side is derived in getView.
         */
        private int width = 0;

        public ActPicAdapter(Activity context, int width) {

            this.context = new WeakReference<Activity>(context);
            this.width = width;
            App.log("ArticlePicAdapter " + datas.size());
        }

        public List getDatas() {
            return datas;
        }

        /**
         * The list is cleared before the new records are added, so callers must pass the full list
         * they want shown.
         */
        public void addDatas(List<RecordList> records) {
            datas.clear();
            datas.addAll(records);
            App.log("adapter  datas  " + records.toString());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        /**
         * The grid's click listener works from the position alone, so no item or id is supplied
         * here.
         */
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

            // A new view is inflated on every call, so each tile's size, tags and listener are set
            // fresh from datas.
            View v = View.inflate(context.get(), R.layout.layout_single_image_item_0, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageContent);

            // Images are decoded at 100 by 100 and cached in memory; the view's own size is set
            // separately below.
            ImageOptions options = new ImageOptions.Builder()
                    .setSize(100, 100)
                    .setUseMemCache(true)
                    .build();


            x.image().bind(imageView, datas.get(position).getImages(), options);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            layoutParams.width = (int) (width / 3 * 0.8f);
            layoutParams.height = (int) (width / 3 * 0.8f);
            layoutParams.topMargin = 10;
            imageView.setLayoutParams(layoutParams);
            // The add tile has no delete button. Every other tile's button carries its row id for
            // onClick.
            if (position == 0) {
                v.findViewById(R.id.btnDelImage).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.btnDelImage).setTag(datas.get(position).getId());
                v.findViewById(R.id.btnDelImage).setOnClickListener((SubmitActActivity) context.get());
            }
            // The view's tag is the image path that submitAct and uploadPic read back through
            // getChildAt.
            v.setTag(datas.get(position).getImages());
            return v;

        }

    }

}
