/*
 * Saves bitmaps to files and turns a file or content Uri into a file system path, giving null on
 * failure. The short saveBitmap picks the app's external pictures folder, or internal file storage
 * as a fallback, and passes the work to the full overload. That overload creates the folder and
 * picks PNG or JPEG from the file extension.
 */
package com.ixnodor.unicorn.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具类：保存图片、由 Uri 取文件路径；失败返回 null
 */
public class FileUtils {

    /**
     * 保存到应用的图片目录
     */
    public static String saveBitmap(Context context, String fileName, Bitmap bitmap) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir can return null when external storage is unavailable, hence the
        // fallback to getFilesDir.
        return saveBitmap(context, (dir != null ? dir : context.getFilesDir()).getPath(), fileName, bitmap);
    }

    /**
     * 保存到 dir 下的 name 文件；name 以 .png 结尾存 PNG，否则存 JPEG
     */
    public static String saveBitmap(Context context, String dir, String name, Bitmap bitmap) {
        File folder = new File(dir);
        // A null bitmap, or a folder that neither exists nor can be created, ends the save before
        // any file is opened.
        if (bitmap == null || (!folder.isDirectory() && !folder.mkdirs())) {
            return null;
        }
        File file = new File(folder, name);
        Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 affects only JPEG; PNG is lossless and ignores it.
            bitmap.compress(format, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path. Other Uris are resolved by asking the content
        // resolver for the media DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // The cursor is closed automatically. A failed query, or one with no rows, falls through
        // to null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
