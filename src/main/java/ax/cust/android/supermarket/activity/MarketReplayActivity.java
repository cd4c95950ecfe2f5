/*
 * Lets the user write a post with up to four pictures and publish it. Picture paths live as
 * RecordList rows in the xUtils SQLite database "ax_android". The camera, gallery and delete
 * actions write to that table, and changeRL rebuilds the grid from it on every resume, with the
 * add-picture entry first. submitNewArticle checks the text and then uploads the pictures one at a
 * time, in grid order, collecting the server paths in pathsNet. After the last upload,
 * uploadSucceed sends the text and those paths through MarketService. onDestroy clears the table,
 * and a successful post drops it.
 */
package ax.cust.android.supermarket.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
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
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.chat.domain.RecordList;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.impl.MarketService;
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

public class MarketReplayActivity extends BaseActivity implements View.OnClickListener {
    private MGridView createArticlePicsLayout;
    private ArticlePicAdapter mAdapter;
    /**
     * Every database call in this class builds its DbManager from this one config, so onCreate,
     * changeRL, onClick, onActivityResult and onDestroy all share a single RecordList table.
     */
    private DbManager.DaoConfig daoConfig;
    private AlertDialog alertDialog;
    /**
     * Created only in submitNewArticle, yet dismissed and updated by the upload and submit
     * callbacks, so those callbacks rely on submitNewArticle having run first.
     */
    private ProgressDialog progressDialog;
    private Uri imageUri;
    /**
     * Filled by changeRL with the local path of each stored picture whose file has data, appended
     * on every call.
     */
    private List<String> paths = new ArrayList<>();
    /**
     * Server paths returned by successful uploads, in upload order; uploadSucceed passes this list
     * to submitProduct.
     */
    private List<String> pathsNet = new ArrayList<>();
    /**
     * The list changeRL last handed to the adapter, with the add-button entry at index 0.
     */
    private List<RecordList> rs = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_article);
        ((TextView) findViewById(R.id.titleText)).setText("发布新宝贝");
        createArticlePicsLayout = (MGridView) findViewById(R.id.createArticlePicsLayout);
        // The screen width is kept so getView can size each thumbnail to a third of it.
        mAdapter = new ArticlePicAdapter(this, getWindowManager().getDefaultDisplay().getWidth());
        daoConfig = new DbManager.DaoConfig().setDbName("ax_android");
        List<RecordList> recordList = new ArrayList<>();
        Intent intent = getIntent();
        createArticlePicsLayout.setAdapter(mAdapter);
        // When started with an imagePath extra, the add-button row and that picture are saved
        // together; otherwise only the button row is saved. Either way the button row is only
        // temporary, since changeRL deletes every row whose path contains "assets" and puts the
        // button back in memory only.
        if (intent.hasExtra("imagePath")) {
            String imagePath = intent.getStringExtra("imagePath");
            RecordList recordListBTN = new RecordList();
            recordListBTN.setImages("assets://icon_add_pics.png");
            RecordList r = new RecordList();
            r.setImages(imagePath);
            recordList.add(recordListBTN);
            recordList.add(r);
            try {
                x.getDb(daoConfig).save(recordList);
            } catch (DbException e) {
                e.printStackTrace();
            }

            // The grid shows these rows at once; onResume then replaces them with what changeRL
            // reads back from the table.
            mAdapter.addDatas(recordList);


        } else {
            RecordList r = new RecordList();
            r.setImages("assets://icon_add_pics.png");
            recordList.add(r);
            try {
                x.getDb(daoConfig).save(recordList);
            } catch (DbException e) {
                e.printStackTrace();
            }

            mAdapter.addDatas(recordList);

        }

        createArticlePicsLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only position 0, the add-button entry, reacts to a click; tapping a picture does
                // nothing.
                switch (position) {
                    case 0:
                        // The child count includes the add button, so picking is allowed while at
                        // most three pictures are shown. With button plus four pictures the count
                        // is 5 and the limit message appears instead.
                        if (createArticlePicsLayout.getChildCount()<5) {
                            new AlertDialog.Builder(MarketReplayActivity.this).setTitle("").setItems(new String[]{"相机", "照片"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            ImagesUtils.camera(MarketReplayActivity.this, new ImagesUtils.OnImagePathCreatedListener() {
                                                @Override
                                                public void onPathCreated(Uri uri) {
                                                    // The camera path is stored under "now" in prefs "p"
                                                    // and saved as a row as soon as it is created. If the
                                                    // file at that path is missing or empty when changeRL
                                                    // runs, the row is deleted, so an untaken shot leaves
                                                    // nothing behind.
                                                    SharedPreferences sp = getSharedPreferences("p", MODE_PRIVATE);
                                                    SharedPreferences.Editor edit = sp.edit();
                                                    edit.putString("now", uri.getEncodedPath());
                                                    edit.commit();
                                                    try {
                                                        RecordList r = new RecordList();
                                                        r.setImages(uri.getEncodedPath());
                                                        // A row is saved for the path before any photo
                                                        // exists, so the grid would list it as soon as
                                                        // changeRL runs if the file had data.
                                                        x.getDb(daoConfig).save(r);
                                                    } catch (DbException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });
                                            break;
                                        case 1:
                                            ImagesUtils.gallery(MarketReplayActivity.this);
                                            break;
                                    }
                                }
                            }).show();
                        } else {
                            AlertUtils.showDialog("最多只能拍4张图片",MarketReplayActivity.this);
                        }
                        break;
                }
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes pictures added through the camera or gallery screens
        // appear when control comes back here.
        changeRL();
    }

    //每次resume检查所拍照片、 从本地获取照片及到图库中选择照片
    private void changeRL() {
        try {
            // findAll can yield null for an empty table; in that case the grid is left as it was.
            List<RecordList> all = x.getDb(daoConfig).findAll(RecordList.class);
            List<RecordList> list = new ArrayList<>();
            if (all != null) {
                // After a removal, i-- keeps the index on the element that slid into place. With
                // all = [button, a], removing the button at i = 0 sets i to -1, the loop raises it
                // to 0, and a is still checked.
                for (int i = 0; i < all.size(); i++) {
                    try {
                        String path = all.get(i).getImages();
                        File f = new File(path);
                        // Any path containing "assets" is treated as the add-button entry and
                        // removed from storage, so the table only ever keeps picture rows between
                        // loads.
                        if (path.contains("assets")) {
                            x.getDb(daoConfig).delete(all.get(i));
                            all.remove(i--);
                            App.log(path + "  添加按钮 删除");
                        } else {
                            // File.length() returns 0 both for a file that does not exist and for
                            // an empty one, so a single test covers both cases.
                            if (f.length() == 0) {
                                x.getDb(daoConfig).delete(all.get(i));
                                all.remove(i--);
                                App.log(path + " 图片不存在  删除" + f.getName());
                            } else {
                                App.log(path + " 存在 ");
                                list.add(all.get(i));
                                paths.add(all.get(i).getImages());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                RecordList r = new RecordList();
                r.setImages("assets://icon_add_pics.png");
                // The button must be at index 0, because the click listener and getView both treat
                // position 0 as the add entry.
                list.add(0, r);
                rs = list;
                mAdapter.addDatas(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
    //上传图片
    private void uploadPic(String pathname, final int index) {
        RequestParams params = new RequestParams(BaseRequest.URL_UPLOAD);
        params.addParameter("pathName", "flea");
        try {
            File file = new File(pathname);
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
                    if (jsonObject.getInt("code") == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String path = data.getString("path");
                        paths.remove(index);
                        pathsNet.add(path);

                        int nextIndex = index + 1;
                        if (nextIndex < paths.size()) {
                            uploadPic(paths.get(nextIndex), nextIndex);
                        } else {
                            uploadSucceed();
                        }
                    } else {
                        Toast.makeText(MarketReplayActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                App.log("上传  onError: " + ex.getMessage());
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
                App.log("开始上传文件");

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                App.log("上传文件   onLoading  " + total + " current " + current + "  isD " + isDownloading);
            }
        });
    }
    //上传图片
    private void uploadPic(final String pathName, final int index, boolean flag) {
        //压缩图片提交
        ImagesUtils.compressBitmap(pathName, new ImagesUtils.OnCompressListener() {
            @Override
            public void succeed(String path) {

                //提交
                RequestParams params = new RequestParams(BaseRequest.URL_UPLOAD);
                // The request is a multipart POST to URL_UPLOAD, with the folder parameter
                // pathName set to flea and the file under the field filePath.
                params.addParameter("pathName", "flea");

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
                            // A response with code 0 counts as success, and data.path is the
                            // server-side location that is appended to pathsNet.
                            if (jsonObject.getInt("code") == 0) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String path = data.getString("path");
                                pathsNet.add(path);
                                int nextIndex = index + 1;
                                // Uploads are chained, each success starting the next, so files go
                                // one at a time in grid order. Each path is read from the tag
                                // getView put on the grid child. For a grid with the button plus
                                // two pictures, children 1 and 2 are uploaded; nextIndex 3 is not
                                // below 3, so uploadSucceed runs.
                                if (nextIndex < createArticlePicsLayout.getChildCount()) {
                                    String pathName = createArticlePicsLayout.getChildAt(nextIndex).getTag().toString();
                                    uploadPic(pathName, nextIndex, false);
                                } else {
                                    uploadSucceed();
                                }
                            } else {
                                // A non-zero code stops the chain. Server paths already collected
                                // stay in pathsNet until submitNewArticle clears them on the next
                                // try.
                                progressDialog.dismiss();
                                Toast.makeText(MarketReplayActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(MarketReplayActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        App.log("上传  onError: " + ex.getMessage());
                        ex.printStackTrace();
                        // A network error only closes the dialog. No later picture is tried and
                        // nothing is submitted.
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
                        App.log("开始上传文件");

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        App.log("上传文件   onLoading  " + total + " current " + current + "  isD " + isDownloading);
                        // The index starts at 1 for the first picture, so the number shown counts
                        // pictures from one. The percentage is current*100/total, for example
                        // 50000 of 200000 bytes gives 25.
                        progressDialog.setMessage("正在上传第 " + index + "张图片...  " + (int) (current * 100 / total) + "%");
                    }
                });
            }
        });
    }
    //上传图片完成 创建新宝贝
    public void uploadSucceed() {
        // The text is read from the field again at this point, and pathsNet is empty when there
        // were no pictures.
        new MarketService().submitProduct(this, ((EditText) findViewById(R.id.edit_new_article)).getText().toString(), pathsNet, new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object result) {
                progressDialog.dismiss();
                Toast.makeText(MarketReplayActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MarketReplayActivity.this, SuperMarketActivity.class);
                // SuperMarketActivity is opened with the int extra id = 3, and this screen
                // finishes.
                intent.putExtra("id", 3);
                startActivity(intent);
                finish();

                // The table is dropped on a separate thread after finish, which keeps the database
                // work off the main thread.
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
                progressDialog.dismiss();
                // On failure the dialog closes and the error's toString is shown, leaving the
                // screen open for another try.
                AlertUtils.showDialog(error.toString(), MarketReplayActivity.this);
            }

            @Override
            public void onProgress(long total, long current) {
                progressDialog.setMessage("正在发布中....");
            }

        });
    }



    //提交帖子
    public void submitNewArticle(View view) {

        // The text must have at least 15 characters; the length test alone already excludes an
        // empty field.
        if (!(((EditText) findViewById(R.id.edit_new_article)).getText().toString().isEmpty())&&(((EditText) findViewById(R.id.edit_new_article)).getText().toString().length()>=15)) {
            // The dialog is created not indeterminate and not cancelable, so it stays up until a
            // callback dismisses it.
            progressDialog = ProgressDialog.show(MarketReplayActivity.this, "", "正在发布您的宝贝,请稍等....", false, false);
            progressDialog.setCanceledOnTouchOutside(false);
            int childCount = createArticlePicsLayout.getChildCount();
            App.log("childCount   " + childCount);
            // A new try uploads every picture again, so the paths of an earlier try are dropped.
            pathsNet.clear();
            // A child count of 1 means only the add button is shown, so the post is submitted
            // without pictures.
            if (childCount > 1) {
                uploadPic(String.valueOf(createArticlePicsLayout.getChildAt(1).getTag()), 1, false);
            } else {
                uploadSucceed();
            }
        } else {
            Toast.makeText(this, "最少15字!", Toast.LENGTH_SHORT).show();
        }
    }

    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelImage: {
                // The tag is the RecordList id that getView set on this delete button. After the
                // row is deleted by id, onResume runs changeRL to rebuild the grid.
                int id = (int) v.getTag();
                try {
                    x.getDb(daoConfig).delete(RecordList.class, WhereBuilder.b("id", "=", id));
                    onResume();
                } catch (DbException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    //从相机或图库中 获取照片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        switch (requestCode) {
            // Request code 100 only reloads the grid from the table; a row for this case has to be
            // saved beforehand.
            case 100:
                changeRL();
                break;
            case 103:
                // data is null when the picker returns no selection, and then nothing is saved.
                if (data != null) {
                    uri = data.getData();
                    App.log("图库照片:  " + uri.getEncodedPath());
                    try {
                        RecordList r = new RecordList();
                        // The content Uri is turned into a file path so that changeRL's File
                        // length check can read it.
                        r.setImages(ImagesUtils.getImagePathFromGallery(uri, this));
                        x.getDb(daoConfig).save(r);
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

    //内存不足 提示
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        App.log("onLowMemory");
    }

    //清空相片表
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Deleting all rows means the next visit starts from the rows onCreate saves, not from
            // this visit's pictures.
            x.getDb(daoConfig).delete(RecordList.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows one thumbnail per RecordList, with a delete button on every entry but the first.
     */
    static class ArticlePicAdapter extends BaseAdapter {

        /**
         * Holding the activity weakly keeps this static adapter from keeping a finished activity
         * alive.
         */
        private WeakReference<Activity> context;
        private List<RecordList> datas = new ArrayList<>();
        private int width;

        public ArticlePicAdapter(Activity context, int width) {
            this.context = new WeakReference<>(context);
            this.width = width;
            App.log("ArticlePicAdapter " + datas.size());
        }

        public List getDatas() {
            return datas;
        }

        /**
         * Replaces the whole list rather than appending, so each changeRL call fully defines what
         * the grid shows.
         */
        public void addDatas(List<RecordList> records) {
            datas.clear();
            datas.addAll(records);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        /**
         * getItem and getItemId return placeholders; the grid's click handling uses only the
         * position.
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
            // convertView is ignored, and a new item view is inflated on every call.
            View v = View.inflate(context.get(), R.layout.layout_single_image_item_0, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageContent);

            // Images are loaded at 200 by 200 through the xUtils image loader.
            ImageOptions imageOptions = new ImageOptions.Builder().setSize(200, 200).build();

            x.image().bind(imageView, datas.get(position).getImages(), imageOptions);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();

            // The thumbnail side is 80% of a third of the screen width, with integer division
            // first. For width 1000: 1000/3 = 333, and 333*0.8 gives 266.
            lp.width = (int) ((width / 3) * 0.8f);
            lp.height = (int) ((width / 3) * 0.8f);
            lp.topMargin = 10;
            imageView.setLayoutParams(lp);

            // The add-button entry hides its delete button. Every other entry tags its delete
            // button with the row id and routes clicks to the activity's onClick.
            if (position == 0) {
                v.findViewById(R.id.btnDelImage).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.btnDelImage).setTag(datas.get(position).getId());
                v.findViewById(R.id.btnDelImage).setOnClickListener((MarketReplayActivity) context.get());
            }
            // The item view's tag holds the image path, which the upload chain reads back through
            // getChildAt.
            v.setTag(datas.get(position).getImages());
            return v;
        }
    }
}
