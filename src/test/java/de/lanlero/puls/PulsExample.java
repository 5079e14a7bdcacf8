/*
 * Runs the jobs one after another on a single PulsActivity: boot plate, refresh rate, haptics, web
 * radio, result card and update offer, asserting nothing. The content providers are registered
 * first, so PulsShareProvider already holds a context when the card is prepared. Looper time moves
 * only through later; the radio and card steps wait in real time with Thread.sleep instead.
 */
package de.lanlero.puls;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The game's part, which its engine plays on a device: starts PulsActivity and calls each job once,
 * printing what comes back. Run it with `mvn -q test -Dtest=PulsExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class PulsExample {
    private static void later(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        // The host: providers created at app start, a boot video that renders, its surface.
        Robolectric.setupContentProvider(PulsShareProvider.class, "de.lanlero.puls.share");
        Robolectric.setupContentProvider(PulsUpdatesProvider.class, "de.lanlero.puls.updates");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        PulsActivity activity = Robolectric.buildActivity(PulsActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The plate is the last child of the content view, and its video surface is that plate's
        // first child.
        SurfaceView video = (SurfaceView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(video).getFakeSurfaceHolder();
        // Fires surfaceCreated on each callback, since the fake holder never reports a surface by
        // itself.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // 100 ms is past the first frame scheduled at 40 ms.
        later(100);

        System.out.println("boot plate: showing " + PulsBootVideo.isShowing());
        PulsBootVideo.progress(0.5f);
        PulsBootVideo.finish();
        // 3 s of looper time after finish, more than the tests give the plate to leave.
        later(3000);
        System.out.println("boot plate: after progress 0.5, finish and 3 s, showing " + PulsBootVideo.isShowing());

        Display.Mode mode = activity.getWindowManager().getDefaultDisplay().getMode();
        // Two modes at the current size; as in PulsDisplayTest, 24 fps on them resolves to 24 Hz,
        // a fifth of 120.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, mode.getPhysicalWidth(), mode.getPhysicalHeight(), 60f),
                new Display.Mode(2, mode.getPhysicalWidth(), mode.getPhysicalHeight(), 120f));
        float rate = PulsDisplay.supportedRate(activity, 24);
        PulsDisplay.request(activity, rate);
        System.out.println("refresh rate: for 24 fps on 60/120 Hz " + rate + ", window asks "
                + activity.getWindow().getAttributes().preferredRefreshRate);

        PulsHaptics.initialize(activity);
        // 40 ms between pulses keeps each one clear of the rate limit seen in PulsHapticsTest.
        for (int strength = 0; strength < 5; strength++) {
            PulsHaptics.play(1, strength);
            later(40);
        }
        System.out.println("haptics: status " + PulsHaptics.status() + ", accepted " + PulsHaptics.acceptedCount()
                + ", suppressed " + PulsHaptics.suppressedCount());

        Mp3Decoder.register();
        try (RadioServer server = new RadioServer()) {
            PulsRadio.start();
            // Real time, not looper time, since the radio fills its queue while the test thread
            // sleeps.
            Thread.sleep(1000);
            int queued = PulsRadio.queued();
            // take hands out at most the count that queued has just reported.
            float[] block = PulsRadio.take();
            System.out.println("webradio: " + queued + " samples queued, took " + block.length + ", error '"
                    + PulsRadio.error() + "'");
            PulsRadio.stop();
            // After stop, error reports that the radio stopped.
            System.out.println("webradio: " + PulsRadio.error());
        }

        // The cover lies under covers/; PulsShareTest shows that a cover outside it is refused.
        File cover = new File(activity.getExternalFilesDir(null), "covers/song.png");
        cover.getParentFile().mkdirs();
        Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.rgb(40, 90, 160));
        try (FileOutputStream output = new FileOutputStream(cover)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        PulsShare.initialize(activity);
        String key = PulsShare.prepare(new JSONObject().put("song", "song_01").put("coverPath", cover.getPath())
                .put("rank", 4).put("rankName", "Diamant").put("title", "Erster Auftritt").put("difficulty", "Normal")
                .put("mode", "Beat").put("accuracy", "97.2%").put("score", "812400").put("combo", "412")
                .put("plus", 380).put("perfect", 220).put("good", 40).put("misses", 3).toString());
        // Polls until the card is ready or an error is set, whichever comes first.
        while (!new JSONObject(PulsShare.state()).getBoolean("ready") && PulsShare.lastError().isEmpty())
            Thread.sleep(20);
        System.out.println("result card: " + PulsShare.state());
        // evidence copies the finished card to the given path under the external files directory.
        System.out.println("result card: shared " + PulsShare.share(key) + ", copied " + PulsShare.evidence(key,
                new File(activity.getExternalFilesDir(null), "cards/" + key + ".png").getPath()));

        // The host's DownloadManager gives its first request id 0, which means "no job" here.
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/")));
        PulsUpdates.init(activity);
        // Version code 37 is above the installed 36, and the URL keeps the host and the release
        // segment r7 that PulsUpdatesTest checks.
        System.out.println("update: installed " + PulsUpdates.installedCode() + ", offer taken " + PulsUpdates.offer(
                new JSONObject().put("versionCode", 37).put("version", "0.37.0").put("release", "r7")
                        .put("sha256", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef")
                        .put("bytes", 5_000_000)
                        .put("downloadUrl", "https://updates.example/assets/spiel/20261016-3d/puls/r7/puls.apk")
                        .toString()));
        // download(false) asks for the automatic download, which PulsUpdatesTest shows is limited
        // to Wi-Fi and not metered.
        System.out.println("update: download " + PulsUpdates.download(false) + ", " + PulsUpdates.state());
        PulsUpdates.cancel();
        // cancel brings the state back to available.
        System.out.println("update: cancelled, " + PulsUpdates.state());
    }
}
