/*
 * Lets the user write a post with up to four pictures. The chosen picture paths are kept as
 * RecordList rows in the xUtils database, so they are still there after leaving for the camera or
 * gallery. onResume and each picture change call changeRL, which reloads the rows into the adapter
 * behind an add tile at index 0. On submit, each picture in the grid is compressed and uploaded in
 * turn, each success starting the next, and the returned server paths are collected in pathsNet.
 * When the chain ends, uploadSucceed sends the text and those paths. Leaving by back or by a
 * successful post clears the stored rows.
 */
package ax.cust.android.chat.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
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
import ax.cust.android.activity.MainActivity;
import ax.cust.android.chat.domain.RecordList;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.impl.ChatService;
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
 * 创建新的文章
 */
public class CreateNewArticleActivity extends BaseActivity implements View.OnClickListener {


    private AlertDialog alertDialog;
    private Uri imageUri;
    /**
     * Points at the database "ax_android"; every read and write of picture rows goes through
     * x.getDb with this config.
     */
    private DbManager.DaoConfig daoConfig; //数据库配置

    private MGridView createArticlePicsLayout;

    /**
     * Paths of pictures that changeRL found on disk; changeRL appends to it on each run, and the
     * two-argument uploadPic reads and removes entries.
     */
    private List<String> paths = new ArrayList<>();
    /**
     * Server paths returned by uploads, in upload order; cleared at the start of each submit and
     * passed to createNewArticle.
     */
    private List<String> pathsNet = new ArrayList<>();
    /**
     * Last list given to the adapter by changeRL, add tile first; uploadSucceed passes it to
     * createNewArticle.
     */
    private List<RecordList> rs = new ArrayList<>();
    /**
     * Holds the tiles; its getView tags each tile view with its picture path, which the upload
     * chain reads back.
     */
    private ArticlePicAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_article);

        createArticlePicsLayout = (MGridView) findViewById(R.id.createArticlePicsLayout);
        mAdapter = new ArticlePicAdapter(CreateNewArticleActivity.this, getWindowManager().getDefaultDisplay().getWidth());

        // The config must be set here, before onResume, because changeRL runs there and reads with
        // it.
        daoConfig = new DbManager.DaoConfig();
        daoConfig.setDbName("ax_android");

        // A local list, separate from the rs field; changeRL later replaces the field with its own
        // list.
        List<RecordList> rs = new ArrayList<>();
        Intent intent = getIntent();

        createArticlePicsLayout.setAdapter(mAdapter);

        // A picture passed in by the caller is saved as a row so that changeRL, which rebuilds
        // from the database in onResume, keeps showing it; the add tile saved with it has an
        // assets path, so changeRL deletes that row and inserts a fresh tile.
        if (intent.hasExtra("imagePath")) {
            String imagePath = intent.getStringExtra("imagePath");

            RecordList addTile = new RecordList();
            addTile.setImages("assets://icon_add_pics.png");
            RecordList recordList = new RecordList();
            recordList.setImages(imagePath);
            rs.add(addTile);
            rs.add(recordList);
            try {
                x.getDb(daoConfig).save(rs);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // Shows the list at once; onResume then replaces it with what the database holds.
            mAdapter.addDatas(rs);
        } else {

            RecordList recordList = new RecordList();
            recordList.setImages("assets://icon_add_pics.png");
            rs.add(recordList);
            try {
                x.getDb(daoConfig).save(rs);
            } catch (DbException e) {
                e.printStackTrace();
            }
            mAdapter.addDatas(rs);
        }
        createArticlePicsLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, final long id) {
                // Only the add tile at position 0 reacts to taps; picture tiles are removed
                // through their own delete button.
                switch (position) {
                    case 0:
                        // The grid holds the add tile plus pictures, so fewer than 5 child views
                        // means fewer than 4 pictures; with the tile and 4 pictures the count is 5
                        // and the limit message is shown instead.
                        if (createArticlePicsLayout.getChildCount() < 5) {
                            new AlertDialog.Builder(CreateNewArticleActivity.this)
                                    .setTitle("")
                                    .setItems(new String[]{"相机", "照片"}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // The indexes follow the item array above: 0 is the
                                            // camera, 1 the gallery.
                                            switch (which) {
                                                case 0:
                                                    ImagesUtils.camera(CreateNewArticleActivity.this, new ImagesUtils.OnImagePathCreatedListener() {
                                                        @Override
                                                        public void onPathCreated(Uri path) {
                                                            // The row is saved before the camera has written the
                                                            // file; if the shot is cancelled, changeRL finds no
                                                            // picture at that path and deletes the row.
                                                            SharedPreferences sp = getSharedPreferences(
                                                                    "p", MODE_PRIVATE);
                                                            SharedPreferences.Editor edit = sp
                                                                    .edit();
                                                            edit.putString(
                                                                    "now", path.getEncodedPath());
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

                                                    ImagesUtils.gallery(CreateNewArticleActivity.this);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }).show();
                        } else {
                            AlertUtils.showDialog("最多只能拍4张图片", CreateNewArticleActivity.this);
                        }

                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * changeRL runs each time the screen comes back, so after the camera, the gallery or a delete
     * the grid is rebuilt from the database.
     */
    @Override
    protected void onResume() {
        super.onResume();
        changeRL();
    }

    /**
     * Rebuilds the grid from the database: rows with an assets path (add tiles saved earlier) and
     * rows whose file no longer exists or is empty are deleted, the rest are shown after a fresh add
     * tile at index 0.
     */
    private void changeRL() {
        List<RecordList> showImageArray = new ArrayList<>();
        try {
            showImageArray = x.getDb(daoConfig).findAll(RecordList.class);
            App.log("数据库图片列表   " + showImageArray.toString());
            List<RecordList> rs = new ArrayList<>();
            if (showImageArray != null) {

                // Example: rows [add tile, /a.jpg present, /b.jpg missing] delete the tile and
                // /b.jpg, and the grid shows [fresh tile, /a.jpg].
                for (int i = 0; i < showImageArray.size(); i++) {
                    try {
                        String path = showImageArray.get(i).getImages();
                        File f = new File(path);
                        // Any stored add tile is dropped, so only one tile, the fresh one added
                        // below, is shown.
                        if (path.contains("assets")) {
                            x.getDb(daoConfig).delete(showImageArray.get(i));
                            App.log(path + "  添加按钮 删除");
                        } else if (f.length() == 0) {
                            x.getDb(daoConfig).delete(showImageArray.get(i));
                            App.log(path + " 图片不存在  删除" + f.getName());
                        } else {
                            App.log(path + " 存在 ");
                            rs.add(showImageArray.get(i));
                            paths.add(showImageArray.get(i).getImages());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                RecordList mRecordList = new RecordList();
                mRecordList.setImages("assets://icon_add_pics.png");
                // Inserting the tile at 0 puts picture i at grid position i, which the upload
                // chain and the position-0 click check rely on.
                rs.add(0, mRecordList);
                this.rs = rs;
                mAdapter.addDatas(rs);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the file uncompressed as the multipart field "filePath" with pathName "blog"; on a
     * reply with code 0 it takes data.path, removes the local path at index, adds the server path
     * and goes on with the next index in paths or finishes with uploadSucceed.
     */
    private void uploadPic(String path, final int index) {
        RequestParams params = new RequestParams(BaseRequest.URL_UPLOAD);
        params.addParameter("pathName", "blog");

        try {
            File file = new File(path);
            // If building the file part throws, nothing is sent and the chain stops here.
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
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String netPath = jsonObject.getJSONObject("data").getString("path");
                        paths.remove(index);
                        pathsNet.add(netPath);
                        int p = index + 1;
                        if (p < paths.size()) {
                            uploadPic(paths.get(p), p);
                        } else {
                            uploadSucceed();
                        }
                    } else {
                        Toast.makeText(CreateNewArticleActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                App.log("上传  onError: " + ex.getMessage());
                ex.printStackTrace();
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

    /**
     * Created in submitNewArticle before any upload starts; the upload and post callbacks dismiss
     * it when the chain fails or the post completes.
     */
    ProgressDialog progressDialog;

    /**
     * Compresses the picture at path and uploads the compressed file; on success the next upload
     * takes its path from the tag of the next grid child, so the grid's views set the upload
     * order.
     */
    private void uploadPic(String path, final int index, boolean isCompress) {

        ImagesUtils.compressBitmap(path, new ImagesUtils.OnCompressListener() {
            @Override
            public void succeed(String compressedPath) {
                Log.v("secceedPATH", compressedPath);
                RequestParams params = new RequestParams(BaseRequest.URL_UPLOAD);
                params.addParameter("pathName", "blog");

                try {
                    File file = new File(compressedPath);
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
                            int code = jsonObject.getInt("code");
                            // A code of 0 means the upload worked, and the stored server path is
                            // read from data.path.
                            if (code == 0) {
                                String netPath = jsonObject.getJSONObject("data").getString("path");
                                pathsNet.add(netPath);
                                // Example: with the tile and 2 pictures childCount is 3; index 1
                                // gives p = 2 and another upload, index 2 gives p = 3, which ends
                                // the chain with uploadSucceed.
                                int p = index + 1;
                                if (p < createArticlePicsLayout.getChildCount()) {
                                    uploadPic(createArticlePicsLayout.getChildAt(p).getTag().toString(), p, false);
                                } else {
                                    uploadSucceed();
                                }
                            } else {
                                // Any failure dismisses the dialog and stops the chain; pathsNet
                                // keeps what was collected until the next submit clears it.
                                Toast.makeText(CreateNewArticleActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(CreateNewArticleActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }


                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        App.log("上传  onError: " + ex.getMessage());
                        ex.printStackTrace();
                        Toast.makeText(CreateNewArticleActivity.this, "上传失败,重试", Toast.LENGTH_SHORT).show();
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
                        // current is the bytes sent of total, e.g. 500 of 2000 shows 25%; the total
                        // > 0 check avoids dividing by zero while the total is unknown. Index is
                        // the grid position, which equals the picture number because of the tile
                        // at 0.
                        progressDialog.setMessage("正在上传第 " + index + "张图片...  " + (int) (total > 0 ? current * 100L / total : 0) + "%");
                    }
                });
            }
        });

    }

    /**
     * Sends the text, the collected server paths and the rs list through ChatService; it runs
     * after the last upload, or directly when there is no picture.
     */
    public void uploadSucceed() {
        new ChatService().createNewArticle(CreateNewArticleActivity.this, ((EditText) findViewById(R.id.edit_new_article)).getText().toString(), pathsNet, new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object response) {

                progressDialog.dismiss();
                Intent intent = new Intent(CreateNewArticleActivity.this, MainActivity.class);
                intent.putExtra("index", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

                // The table is dropped on a background thread after finish, so the next compose
                // screen starts with no stored pictures.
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
            public void onFaild(Object response) {
                progressDialog.dismiss();
                AlertUtils.showDialog(response.toString(), CreateNewArticleActivity.this);
            }


            @Override
            public void onProgress(long total, long current) {

            }
        }, rs);
        }

    /**
     * Called with the tapped view; it needs at least 15 characters, then shows a progress dialog
     * that cannot be cancelled and starts the upload chain at grid position 1, the first picture.
     */
    public void submitNewArticle(View view) {
        if (!((EditText) findViewById(R.id.edit_new_article)).getText().toString().isEmpty() && ((EditText) findViewById(R.id.edit_new_article)).getText().toString().length() >= 15) {
            progressDialog = ProgressDialog.show(this, "", "正在发帖中,请稍等....", false, false);
            progressDialog.setCanceledOnTouchOutside(false);
            int childCount = createArticlePicsLayout.getChildCount();
            App.log("childCount   " + childCount);
            // A new try uploads every picture again, so the paths of an earlier try are dropped.
            pathsNet.clear();
            // More than one child means at least one picture besides the add tile; otherwise the
            // post goes out with no pictures.
            if (childCount > 1) {
                uploadPic((createArticlePicsLayout.getChildAt(1).getTag() + ""), 1, false);

            } else {
                uploadSucceed();
            }
        } else {
            Toast.makeText(this, "最少15字!", Toast.LENGTH_SHORT).show();
    }
    }

    /**
     * Delete buttons carry the row id set by getView; after that row is deleted, onResume rebuilds
     * the grid through changeRL.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDelImage:
                int imId = (int) view.getTag();
                try {
                    x.getDb(daoConfig).delete(RecordList.class, WhereBuilder.b("id", "=", imId));
                    onResume();
                } catch (DbException e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 100 only needs a rebuild from the database.
            case 100:
                changeRL();
                break;
            case 103:
                // With no data returned, no picture was chosen and nothing is saved.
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
    public void onLowMemory() {
        super.onLowMemory();
        App.log("onLowMemory");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Deletes every picture row on the way out, so these pictures do not show on the next compose
     * screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            x.getDb(daoConfig).delete(RecordList.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one tile view per RecordList; getItem and getItemId return fixed values, so callers
     * work with positions and view tags instead.
     */
    static class ArticlePicAdapter extends BaseAdapter {
        private List<RecordList> datas = new ArrayList<>();
        /**
         * The activity is held weakly; getView uses it to inflate views and as the click listener
         * for delete buttons.
         */
        private WeakReference<Activity> context;
        private int width;

        public ArticlePicAdapter(Activity act, int width) {
            context = new WeakReference<Activity>(act);
            this.width = width;
            App.log("ArticlePicAdapter " + datas.size());
        }

        public List getDatas() {
            return datas;
        }

        /**
         * Replaces the whole list, so repeated calls from changeRL do not pile up tiles.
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
            View view = View.inflate(context.get(), R.layout.layout_single_image_item_0, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageContent);

            ImageOptions options = new ImageOptions.Builder().setSize(200, 200).setUseMemCache(true).build();

            x.image().bind(imageView, datas.get(position).getImages(), options);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            // Each tile is 80% of a third of the screen width, with the division done in integers
            // first, e.g. width 1000 gives 333 * 0.8 = 266 px.
            layoutParams.width = (int) ((width / 3)*0.8f);
            layoutParams.height = (int) ((width / 3)*0.8f);
            layoutParams.topMargin = 10;
            imageView.setLayoutParams(layoutParams);

            // The add tile at 0 gets no delete button; every other tile tags its button with the
            // row id that onClick reads back.
            if (position == 0) {
                view.findViewById(R.id.btnDelImage).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.btnDelImage).setTag(datas.get(position).getId());
                view.findViewById(R.id.btnDelImage).setOnClickListener((CreateNewArticleActivity) context.get());
            }
            // The tag holds the picture path; submitNewArticle and the upload chain read it back
            // through getChildAt.
            view.setTag(datas.get(position).getImages());
            return view;
        }
    }
}
