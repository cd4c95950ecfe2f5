package ax.cust.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import ax.cust.android.App;
import ax.cust.android.R;

import java.io.File;
import java.io.FileOutputStream;

import org.xutils.image.ImageOptions;

/**
 * Camera, gallery and compression for the picture uploads. Camera results come back with request
 * code 100, gallery results with 103.
 */
public class ImagesUtils {
    private static final int MAX_SIDE = 1280;
    private static ImageOptions imageOptions;

    public static ImageOptions getImageOptions() {
        if (imageOptions == null) {
            imageOptions = new ImageOptions.Builder()
                    .setLoadingDrawableId(R.drawable.loading_animation)
                    .setFailureDrawableId(R.drawable.icon_loading_falied)
                    .setUseMemCache(true)
                    .build();
        }
        return imageOptions;
    }

    /**
     * Hands the new file's file:// Uri to the listener first, then opens the camera to write the
     * photo there.
     */
    public static void camera(Activity activity, OnImagePathCreatedListener listener) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/ax/pic");
        dir.mkdirs();
        Uri uri = Uri.fromFile(new File(dir, System.currentTimeMillis() + ".jpg"));
        listener.onPathCreated(uri);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, 100);
    }

    public static void gallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, 103);
    }

    /**
     * The file path of a picked picture; the Uri's own path when the media store does not know it.
     */
    public static String getImagePathFromGallery(Uri uri, Context context) {
        String path = null;
        if (!"file".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return path == null ? uri.getPath() : path;
    }

    /**
     * Writes a JPEG copy no longer than MAX_SIDE pixels on either side to a temporary file and
     * hands its path to the listener. If the picture cannot be read or written, the listener gets
     * the source path.
     */
    public static void compressBitmap(String srcPath, OnCompressListener listener) {
        String result = srcPath;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
            if (bitmap != null) {
                File file = File.createTempFile("ax", ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } finally {
                    out.close();
                    bitmap.recycle();
                }
                result = file.getAbsolutePath();
            }
        } catch (Exception e) {
            App.log("压缩图片失败: " + e.getMessage());
        }
        listener.succeed(result);
    }

    public interface OnImagePathCreatedListener {
        void onPathCreated(Uri uri);
    }

    public interface OnCompressListener {
        void succeed(String path);
    }
}
