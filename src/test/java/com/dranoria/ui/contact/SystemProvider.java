/*
 * Serves contacts, contact data and images from three tables of an in-memory SQLite database, so
 * nothing outlives the provider. The first path segment of a URI picks the table, and query
 * narrows rows by a trailing numeric id or by a phones or emails segment. Each inserted image is
 * given a cache-directory path in _data, which openFile reads back through query and opens.
 */
package com.dranoria.ui.contact;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The system's contacts and media providers for the tests: their tables, under the framework's
 * column names, in an in-memory database. Images inserted into the media store get a file.
 */
public class SystemProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, photo_id INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, mime_type TEXT, _data TEXT)");
		return true;
	}

	/**
	 * Any first segment other than contacts or data maps to images; a URI with no path segments
	 * throws from get(0).
	 */
	private static String table(Uri uri) {
		String first = uri.getPathSegments().get(0);
		return first.equals("contacts") || first.equals("data") ? first : "images";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		String last = path.get(path.size() - 1);
		String where = selection;
		// A trailing id such as .../images/5 gives the clause "_id = 5", and the caller's
		// selection is not used.
		if (last.matches("\\d+")) {
			where = "_id = " + last;
		} else if (last.equals("phones") || last.equals("emails")) {
			// A path such as data/phones keeps only rows of the phone MIME type, with any caller
			// selection ANDed on.
			String kind = last.equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
			where = "mimetype = '" + kind + "'" + (selection == null ? "" : " AND " + selection);
		}
		return db.query(table(uri), projection, where, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (table(uri).equals("images")) {
			// System.nanoTime in the name gives each insert its own path; only the path is stored
			// here, no file is written.
			values.put("_data", new File(getContext().getCacheDir(), "media" + System.nanoTime() + ".jpg").getPath());
		}
		// The returned URI ends in the new row id, which query and openFile then match as the
		// numeric last segment.
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Expects a URI ending in the row id, so the digits branch of query selects that single
		// row.
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		c.moveToFirst();
		return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// The path only picks the table; rows are chosen by selection and args alone, as in
		// update.
		return db.delete(table(uri), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
