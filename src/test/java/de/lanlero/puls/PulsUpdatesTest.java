/*
 * Tests PulsUpdates through Robolectric's download and package managers: an offer is checked and
 * stored, survives a simulated restart, and download, cancel and the check after a download move
 * the state between available, downloading, verifying and error. finish plays the host's part by
 * writing the bytes to the request's destination and marking it successful, then polls until the
 * check settles. restart clears the statics and calls init, so each test, and each restart inside
 * one, begins as a new process would. The last test reads packages back through
 * PulsUpdatesProvider.
 */
package de.lanlero.puls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PulsUpdatesTest {
    /**
     * Host updates.example, release r7 in the path; refusesOffersOutsideTheRules changes each part
     * to show it is checked.
     */
    private static final String URL = "https://updates.example/assets/spiel/20261016-3d/puls/r7/puls-0.37.0.apk";
    /**
     * A 1 MiB package; offers state its exact length in bytes.
     */
    private final byte[] apk = new byte[1024 * 1024];
    private Activity activity;
    private ShadowDownloadManager downloads;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(PulsActivity.class).setup().get();
        restart();
        apk[7] = 42;
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request ids below count from this manager: the spent id 0, then 1, 2 and so on in the
        // order of download calls.
        downloads = Shadows.shadowOf(manager);
        // The host's first id is 0, which PulsUpdates reads as no job; Android's start above it.
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/")));
    }

    /** A new process: the statics start empty and init reads the stored preferences. */
    private void restart() {
        ReflectionHelpers.setStaticField(PulsUpdates.class, "activity", null);
        ReflectionHelpers.setStaticField(PulsUpdates.class, "offer", null);
        ReflectionHelpers.setStaticField(PulsUpdates.class, "job", 0L);
        ReflectionHelpers.setStaticField(PulsUpdates.class, "verified", false);
        ReflectionHelpers.setStaticField(PulsUpdates.class, "phase", "idle");
        // init runs after the reset, so it can only restore an offer from stored preferences.
        PulsUpdates.init(activity);
    }

    private JSONObject offer() throws Exception {
        StringBuilder sha = new StringBuilder();
        // Lowercase hex of the package's SHA-256, two digits per byte.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", value));
        return new JSONObject().put("versionCode", 37).put("version", "0.37.0").put("release", "r7")
                .put("sha256", sha).put("bytes", apk.length).put("downloadUrl", URL);
    }

    private static String state() throws Exception {
        return new JSONObject(PulsUpdates.state()).getString("state");
    }

    /** The host finishes download `id` with these bytes, then the check runs. */
    private String finish(long id, byte[] content) throws Exception {
        DownloadManager.Request request = downloads.getRequest(id);
        // Writes the bytes where the request was told to save them, then reports success as the
        // download manager would.
        Files.write(new File(Shadows.shadowOf(request).getDestination().getPath()).toPath(), content);
        Shadows.shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        long deadline = System.currentTimeMillis() + 10_000;
        while (List.of("downloading", "verifying").contains(state()) && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return state();
    }

    @Test
    public void takesAValidOfferAndRestoresItAfterARestart() throws Exception {
        // Matches the versionCode in the project's manifest.
        assertEquals(36, PulsUpdates.installedCode());
        assertTrue(PulsUpdates.offer(offer().toString()));
        assertEquals("available", state());
        assertEquals(offer().toString(), PulsUpdates.metadata());
        // Offering the same update again is accepted, not refused as a duplicate.
        assertTrue(PulsUpdates.offer(offer().toString()));

        restart();
        // The offer comes back from storage after the statics were cleared.
        assertEquals(offer().toString(), PulsUpdates.metadata());
        assertEquals("available", state());
    }

    @Test
    public void refusesOffersOutsideTheRules() throws Exception {
        // Each variant changes one field: another host, another release in the path, a query
        // string, a size one byte short of the file, and a version code equal to the installed
        // one.
        String[][] wrong = {{"downloadUrl", URL.replace("updates.example", "updates.example.net")},
                {"downloadUrl", URL.replace("/r7/", "/r8/")}, {"downloadUrl", URL + "?mirror=1"},
                {"bytes", "1048575"}, {"versionCode", "36"}};
        for (String[] change : wrong)
            assertFalse(change[1], PulsUpdates.offer(offer().put(change[0], change[1]).toString()));
        // No refused offer is stored.
        assertEquals("", PulsUpdates.metadata());
    }

    @Test
    public void downloadsChecksAndCancels() throws Exception {
        PulsUpdates.offer(offer().toString());
        assertTrue(PulsUpdates.download(false));
        assertEquals("downloading", state());
        // Request 1, since the host used id 0 in start.
        ShadowDownloadManager.ShadowRequest automatic = Shadows.shadowOf(downloads.getRequest(1));
        assertEquals(Uri.parse(URL), automatic.getUri());
        // The automatic download waits for Wi-Fi and refuses metered networks.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, automatic.getAllowedNetworkTypes());
        assertFalse(automatic.getAllowedOverMetered());
        assertTrue(automatic.getDestination().getPath().endsWith("/updates/update-37.apk"));
        // A user-started download creates request 2, which may run on metered networks.
        assertTrue(PulsUpdates.download(true));
        assertTrue(Shadows.shadowOf(downloads.getRequest(2)).getAllowedOverMetered());

        PulsUpdates.cancel();
        assertEquals("available", state());
        // Cancelling leaves the offer available with this message.
        assertEquals("Automatischer Download ausgeschaltet.", new JSONObject(PulsUpdates.state()).getString("message"));

        // A file of another checksum or size fails the check.
        byte[] other = apk.clone();
        other[0] = 1;
        PulsUpdates.download(true);
        // Request 3 gets a copy with its first byte changed, so only the checksum differs.
        assertEquals("error", finish(3, other));
        assertEquals("Update-Pr\u00fcfung fehlgeschlagen. Bitte neu laden. Dein Spielstand bleibt erhalten.",
                new JSONObject(PulsUpdates.state()).getString("message"));
        // After a failed check nothing can be installed.
        assertFalse(PulsUpdates.install());
        PulsUpdates.download(true);
        // A 2 MiB file, twice the offered size, fails too.
        assertEquals("error", finish(4, new byte[2 * 1024 * 1024]));
    }

    @Test
    public void aPackageWithoutThePinnedSignerIsRefused() throws Exception {
        PulsUpdates.offer(offer().toString());
        PulsUpdates.download(true);
        // The host's package manager: the download is this package, signed by our own key as installed.
        SigningInfo ours = new SigningInfo();
        Shadows.shadowOf(ours).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        PackageInfo downloaded = new PackageInfo();
        downloaded.packageName = "de.lanlero.puls";
        downloaded.setLongVersionCode(37);
        downloaded.versionName = "0.37.0";
        downloaded.applicationInfo = new ApplicationInfo();
        downloaded.applicationInfo.minSdkVersion = 26;
        downloaded.signingInfo = ours;
        String path = Shadows.shadowOf(downloads.getRequest(1)).getDestination().getPath();
        Shadows.shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, downloaded);
        // The installed package is given the same signer as the download.
        Shadows.shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("de.lanlero.puls").signingInfo = ours;

        // Right bytes and a signer matching the installed package still end in error, so matching
        // the installed signer alone does not pass the check.
        assertEquals("error", finish(1, apk));
        assertFalse(PulsUpdates.install());
    }

    @Test
    public void theProviderServesOnlyUpdatePackages() throws Exception {
        Robolectric.setupContentProvider(PulsUpdatesProvider.class, "de.lanlero.puls.updates");
        // The package is written straight into the updates directory under its version code.
        Files.write(new File(activity.getExternalFilesDir("updates"), "update-37.apk").toPath(), apk);
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = Uri.parse("content://de.lanlero.puls.updates/update/37.apk");
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        // Another version, a .part name and a path outside update/ all fail with
        // FileNotFoundException.
        for (String other : new String[] {"update/38.apk", "update/37.apk.part", "other/37.apk"}) {
            try {
                resolver.openInputStream(Uri.parse("content://de.lanlero.puls.updates/" + other)).close();
                fail(other);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
