/*
 * Stand-in for the Android media store's images (authority "media"), which Robolectric does not
 * have: it keeps the rows inserted in memory, answers queries by _id (the Uri's last segment) or
 * by one "column = ?" selection with the requested columns (_id, _data, orientation, ...), and
 * opens a row's file (its _data) for reading. Its rows are the gallery of the tests and the start
 * command. It is not the real MediaStore.
 */
package standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;

public class MediaStoreStandIn extends ContentProvider {

	private static final String[] COLUMNS = { Images.Media._ID, Images.Media.DATA, Images.Media.ORIENTATION,
			Images.Media.MIME_TYPE, Images.Media.TITLE, Images.Media.DISPLAY_NAME };

	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	/** Registers a new, empty media store for the app's content resolver. */
	public static void register() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, Images.Media.EXTERNAL_CONTENT_URI.getAuthority());
	}

	/** The camera app's part: writes the picture into the camera folder and adds it to the gallery. */
	public static Uri add(String name, byte[] image) throws java.io.IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, name);
		java.nio.file.Files.write(file.toPath(), image);
		ContentValues values = new ContentValues();
		values.put(Images.Media.DATA, file.getPath());
		values.put(Images.Media.DISPLAY_NAME, name);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(Images.Media._ID, rows.size() + 1);
		rows.add(row);
		return ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, rows.size());
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
		for (ContentValues row : select(uri, selection, selectionArgs)) {
			Object[] values = new Object[cursor.getColumnCount()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(cursor.getColumnName(i));
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private List<ContentValues> select(Uri uri, String selection, String[] args) {
		String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
		String column = selection != null ? selection.replace("=", "").replace("?", "").trim() : null;
		List<ContentValues> found = new ArrayList<ContentValues>();
		for (ContentValues row : rows) {
			if ((id == null || id.equals(row.getAsString(Images.Media._ID)))
					&& (column == null || args[0].equals(row.getAsString(column)))) {
				found.add(row);
			}
		}
		return found;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<ContentValues> found = select(uri, null, null);
		if (found.isEmpty()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(found.get(0).getAsString(Images.Media.DATA)),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public synchronized String getType(Uri uri) {
		List<ContentValues> found = select(uri, null, null);
		return found.isEmpty() ? null : found.get(0).getAsString(Images.Media.MIME_TYPE);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
