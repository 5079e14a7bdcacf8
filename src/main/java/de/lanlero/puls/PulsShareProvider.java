/*
 * Exposes the prepared share cards as read-only files through a content provider: openFile lets
 * PulsShare.file turn the URI into a File and reports any other failure as FileNotFoundException,
 * the one checked type the method may throw. onCreate keeps the provider's context in a static
 * field that other classes read through context(). query, insert, delete and update do nothing.
 */
package de.lanlero.puls;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/** Serves prepared share cards read-only under content://<package>.share/cards/<key>.png. */
public final class PulsShareProvider extends ContentProvider {
    /**
     * Volatile, so the value written in onCreate is visible to readers on other threads; it stays
     * null until the system has created the provider.
     */
    private static volatile Context context;
    static Context context() { return context; }
    @Override public boolean onCreate() { context = getContext(); return true; }
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try { return ParcelFileDescriptor.open(PulsShare.file(uri), ParcelFileDescriptor.MODE_READ_ONLY); }
        catch (FileNotFoundException exception) { throw exception; }
        catch (Exception exception) { throw new FileNotFoundException(exception.getMessage()); }
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
