/*
 * Exposes files under the external storage root as read-only file descriptors. Every other
 * ContentProvider operation throws UnsupportedOperationException, so openFile is the only way in.
 */
package com.cylara.mobiaudit.survey;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

public class LocalFileContentProvider extends ContentProvider {

	private static final String TAG = LocalFileContentProvider.class.getName();

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public boolean onCreate() {
		// There is nothing to set up, and returning true reports that the provider loaded.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor parcel = null;

		try {
			Log.e(TAG, "##Content requested: " + uri.getPath());
			File root = Environment.getExternalStorageDirectory();
			// The URI path is appended to the storage root, so a path /a/b.jpg maps to the file
			// a/b.jpg under that root; a path such as /../x resolves above the root, fails the
			// check and yields null.
			File file = new File(root + uri.getPath());
			// serve only files below the external storage directory
			if (file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (Exception e) {
			e.printStackTrace();
			parcel = null;
		}

		return parcel;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

}
