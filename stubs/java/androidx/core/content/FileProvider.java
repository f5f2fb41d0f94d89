/*
 * Stand-in for androidx.core.content.FileProvider, which the package registry here does not
 * serve. It maps a file of the app's own storage to content://<authority>/files/<path> and opens
 * it for the app that holds the URI grant (the camera writes the photo through it).
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context ctx, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath("files").appendEncodedPath(file.getAbsolutePath().substring(1)).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File("/" + uri.getEncodedPath().substring("/files/".length()));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
