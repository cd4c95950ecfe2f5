/*
 * Lets the user attach up to four photos, choose an indoor or outdoor type, fill in location,
 * content and phone, and submit an incident report. The chosen photos are stored as RecordList
 * rows in the local xUtils database "ax_android". Camera and gallery picks insert rows, the delete
 * button removes them, changeRL rebuilds the grid from the table on each resume and activity
 * result, and onDestroy empties the table. On submit, the photos are compressed and uploaded one
 * at a time in grid order, and each success starts the next upload. After the last upload, the
 * server paths are joined into the report JSON and sent, under one progress dialog that is
 * dismissed on failure or on the final response.
 */
package ax.cust.android.me.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.chat.domain.RecordList;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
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

/**
 * Serves as the click listener for each thumbnail's delete button, which ArticlePicAdapter wires
 * up by casting its activity.
 */
public class UploadReportActivity extends BaseActivity implements View.OnClickListener {
    private MGridView createArticlePicsLayout;
    private ArticlePicAdapter mAdapter;
    private List<String> paths = new ArrayList<>();
    /**
     * Holds the server-side paths returned by successful uploads, in upload order; it is cleared
     * at the start of every submit so a retry does not resend earlier results.
     */
    private List<String> pathsNet = new ArrayList<>();
    private List<RecordList> rs = new ArrayList<>();
    private Uri imageUri;
    private DbManager.DaoConfig daoConfig;
    /**
     * Sent as "type" in the report: 10 by default and after tapping report_inside, 20 after
     * tapping report_outside.
     */
    int type = 10;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    /**
     * Holds the comma-joined pathsNet built by uploadSucceed; submitNewReport empties it before
     * each attempt.
     */
    private StringBuilder picSb = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_report);
        createArticlePicsLayout = (MGridView) findViewById(R.id.picGrids);
        mAdapter = new ArticlePicAdapter(this, getWindowManager().getDefaultDisplay().getWidth());
        // Every database call in this class opens the same "ax_android" database through this
        // config, so the grid, delete and cleanup code all work on one table.
        daoConfig = new DbManager.DaoConfig();
        daoConfig.setDbName("ax_android");
        List<RecordList> recordList = new ArrayList<>();
        Intent intent = getIntent();
        createArticlePicsLayout.setAdapter(mAdapter);
        // Both branches save the add-button placeholder row; changeRL deletes such asset rows on
        // the first onResume and prepends a fresh unsaved placeholder, so only a passed-in image
        // row stays in the table.
        if (intent.hasExtra("imagePath")) {
            String imagePath = intent.getStringExtra("imagePath");
            RecordList addPicsItem = new RecordList();
            addPicsItem.setImages("assets://icon_add_pics.png");
            RecordList imageItem = new RecordList();
            imageItem.setImages(imagePath);
            recordList.add(addPicsItem);
            recordList.add(imageItem);
            try {
                x.getDb(daoConfig).save(recordList);
            } catch (DbException e) {
                e.printStackTrace();
            }
            mAdapter.addDatas(recordList);
        } else {
            RecordList addPicsItem = new RecordList();
            addPicsItem.setImages("assets://icon_add_pics.png");
            recordList.add(addPicsItem);
            try {
                x.getDb(daoConfig).save(recordList);
            } catch (DbException e) {
                e.printStackTrace();
            }
            mAdapter.addDatas(recordList);
        }

        //添加图片
        createArticlePicsLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first cell, the add-button placeholder, reacts; taps on photo
                // thumbnails do nothing here.
                switch (position) {
                    case 0:
                        // The grid holds the placeholder plus the photos, so fewer than 5 children
                        // means at most 3 photos so far and one more may be added, capping the
                        // report at 4.
                        if (createArticlePicsLayout.getChildCount() < 5) {
                            new AlertDialog.Builder(UploadReportActivity.this)
                                    .setTitle("")
                                    .setItems(new String[]{"相机", "照片"}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    ImagesUtils.camera(UploadReportActivity.this, new ImagesUtils.OnImagePathCreatedListener() {
                                                        @Override
                                                        public void onPathCreated(Uri path) {

                                                            // The camera path is written to preferences "p"
                                                            // under "now" and saved as a row before the photo
                                                            // exists; if no file gets written, changeRL later
                                                            // drops the row because its length reads as 0.
                                                            SharedPreferences sp = getSharedPreferences("p", MODE_PRIVATE);
                                                            SharedPreferences.Editor edit = sp.edit();
                                                            edit.putString("now", path.getEncodedPath());
                                                            edit.commit();
                                                            try {
                                                                RecordList recordList = new RecordList();
                                                                recordList.setImages(path.getEncodedPath());
                                                                x.getDb(daoConfig).save(recordList);
                                                            } catch (DbException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    break;
                                                case 1:
                                                    ImagesUtils.gallery(UploadReportActivity.this);
                                                    break;
                                            }
                                        }
                                    }).show();
                        } else {
                            AlertUtils.showDialog("最多只能拍4张图片", UploadReportActivity.this);
                        }
                        break;
                }
            }
        });

        findViewById(R.id.report_inside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 10;
            }
        });
        findViewById(R.id.report_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 20;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up rows added or deleted while another screen was in front; after
        // onCreate it also removes the placeholder rows saved there.
        changeRL();
    }

    //图片上传
    private void uploadPic(String reportPath, final int index, final boolean done) {
        // Compresses the image at grid child index, uploads it, and on success calls itself with
        // index + 1, so images go up strictly one after another. Child 1 is the first photo
        // because child 0 is the placeholder, and the upload starts only inside the compression
        // success callback.
        ImagesUtils.compressBitmap(reportPath, new ImagesUtils.OnCompressListener() {
            @Override
            public void succeed(final String compressedPath) {
                RequestParams params = new RequestParams(BaseRequest.URL_UPLOAD);
                params.addParameter("pathName", "blog");
                try {
                    File f = new File(compressedPath);
                    // If the compressed file cannot be attached, the chain stops here and the
                    // progress dialog stays open.
                    params.addBodyParameter("filePath", f, "application/octet-stream", f.getName());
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
                            // A code of 0 means the server stored the file and returned its
                            // location under data.path.
                            if (jsonObject.getInt("code") == 0) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String path = data.getString("path");
                                pathsNet.add(path);
                                int nextIndex = index + 1;
                                // Example with two photos: childCount is 3, so child 1 is followed
                                // by child 2. After child 2, nextIndex 3 is not below 3, so the
                                // report is sent. The tag read here is the image path that getView
                                // set.
                                if (nextIndex < createArticlePicsLayout.getChildCount()) {
                                    uploadPic(createArticlePicsLayout.getChildAt(nextIndex).getTag().toString(), nextIndex, false);
                                } else {
                                    uploadSucceed();
                                }
                            } else {
                                // A non-zero code ends the chain; submitting again restarts from
                                // the first photo.
                                progressDialog.dismiss();
                                Toast.makeText(UploadReportActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }

                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        App.log("上传  onError: " + ex.getMessage());
                        ex.printStackTrace();
                        // A network failure also ends the chain, and no report is sent.
                        progressDialog.dismiss();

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
                        App.log("上传文件   onLoading  " + "" + total + " current " + current + "  isD " + isDownloading);
                        // index is the grid child index, which equals the photo's 1-based number
                        // because the placeholder sits at 0. The percentage uses long arithmetic,
                        // e.g. current 512 of total 2048 gives 25.
                        progressDialog.setMessage("正在上传第 " + index + "张图片...  " + (int) (current * 100 / total) + "%");
                    }
                });
            }


        });

    }

    public void uploadSucceed() {
        // Runs after the last upload, or directly when there are no photos, while the progress
        // dialog is still showing.
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < pathsNet.size(); i++) {
            // Joins pathsNet with commas and no trailing comma, e.g. [a, b] gives "a,b"; with no
            // photos, picList is the empty string.
            if (i == pathsNet.size() - 1) {
                picSb.append(pathsNet.get(i));
            } else {
                picSb.append(pathsNet.get(i) + ",");
            }
        }

        try {
            jsonObject.put("type", type); //类型: 10室内 20户外
            jsonObject.put("location", (((EditText) findViewById(R.id.repLocation)).getText().toString())); //报事位置
            jsonObject.put("content", (((EditText) findViewById(R.id.repContent)).getText().toString())); //报事内容
            jsonObject.put("phone", (((EditText) findViewById(R.id.repPhone)).getText().toString())); //电话
            jsonObject.put("userId", BaseRequest.getUserId(UploadReportActivity.this)); //用户id
            jsonObject.put("picList", picSb.toString());  //报事图片

            // The report JSON goes to the report_incident endpoint through BaseRequest's shared
            // parameter builder.
            RequestParams requsetParams = BaseRequest.getBaseRequestParams("/zeus_proj/incident/report_incident", UploadReportActivity.this, "", 1, 1, jsonObject);
            BaseRequest.requset(requsetParams, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The dialog is dismissed on every response before the code is checked; the
                    // screen stays open after a successful report.
                    progressDialog.dismiss();
                    App.log("宝石:  " + result.toString());
                    JSONObject res = null;
                    try {
                        res = new JSONObject(result.toString());
                        if (res.getInt("code") == 0) {
                            Toast.makeText(UploadReportActivity.this, "报事发布成功!", Toast.LENGTH_SHORT).show();
                        } else {
                            // A non-zero code shows the server's msg text to the user.
                            AlertUtils.showDialog(res.getString("msg"), UploadReportActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFaild(Object error) {
                    progressDialog.dismiss();
                    AlertUtils.showDialog(error.toString(), UploadReportActivity.this);
                }

                @Override
                public void onProgress(long total, long length) {
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }

    }

    /**
     * 发布事件
     *
     * @param view
     */
    public void submitNewReport(View view) {
        // The dialog is shown non-cancelable, so it stays up until an upload or report callback
        // dismisses it.
        progressDialog = ProgressDialog.show(this, "", "正在报事,请稍等...", false, false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Clears the results of any earlier attempt so a retry starts with no server paths.
        pathsNet.clear();
        picSb.setLength(0);
        int childCount = createArticlePicsLayout.getChildCount();
        // More than one child means at least one photo besides the placeholder; otherwise the
        // report is sent without pictures.
        if (childCount > 1) {
            uploadPic(createArticlePicsLayout.getChildAt(1).getTag() + "", 1, false);
        } else {
            uploadSucceed();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelImage:
                // The tag is the RecordList id that getView put on this delete button, so the
                // matching row is deleted and the grid is rebuilt from the table.
                int id = (Integer) v.getTag();
                try {
                    x.getDb(daoConfig).delete(RecordList.class, WhereBuilder.b("id", "=", id));
                    changeRL();
                } catch (DbException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Clears the whole table so photos from this session do not reappear the next time the
            // screen opens.
            x.getDb(daoConfig).delete(RecordList.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads every RecordList row and rebuilds the adapter. Placeholder rows with an assets path
     * are deleted, and so are rows whose file has length 0 (missing or empty). The remaining rows
     * are shown in table order after a new, unsaved placeholder at position 0.
     */
    private void changeRL() {

        try {
            List<RecordList> all = x.getDb(daoConfig).findAll(RecordList.class);
            List<RecordList> list = new ArrayList<>();
            if (all != null) {
                for (int i = 0; i < all.size(); i++) {
                    try {
                        String path = all.get(i).getImages();
                        File f = new File(path);
                        if (path.contains("assets")) {
                            x.getDb(daoConfig).delete(all.get(i));
                            // Removing from all while iterating needs i-- so the element that
                            // moved into slot i is still checked.
                            all.remove(i);
                            i--;
                            App.log(path + "  添加按钮 删除");

                        } else if (f.length() == 0) {
                            x.getDb(daoConfig).delete(all.get(i));
                            all.remove(i);
                            i--;
                            App.log(path + " 图片不存在  删除" + f.getName());
                        } else {
                            App.log(path + " 存在 ");
                            list.add(all.get(i));
                            paths.add(all.get(i).getImages());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                RecordList recordList = new RecordList();
                recordList.setImages("assets://icon_add_pics.png");
                // The placeholder must come first: item clicks, the upload chain and getView all
                // treat position 0 as the add button.
                list.add(0, recordList);
                rs = list;
                mAdapter.addDatas(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 100 only refreshes the grid from the table.
            case 100:
                changeRL();
                break;
            case 103:
                // Code 103 carries a picked image URI, which is resolved to a file path, saved as
                // a row and shown; null data means nothing was chosen.
                if (data != null) {
                    Uri uri = data.getData();
                    App.log("图库照片:  " + uri.getEncodedPath());
                    try {
                        RecordList recordList = new RecordList();
                        recordList.setImages(ImagesUtils.getImagePathFromGallery(uri, this));
                        x.getDb(daoConfig).save(recordList);
                        changeRL();
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                } else {
                    App.log("图库照片: 未选择照片 ");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only a non-empty location triggers the confirmation; content and phone are not checked.
        if (!TextUtils.isEmpty(((EditText) findViewById(R.id.repLocation)).getText().toString())) {
            new AlertDialog.Builder(this).setTitle("报事").setMessage("报事未提交,是否取消报事?")
                    .setNegativeButton("取消报事", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button, labelled to cancel the report, closes the
                            // screen; the positive button only dismisses the dialog.
                            finish();
                        }
                    })
                    .setPositiveButton("继续报事", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 内容图片
     */
    static class ArticlePicAdapter extends BaseAdapter {

        /**
         * A weak reference does not keep the activity from being collected. getView needs the
         * activity to be an UploadReportActivity because it becomes the delete listener.
         */
        private WeakReference<Activity> context;
        private List<RecordList> datas = new ArrayList<>();
        private int width;

        public ArticlePicAdapter(Activity context, int w) {
            this.context = new WeakReference<Activity>(context);
            width = w;
            App.log("ArticlePicAdapter " + datas.size());
        }

        public List getDatas() {
            return datas;
        }

        /**
         * Replaces the whole list instead of appending, which is why changeRL passes the full
         * rebuilt list.
         */
        public void addDatas(List<RecordList> records) {
            datas.clear();
            datas.addAll(records);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call and convertView is ignored, so each cell's
            // tags always match its current record.
            View v = View.inflate(context.get(), R.layout.layout_single_image_item_0, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageContent);
            ImageOptions opts = new ImageOptions.Builder().setSize(200, 200).build();
            x.image().bind(imageView, datas.get(position).getImages(), opts);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            // Each thumbnail is 80% of a third of the screen width; with width 1080, the integer
            // division 1080 / 3 gives 360, and 360 * 0.8 gives 288 pixels.
            layoutParams.width = (int) (width / 3 * 0.8f);
            layoutParams.height = (int) (width / 3 * 0.8f);
            layoutParams.topMargin = 10;
            imageView.setLayoutParams(layoutParams);
            // Position 0 is the add-button placeholder, so its delete button is hidden.
            if (position == 0) {
                v.findViewById(R.id.btnDelImage).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.btnDelImage).setTag(datas.get(position).getId());
                v.findViewById(R.id.btnDelImage).setOnClickListener((UploadReportActivity) context.get());
            }
            // The image path stored on the cell view is what uploadPic reads back through
            // getChildAt(index).getTag().
            v.setTag(datas.get(position).getImages());
            return v;
        }
    }

}
