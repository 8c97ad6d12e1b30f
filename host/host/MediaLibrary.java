/*
 * The phone's media library (MediaStore, authority "media") under Robolectric, which has none:
 * the rows a start or test adds, one list for each of video, audio and images.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaLibrary extends ContentProvider {

	private static final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	/**
	 * kind is "video", "audio" or "images"; columns are name, value pairs (MediaStore's names).
	 */
	public static void add(String kind, Object... columns) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("kind", kind);
		row.put("_id", rows.size() + 1);
		for (int i = 0; i < columns.length; i += 2) {
			row.put((String) columns[i], columns[i + 1]);
		}
		rows.add(row);
	}

	public static void clear() {
		rows.clear();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// content://media/external/<kind>/media
		String kind = uri.getPathSegments().get(1);
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			if (kind.equals(row.get("kind"))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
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
