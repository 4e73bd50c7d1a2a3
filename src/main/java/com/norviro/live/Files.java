/*
 * Serves files from the app's cache directory as read-only descriptors, choosing the file by the
 * last segment of the content URI and always reporting the APK MIME type. The tests read
 * update.apk through it, and the installer intent points at it.
 */
package com.norviro.live;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/* يعطي مثبّت الأندرويد ملف التحديث من القاش: content://com.norviro.live.files/update.apk */
public class Files extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }
  /**
   * No table data is exposed: query gives null and the write methods change nothing.
   */
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
