/*
 * Runs a self-update of the running app. A JSON offer is validated and saved in shared
 * preferences, then downloaded through the system DownloadManager into the app's external
 * "updates" folder. A single background worker checks the file, and the package installer receives
 * it through a content URI that provided() maps back to that file. init must run first, because
 * every other method uses the Activity, preferences and DownloadManager it stores. The public
 * methods lock on the class and share the offer, job id and phase; state() drives progress through
 * poll(), which moves phase between available, downloading, waiting, verifying, ready and error.
 */
package de.lanlero.puls;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PulsUpdates {
  /**
   * Every accepted download URL must start with this root, then the offer's release tag and a
   * slash (see valid).
   */
  private static final String ROOT = "https://updates.example/assets/spiel/20261016-3d/puls/";
  /**
   * Pinned SHA-256 digest, in lowercase hex, of the only signing certificate a downloaded APK may
   * carry; verify compares it with the output of signers().
   */
  private static final String SIGNER =
      "94cc40a1daa06fc57fc09a371181475e36690194d872715e139b5de3b692a8d4";
  /**
   * One thread runs all checks in queue order, and a task queued for a replaced offer still runs
   * but its result is dropped.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  private static Activity activity;
  private static SharedPreferences prefs;
  private static DownloadManager manager;
  /**
   * DownloadManager id of the current download, 0 when none; persisted so that init can resume
   * tracking after a process restart.
   */
  private static long job;
  private static JSONObject offer;
  /**
   * These fields are volatile because the worker thread reads them, and it writes them only inside
   * a block synchronized on the class.
   */
  private static volatile boolean verified;
  private static volatile String phase = "idle";
  private static volatile String message = "";

  private PulsUpdates() {
  }

  /**
   * Only the first call has any effect, and later owners are ignored.
   */
  public static synchronized void init(Activity owner) {
    if (activity != null)
      return;
    activity = owner;
    manager = (DownloadManager) owner.getSystemService(Context.DOWNLOAD_SERVICE);
    prefs = owner.getSharedPreferences("flow-updates", Activity.MODE_PRIVATE);
    final String stored = prefs.getString("offer", "");
    job = prefs.getLong("job", 0);
    if (!stored.isEmpty()) {
      try {
        final JSONObject restored = new JSONObject(stored);
        // A stored offer fails valid() once its versionCode is no longer above the installed one,
        // e.g. offer 120 after version 120 was installed, so clear() drops it and removes its job.
        if (valid(restored)) {
          offer = restored;
          phase = "available";
          // poll() may go straight to verifying if the file is already on disk.
          poll();
        } else {
          clear();
        }
      } catch (Exception ignored) {
        clear();
        message = "Die gespeicherte Update-Anfrage wurde verworfen. Bitte erneut pr\u00fcfen.";
      }
    }
  }

  /**
   * Uses the long version code from API 28 on and the int versionCode below it.
   */
  private static long code(final PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
  }

  private static long installed() throws Exception {
    return code(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
  }

  public static synchronized int installedCode() throws Exception {
    return (int) installed();
  }

  /**
   * Rejects percent signs, backslashes and ".." before parsing, so the raw-string prefix check in
   * valid() sees no encoded or parent segments. It then requires https, the fixed host, the
   * default port (-1 means none given) and no user info, query or fragment.
   */
  private static boolean trusted(final String value) {
    if (value.contains("%") || value.contains("\\") || value.contains(".."))
      return false;
    final Uri uri = Uri.parse(value);
    return "https".equals(uri.getScheme())
        && "updates.example".equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && uri.getUserInfo() == null
        && uri.getQuery() == null
        && uri.getFragment() == null;
  }

  /**
   * Throws when a field is missing or has the wrong type, and callers treat that as a rejection.
   * For example, versionCode 120 with 100 installed, version 1.2.0, release r7, 5,000,000 bytes
   * and a URL under ROOT + "r7/" ending in .apk passes. A size under 1,048,576 bytes or over 256
   * MiB fails.
   */
  private static boolean valid(final JSONObject item) throws Exception {
    final String release = item.getString("release");
    final String url = item.getString("downloadUrl");
    final long size = item.getLong("bytes");
    final long candidate = item.getLong("versionCode");
    return candidate > installed()
        && candidate <= 1_000_000_000L
        && item.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")
        && release.matches("r[0-9]{1,8}")
        && item.getString("sha256").matches("[a-f0-9]{64}")
        && size >= 1024L * 1024L
        && size <= 256L * 1024L * 1024L
        && trusted(url)
        && url.startsWith(ROOT + release + "/")
        && url.endsWith(".apk");
  }

  /**
   * Creates the app-specific folder on demand, and throws when external storage gives null or the
   * folder cannot be made.
   */
  private static File folder() throws java.io.IOException {
    final File directory = activity.getExternalFilesDir("updates");
    if (directory == null || (!directory.isDirectory() && !directory.mkdirs()))
      throw new java.io.IOException("Update-Speicher nicht verf\u00fcgbar");
    return directory;
  }

  /**
   * The name depends only on versionCode and matches the name download() gives DownloadManager and
   * the one provided() builds from a URI.
   */
  private static File target() throws Exception {
    return new File(folder(), "update-" + offer.getLong("versionCode") + ".apk");
  }

  /**
   * A null offer is stored as an empty string, which init reads as no offer.
   */
  private static void persist() {
    prefs.edit()
        .putString("offer", offer == null ? "" : offer.toString())
        .putLong("job", job)
        .apply();
  }

  public static synchronized String metadata() {
    return offer == null ? "" : offer.toString();
  }

  /**
   * Cancels any job and resets to idle, then persists; message is left unchanged.
   */
  private static void clear() {
    if (job > 0)
      manager.remove(job);
    job = 0;
    offer = null;
    verified = false;
    phase = "idle";
    persist();
  }

  /**
   * Returns true for a repeat of the current offer (same versionCode and sha256) without touching
   * progress. Any other valid offer first discards the old one and its download. An invalid offer
   * returns false without changing phase, and only a parse or check exception sets error.
   */
  public static synchronized boolean offer(final String serialized) {
    try {
      final JSONObject item = new JSONObject(serialized);
      if (!valid(item))
        return false;
      if (offer != null
          && offer.getLong("versionCode") == item.getLong("versionCode")
          && offer.getString("sha256").equals(item.getString("sha256")))
        return true;
      clear();
      offer = item;
      phase = "available";
      message = "";
      persist();
      poll();
      return true;
    } catch (Exception failed) {
      phase = "error";
      message = "Das Update-Angebot konnte nicht sicher gepr\u00fcft werden.";
      return false;
    }
  }

  /**
   * explicit marks a user-started download, which may use metered networks and restarts a running
   * job. An automatic call is limited to Wi-Fi and leaves an existing job alone.
   */
  public static synchronized boolean download(final boolean explicit) {
    try {
      if (offer == null || !valid(offer))
        return false;
      if (verified || "verifying".equals(phase))
        return true;
      // A live job that has not failed is kept for automatic calls, while an explicit call removes
      // it to start over.
      if (job > 0 && !"error".equals(phase)) {
        if (!explicit)
          return true;
        manager.remove(job);
        job = 0;
      }
      // Reached with a job still set only after a failed download.
      if (job > 0) {
        manager.remove(job);
        job = 0;
      }
      // A leftover file would otherwise be found by poll() and hashed as if it were the new
      // download.
      final File file = target();
      if (file.exists() && !file.delete())
        throw new java.io.IOException("Update-Datei kann nicht ersetzt werden");
      final DownloadManager.Request request =
          new DownloadManager.Request(Uri.parse(offer.getString("downloadUrl")));
      request.setTitle("BEISPIEL FLOW \u00b7 Update " + offer.getString("version"));
      request.setDescription(explicit
          ? "App-Update wird geladen"
          : "Automatisches Update \u00b7 wartet bei Bedarf auf WLAN");
      request.setMimeType("application/vnd.android.package-archive");
      request.setAllowedOverMetered(explicit);
      request.setAllowedOverRoaming(false);
      if (!explicit)
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
      request.setDestinationInExternalFilesDir(activity, "updates", file.getName());
      request.setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
      // The id is persisted at once, so poll() and state() can query it after a restart.
      job = manager.enqueue(request);
      verified = false;
      phase = "downloading";
      message = "";
      persist();
      return true;
    } catch (Exception failed) {
      phase = "error";
      message =
          "Update konnte nicht geladen werden. Bitte Verbindung und freien Speicher pr\u00fcfen.";
      return false;
    }
  }

  /**
   * Keeps the offer so that a later download() can start again.
   */
  public static synchronized void cancel() {
    if (job > 0)
      manager.remove(job);
    job = 0;
    verified = false;
    phase = offer == null ? "idle" : "available";
    message = "Automatischer Download ausgeschaltet.";
    persist();
  }

  /**
   * Reads in 64 KiB blocks, so an APK of up to 256 MiB is never held in memory whole.
   */
  private static String hash(final File file) throws Exception {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input =
             new BufferedInputStream(new FileInputStream(file))) {
      final byte[] block = new byte[65536];
      for (int read = input.read(block); read != -1;
           read = input.read(block))
        digest.update(block, 0, read);
    }
    return hex(digest.digest());
  }

  private static String hex(final byte[] bytes) {
    final StringBuilder result = new StringBuilder();
    // value & 0xff maps the signed byte into 0..255, so -1 prints as ff and not ffffffff.
    for (final byte value : bytes)
      result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return result.toString();
  }

  /**
   * Gives the SHA-256 hex digest of each signing certificate, taken from the current signers on
   * API 28+ and from the legacy signatures below that.
   */
  private static Set<String> signers(final PackageInfo info) throws Exception {
    final Signature[] signatures =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.signingInfo.getApkContentsSigners()
            : info.signatures;
    final Set<String> result = new HashSet<>();
    for (final Signature signature : signatures) {
      result.add(hex(MessageDigest.getInstance("SHA-256")
          .digest(signature.toByteArray())));
    }
    return result;
  }

  // Checks size, checksum, package identity and signer of the downloaded APK off the caller's thread.
  private static void verify() {
    // Callers hold the class lock, because this reads offer and job; the snapshots let the worker
    // tell later whether either was replaced.
    if (verified || "verifying".equals(phase))
      return;
    // Set before queuing, so poll() and download() do not start a second check meanwhile.
    phase = "verifying";
    final JSONObject expected = offer;
    final long activeJob = job;
    worker.execute(() -> {
      try {
        // Builds the path from the snapshot, because target() would read an offer that may have
        // changed.
        final File file =
            new File(folder(), "update-" + expected.getLong("versionCode") + ".apk");
        if (!valid(expected) || !file.isFile()
            || file.length() != expected.getLong("bytes")
            || !hash(file).equals(expected.getString("sha256")))
          throw new java.io.IOException("Paket-Pr\u00fcfsumme ung\u00fcltig");
        // The archive is parsed only after its size and hash match. Its package name, version code
        // and version name must then equal the offer's, and its minSdk must not exceed the
        // device's.
        final PackageManager packages = activity.getPackageManager();
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        final PackageInfo downloaded =
            packages.getPackageArchiveInfo(file.getPath(), flags);
        final PackageInfo currentInfo =
            packages.getPackageInfo(activity.getPackageName(), flags);
        if (downloaded == null
            || !activity.getPackageName().equals(downloaded.packageName)
            || code(downloaded) != expected.getLong("versionCode")
            || !expected.getString("version").equals(downloaded.versionName)
            || downloaded.applicationInfo == null
            || downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
          throw new java.io.IOException("Falsches Update-Paket");
        // The update must carry exactly one signer, identical to the installed app's and the pinned one.
        final Set<String> downloadedSigners = signers(downloaded);
        if (!downloadedSigners.equals(signers(currentInfo))
            || downloadedSigners.size() != 1
            || !downloadedSigners.contains(SIGNER))
          throw new java.io.IOException("Falsche Update-Signatur");
        // Only publish the result if the offer and download were not replaced meanwhile.
        synchronized (PulsUpdates.class) {
          if (offer == expected && job == activeJob) {
            verified = true;
            phase = "ready";
            message = "Gepr\u00fcft \u00b7 bereit zur Installation";
          }
        }
      } catch (Exception failed) {
        // A stale task's failure is dropped, so the state of a newer offer or job stays as it is.
        synchronized (PulsUpdates.class) {
          if (offer == expected && job == activeJob) {
            verified = false;
            phase = "error";
            message = "Update-Pr\u00fcfung fehlgeschlagen. Bitte neu laden. Dein Spielstand bleibt erhalten.";
          }
        }
      }
    });
  }

  private static void poll() throws Exception {
    // error is sticky here: it lasts until download() or a new offer() changes phase.
    if (offer == null || verified || "verifying".equals(phase) || "error".equals(phase))
      return;
    if (job == 0) {
      // With no job, a file already at target(), such as one kept after the job id was cleared, is
      // verified directly.
      if (target().isFile())
        verify();
      return;
    }
    try (Cursor cursor =
             manager.query(new DownloadManager.Query().setFilterById(job))) {
      // A job that DownloadManager no longer knows about resets the offer to available.
      if (cursor == null || !cursor.moveToFirst()) {
        job = 0;
        phase = "available";
        persist();
        return;
      }
      final int status =
          cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      if (status == DownloadManager.STATUS_SUCCESSFUL) {
        verify();
      } else if (status == DownloadManager.STATUS_FAILED) {
        phase = "error";
        message =
            "Download unterbrochen. Bitte erneut laden; bei Bedarf Speicher freigeben.";
      } else if (status == DownloadManager.STATUS_PAUSED) {
        phase = "waiting";
        message = "Wartet auf WLAN oder Verbindung \u00b7 wird automatisch fortgesetzt";
      } else {
        // Pending and running both show as downloading.
        phase = "downloading";
      }
    }
  }

  public static synchronized String state() {
    try {
      // The snapshot also carries total and downloaded byte counts. downloaded stays 0 without a
      // job, so a 5,000,000-byte offer halfway through reports total 5000000 and downloaded near
      // 2500000.
      poll();
      final JSONObject value = new JSONObject()
          .put("state", phase)
          .put("message", message)
          .put("ready", verified)
          .put("downloaded", 0)
          .put("total", offer == null ? 0 : offer.getLong("bytes"));
      if (job > 0) {
        try (Cursor cursor =
                 manager.query(new DownloadManager.Query().setFilterById(job))) {
          if (cursor != null && cursor.moveToFirst()) {
            value.put("downloaded", cursor.getLong(
                cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
          }
        }
      }
      return value.toString();
    } catch (Exception failed) {
      return "{\"state\":\"error\",\"message\":\"Update-Status nicht verf\u00fcgbar. Bitte erneut pr\u00fcfen.\"}";
    }
  }

  public static synchronized boolean install() {
    try {
      // The file length is checked again because it may have changed since the check.
      if (!verified || offer == null || !valid(offer)
          || target().length() != offer.getLong("bytes"))
        return false;
      // This branch returns true after only opening the settings page, so the caller must call
      // install() again once the user allows installs.
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        message =
            "Bitte Updates aus BEISPIEL FLOW erlauben und danach erneut auf Installieren tippen.";
        activity.runOnUiThread(() -> {
          try {
            activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
          } catch (Exception failed) {
            // This runs after install() has returned, so a failure here can only change message.
            message =
                "Android-Freigabe konnte nicht ge\u00f6ffnet werden. Bitte in den Systemeinstellungen erlauben.";
          }
        });
        return true;
      }
      // The path ends in "<versionCode>.apk", which provided() maps back to
      // update-<versionCode>.apk.
      final Uri uri = Uri.parse(
          "content://" + activity.getPackageName() + ".updates/update/"
              + offer.getLong("versionCode") + ".apk");
      activity.runOnUiThread(() -> {
        try {
          // The read grant and the ClipData let the installer open the content URI.
          final Intent intent = new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, "application/vnd.android.package-archive")
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.setClipData(
              ClipData.newRawUri("BEISPIEL FLOW Update", uri));
          activity.startActivity(intent);
        } catch (Exception failed) {
          message =
              "Android-Installation konnte nicht ge\u00f6ffnet werden. Bitte erneut versuchen.";
        }
      });
      return true;
    } catch (Exception failed) {
      message =
          "Update nicht mehr verf\u00fcgbar. Bitte erneut laden.";
      return false;
    }
  }

  static synchronized File provided(
      final Context provider,
      final Uri uri) throws Exception {
    // Accepts only this app's ".updates" authority and paths of the form /update/<1 to 10
    // digits>.apk. For example, /update/120.apk resolves to update-120.apk.
    if (!uri.getAuthority().equals(provider.getPackageName() + ".updates")
        || !uri.getPath().matches("/update/[0-9]{1,10}\\.apk"))
      throw new FileNotFoundException();
    final File directory = provider.getExternalFilesDir("updates");
    final File file =
        new File(directory, "update-" + uri.getLastPathSegment());
    // The file's canonical parent must be the updates folder itself, and a file that is absent
    // there throws FileNotFoundException.
    if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
        || !file.isFile())
      throw new FileNotFoundException();
    return file;
  }
}
