package com.talnelix.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the history and favourite entries in SQLite. Each entry's title, icon and group come from
 * the JSON at its metadata URL ({"title", "icon": url of an image, "group": metadata URL of the
 * group}), fetched while its row is dirty. An entry in a group lists under the group's row, a row
 * with an empty zapUrl.
 */
public class HistoryManager extends SQLiteOpenHelper {

	public enum HistoryType {
		HISTORY, FAVORITES;

		public static HistoryType fromInt(int value) {
			return value == 1 ? FAVORITES : HISTORY;
		}

		public static int toInt(HistoryType type) {
			return type == FAVORITES ? 1 : 0;
		}
	}

	public interface ChangeListener {
		public void onChange();
	}

	public static class Entry {
		public final String metadataUrl;
		public final String zapUrl;
		public final HistoryType historyType;

		Entry(String metadataUrl, String zapUrl, HistoryType historyType) {
			this.metadataUrl = metadataUrl;
			this.zapUrl = zapUrl;
			this.historyType = historyType;
		}
	}

	public static class Metadata {
		public final String url;
		public final String hierarchyTitle;
		public final boolean dirty;

		Metadata(String url, String hierarchyTitle, boolean dirty) {
			this.url = url;
			this.hierarchyTitle = hierarchyTitle;
			this.dirty = dirty;
		}
	}

	public static class Row {
		public final Entry entry;
		public final Metadata metadata;

		Row(Entry entry, Metadata metadata) {
			this.entry = entry;
			this.metadata = metadata;
		}
	}

	private static HistoryManager sInstance = null;

	private static final OkHttpClient sClient = new OkHttpClient();
	private static final Executor sFetcher = Executors.newSingleThreadExecutor();

	private final Context mContext;
	private final CopyOnWriteArrayList<ChangeListener> mListeners = new CopyOnWriteArrayList<ChangeListener>();

	/**
	 * One manager per application.
	 */
	public static synchronized HistoryManager get(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new HistoryManager(app);
		}
		return sInstance;
	}

	private HistoryManager(Context context) {
		super(context, "erhistory.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE entry (metadataUrl TEXT NOT NULL, zapUrl TEXT NOT NULL, type INTEGER NOT NULL, date INTEGER NOT NULL, PRIMARY KEY (metadataUrl, type))");
		db.execSQL("CREATE TABLE metadata (url TEXT PRIMARY KEY, title TEXT NOT NULL, parent TEXT NOT NULL DEFAULT '', icon BLOB, dirty INTEGER NOT NULL DEFAULT 1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void registerChangeListener(ChangeListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void unregisterChangeListener(ChangeListener listener) {
		mListeners.remove(listener);
	}

	private void notifyChange() {
		for (ChangeListener listener : mListeners) {
			listener.onChange();
		}
	}

	/**
	 * Stores the entry, or refreshes its zap link and date, and marks its metadata for a refetch.
	 */
	public void touchEntry(String metadataUrl, String zapUrl, HistoryType type, Date date) {
		SQLiteDatabase db = getWritableDatabase();
		putEntry(db, metadataUrl, zapUrl, type, date.getTime());
		db.execSQL("UPDATE metadata SET dirty = 1 WHERE url = ?", new Object[] { metadataUrl });
		notifyChange();
	}

	/**
	 * Removes the entry if it is there, else adds it; returns whether it is there now.
	 */
	public boolean toggleEntry(String metadataUrl, String zapUrl, HistoryType type, Date date) {
		SQLiteDatabase db = getWritableDatabase();
		boolean added = getEntry(metadataUrl, type) == null;
		if (added)
			putEntry(db, metadataUrl, zapUrl, type, date.getTime());
		else
			removeEntry(db, metadataUrl, type);
		notifyChange();
		return added;
	}

	/**
	 * Deletes the entry, and its group's row once no other entry of that type is left in the group.
	 */
	private void removeEntry(SQLiteDatabase db, String metadataUrl, HistoryType type) {
		db.delete("entry", "metadataUrl = ? AND type = ?", new String[] { metadataUrl, typeArg(type) });
		Cursor c = db.rawQuery("SELECT m.parent FROM metadata m WHERE m.url = ? AND m.parent <> '' AND NOT EXISTS"
				+ " (SELECT 1 FROM entry e JOIN metadata k ON k.url = e.metadataUrl WHERE e.type = ? AND k.parent = m.parent)",
				new String[] { metadataUrl, typeArg(type) });
		try {
			if (c.moveToFirst())
				removeEntry(db, c.getString(0), type);
		} finally {
			c.close();
		}
	}

	public Entry getEntry(String metadataUrl, HistoryType type) {
		Cursor c = getReadableDatabase().rawQuery("SELECT zapUrl FROM entry WHERE metadataUrl = ? AND type = ?",
				new String[] { metadataUrl, typeArg(type) });
		try {
			return c.moveToFirst() ? new Entry(metadataUrl, c.getString(0), type) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The rows of one type directly under parent ("" for the top), most recent first.
	 */
	public List<Row> getMetadata(HistoryType type, String parent) {
		Cursor c = getReadableDatabase().rawQuery("SELECT e.metadataUrl, e.zapUrl, m.title, m.dirty FROM entry e"
				+ " JOIN metadata m ON m.url = e.metadataUrl WHERE e.type = ? AND m.parent = ? ORDER BY e.date DESC",
				new String[] { typeArg(type), parent });
		List<Row> rows = new ArrayList<Row>();
		try {
			while (c.moveToNext()) {
				rows.add(new Row(new Entry(c.getString(0), c.getString(1), type), new Metadata(c.getString(0), c.getString(2), c.getInt(3) != 0)));
			}
		} finally {
			c.close();
		}
		return rows;
	}

	/**
	 * Fetches the entry's metadata in the background. On failure the row stays dirty.
	 */
	public void refreshMetadata(final Entry entry) {
		sFetcher.execute(new Runnable() {
			@Override
			public void run() {
				try {
					fetchMetadata(entry.metadataUrl);
					notifyChange();
				} catch (IOException | JSONException | IllegalArgumentException e) {
					Log.w("ASG", "Metadata fetch failed for " + entry.metadataUrl, e);
				}
			}
		});
	}

	private void fetchMetadata(String url) throws IOException, JSONException {
		JSONObject json = new JSONObject(new String(fetch(url), "UTF-8"));
		String icon = json.optString("icon", "");
		String group = json.optString("group", "");

		ContentValues values = new ContentValues();
		values.put("title", json.optString("title", url));
		values.put("parent", group);
		byte[] iconData = null;
		try {
			// A failed icon leaves the row with no icon; the title and group still count.
			if (icon.length() > 0)
				iconData = fetch(icon);
		} catch (IOException | IllegalArgumentException e) {
			Log.w("ASG", "Icon fetch failed for " + icon, e);
		}
		values.put("icon", iconData);
		values.put("dirty", 0);

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.update("metadata", values, "url = ?", new String[] { url });
			if (group.length() > 0) {
				// Every entry of this url puts the group's row in its list.
				Cursor c = db.rawQuery("SELECT type, date FROM entry WHERE metadataUrl = ?", new String[] { url });
				try {
					while (c.moveToNext()) {
						putEntry(db, group, "", HistoryType.fromInt(c.getInt(0)), c.getLong(1));
					}
				} finally {
					c.close();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static byte[] fetch(String url) throws IOException {
		Response response = sClient.newCall(new Request.Builder().url(url).build()).execute();
		try {
			if (!response.isSuccessful())
				throw new IOException("HTTP " + response.code() + " for " + url);
			return response.body().bytes();
		} finally {
			response.close();
		}
	}

	/**
	 * Adds or updates the entry (keeping the later date), with a dirty metadata row if it has none,
	 * and the row of the group it is known to be in.
	 */
	private void putEntry(SQLiteDatabase db, String metadataUrl, String zapUrl, HistoryType type, long date) {
		ContentValues metadata = new ContentValues();
		metadata.put("url", metadataUrl);
		metadata.put("title", metadataUrl);
		db.insertWithOnConflict("metadata", null, metadata, SQLiteDatabase.CONFLICT_IGNORE);

		db.execSQL("UPDATE entry SET zapUrl = ?, date = max(date, ?) WHERE metadataUrl = ? AND type = ?",
				new Object[] { zapUrl, date, metadataUrl, HistoryType.toInt(type) });
		ContentValues entry = new ContentValues();
		entry.put("metadataUrl", metadataUrl);
		entry.put("zapUrl", zapUrl);
		entry.put("type", HistoryType.toInt(type));
		entry.put("date", date);
		db.insertWithOnConflict("entry", null, entry, SQLiteDatabase.CONFLICT_IGNORE);

		Cursor c = db.rawQuery("SELECT parent FROM metadata WHERE url = ?", new String[] { metadataUrl });
		try {
			if (c.moveToFirst() && c.getString(0).length() > 0)
				putEntry(db, c.getString(0), "", type, date);
		} finally {
			c.close();
		}
	}

	/**
	 * Shows the icon fetched with the metadata at url, or none.
	 */
	public void setIconOnImageView(ImageView view, String url) {
		Bitmap bitmap = null;
		Cursor c = getReadableDatabase().rawQuery("SELECT icon FROM metadata WHERE url = ?", new String[] { url });
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				byte[] icon = c.getBlob(0);
				bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
			}
		} finally {
			c.close();
		}
		if (bitmap == null)
			view.setImageDrawable(null);
		else
			view.setImageBitmap(bitmap);
	}

	private static String typeArg(HistoryType type) {
		return String.valueOf(HistoryType.toInt(type));
	}
}
