/*
 * Stands in for the device media provider under Robolectric and records what tests check: each
 * insert's collection URI with a copy of its values, each opened descriptor, and each path passed
 * to call. insert returns a URI whose id is the row's index. openFile and update read that id back
 * to reach the row's cache file and its values, so an insert must come before either. call answers
 * a scan request with a content URI only when the given path exists.
 */
package com.talnelix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's media provider as the gallery saves use it: rows, their files, and scan_file. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Kept index-aligned with rows, since insert appends to both.
     */
    final List<Uri> collections = new ArrayList<>();
    final List<ContentValues> rows = new ArrayList<>();
    final List<String> scanned = new ArrayList<>();
    final List<ParcelFileDescriptor> opened = new ArrayList<>();

    static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * For example, row 0 is backed by cacheDir/media-0.
     */
    File file(int row) {
        return new File(getContext().getCacheDir(), "media-" + row);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        collections.add(uri);
        // Stored as a copy, so later changes the caller makes to its values don't alter the
        // recorded row.
        rows.add(new ContentValues(values));
        // The id is the row's index: the first insert gets 0, the second 1.
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "w" into flags, which include creating the file.
        // An unknown mode string throws.
        opened.add(ParcelFileDescriptor.open(file((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode)));
        return opened.get(opened.size() - 1);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every call records arg as a scanned path, whatever the method name.
        scanned.add(arg);
        Bundle result = new Bundle();
        // The id is the number of scans so far, so the first scan gets 1. A path that doesn't
        // exist yields a null stream.
        result.putParcelable(Intent.EXTRA_STREAM, new File(arg).exists() ? MediaStore.Files.getContentUri("external", scanned.size()) : null);
        return result;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Merges the new values into the recorded row, for example clearing IS_PENDING. It always
        // reports one row, and an id with no insert throws.
        rows.get((int) ContentUris.parseId(uri)).putAll(values);
        return 1;
    }
}
