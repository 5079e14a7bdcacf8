/*
 * Hands the package installer the checked update read-only under
 * content://<package>.updates/update/<versionCode>.apk; PulsUpdates.provided maps the URI to the
 * file and refuses every other path.
 */
package de.lanlero.puls;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public final class PulsUpdatesProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    // Nothing to set up: each request reads its context from getContext() when it arrives.
    return true;
  }

  @Override
  public String getType(final Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public ParcelFileDescriptor openFile(final Uri uri, final String mode)
      throws FileNotFoundException {
    try {
      // PulsUpdates.provided decides which file a URI names; the file is opened read-only whatever
      // mode the caller asks for.
      return ParcelFileDescriptor.open(PulsUpdates.provided(getContext(), uri),
          ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (FileNotFoundException failed) {
      // Rethrown as it is, so the message of a refused path reaches the caller unchanged.
      throw failed;
    } catch (Exception failed) {
      // Any other failure becomes FileNotFoundException, the one checked exception openFile may
      // throw, so the resolver sees a missing file.
      throw new FileNotFoundException(failed.getMessage());
    }
  }

  @Override
  public Cursor query(final Uri uri, final String[] projection, final String selection,
      final String[] arguments, final String order) {
    // No table stands behind this provider: queries return no cursor, and the write methods below
    // change nothing and report zero rows.
    return null;
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    return null;
  }

  @Override
  public int delete(final Uri uri, final String selection, final String[] arguments) {
    return 0;
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection,
      final String[] arguments) {
    return 0;
  }
}
