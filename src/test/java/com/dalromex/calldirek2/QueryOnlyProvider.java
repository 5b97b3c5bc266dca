/*
 * An abstract ContentProvider whose create always succeeds, while type lookup, insert, delete and
 * update do nothing and return null or 0; subclasses supply only the query.
 */
package com.dalromex.calldirek2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * The base of the host's content providers in the tests, which only answer queries.
 */
public abstract class QueryOnlyProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as loaded.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
