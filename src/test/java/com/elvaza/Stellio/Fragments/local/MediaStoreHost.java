/*
 * An in-memory ContentProvider registered under the MediaStore authority so the app's media
 * database calls work inside Robolectric. Rows live in an insertion-ordered map keyed by an
 * increasing id, and insert stores a copy of the values and returns the URI with that id appended.
 * Delete, update and query all pick rows through matches(): it uses the URI's id when there is one
 * and otherwise compares the first selection argument with the _data column. The selection string
 * itself is never read, and getType and openFile look rows up by id only.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's media database, as the host: rows kept in memory, found by _data (the only
 * selection the app uses) or by id. Robolectric's own fake refuses deletes that match nothing.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * LinkedHashMap keeps insertion order, so queries return rows in the order they were inserted.
     */
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Ids start at 1 and are never reused, which keeps them apart from the -1 that parseId returns
     * for a URI without an id.
     */
    private long nextId = 1;

    /**
     * Registers the class so resolver calls to MediaStore.AUTHORITY reach an instance of this
     * provider.
     */
    static void install() {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores a copy, so later changes to the caller's ContentValues do not alter the row.
        rows.put(nextId, new ContentValues(values));
        // Post-increment: the first insert gets id 1, for example ".../media/1", and the next one
        // gets 2.
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = 0;
        for (Iterator<Map.Entry<Long, ContentValues>> it = rows.entrySet().iterator(); it.hasNext(); ) {
            if (matches(it.next(), uri, args)) {
                // Removing through the iterator avoids ConcurrentModificationException while
                // looping over the map.
                it.remove();
                count++;
            }
        }
        // Returns 0 when nothing matches, without failing.
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = 0;
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (matches(row, uri, args)) {
                // putAll merges the new values in; columns not named in values keep their old
                // values.
                row.getValue().putAll(values);
                count++;
            }
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (!matches(row, uri, args)) continue;
            Object[] values = new Object[projection.length];
            // A projected column that the row never stored comes back as null.
            for (int i = 0; i < projection.length; i++) values[i] = row.getValue().get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // A URI without an id gives -1, which no row has, so the result is null.
        ContentValues row = rows.get(parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        // Opens the file named in the row's _data column read-only; a missing file makes open
        // throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** A row of an item URI, or with the _data given as the selection's argument (all rows without one). */
    private static boolean matches(Map.Entry<Long, ContentValues> row, Uri uri, String[] args) {
        // For example, ".../audio/media/5" matches only row 5, the collection URI with args {path}
        // matches the rows whose _data equals path, and with no args it matches every row.
        long id = parseId(uri);
        if (id >= 0) return row.getKey() == id;
        return args == null || args.length == 0 || args[0].equals(row.getValue().getAsString(MediaStore.MediaColumns.DATA));
    }

    private static long parseId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
