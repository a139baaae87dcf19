package it.melmerel.stickmangolostcolors.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {
    /**
     *
     * @param context is needed to access the resource content
     * @param uri the uri to resolve
     * @return the path to the resource referred to in the input uri, or null if there is a problem
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String filePath = null;
        // Only "content" and "file" schemes are resolved; any other scheme returns null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] proj = {MediaStore.Images.Media.DATA};
            // The cursor is closed whether the path is read or not.
            try (Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null)) {
                // Any failure here, including a null cursor or missing column, ends in the catch
                // and yields null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if(cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
            } catch(Exception e) {
                // the path could not be resolved, null is returned
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // For file URIs the path is taken directly from the URI.
            filePath = uri.getPath();
        }
        return filePath;
    }
}
