/*
 * Host: base of the phone's read-only content providers that the stand-ins play.
 */
package com.alrono.wisoapp.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

abstract class ReadOnlyProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes throw here, where Android's contacts and media providers accept inserts, updates and
     * deletes.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
