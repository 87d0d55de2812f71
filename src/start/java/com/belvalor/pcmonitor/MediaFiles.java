/*
 * The phone's media store, which Robolectric lacks: a content provider of the authority "media"
 * that holds the pictures and videos added to it ("gallery <file>" in the start), as photos taken on
 * the phone. It answers the queries that the attach sheet's gallery makes (MediaStore.Files: _id,
 * media_type, duration, date_added; an item's _display_name, mime_type, _size), newest first, and
 * opens an item's file. A video's duration is not read from the file (0).
 */
package com.belvalor.pcmonitor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaFiles extends ContentProvider {
    /** The items; an item's id is its place in this list plus one. */
    private final List<File> files = new CopyOnWriteArrayList<>();
    private final List<Long> added = new CopyOnWriteArrayList<>();

    /** Adds file as a photo (or video) taken now; returns its content URI. */
    Uri add(File file) throws FileNotFoundException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        files.add(file);
        added.add(System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(isVideo(file) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
    }

    private static boolean isVideo(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type.startsWith("video/") : file.getName().matches("(?i).*\\.(mp4|3gp|webm|mkv|mov)");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The Files collection lists every item, newest first; an item's URI gives that item. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean one = uri.getPathSegments().size() > 3;
        for (int id = files.size(); id > 0; id--) {
            if (one && id != ContentUris.parseId(uri)) continue;
            File file = files.get(id - 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = id; break;
                    case MediaStore.Files.FileColumns.MEDIA_TYPE: row[i] = isVideo(file)
                        ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE; break;
                    case MediaStore.MediaColumns.DURATION: row[i] = 0; break;
                    case MediaStore.MediaColumns.DATE_ADDED: row[i] = added.get(id - 1); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = file.getName(); break;
                    case MediaStore.MediaColumns.MIME_TYPE: row[i] = URLConnection.guessContentTypeFromName(file.getName()); break;
                    case MediaStore.MediaColumns.SIZE: row[i] = file.length(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > files.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get(id - 1), ParcelFileDescriptor.parseMode(mode));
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
