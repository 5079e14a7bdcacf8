/*
 * Tests the boot plate that PulsActivity attaches. launch builds the activity, finds the plate and
 * its video surface, fires surfaceCreated and lets the main looper run. Time moves only through
 * later, which idles the paused looper, so every timeout the plate sets is stepped by hand. The
 * statics are reset before each test so each one starts as a new process would, and assertGone
 * checks all three signs of removal together.
 */
package de.lanlero.puls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PulsBootVideoTest {
    /** The progress line's track colour. */
    private static final int TRACK = Color.rgb(0x3a, 0x2a, 0x14);
    /**
     * The activity of the last launch; destroying it ends the plate in one test.
     */
    private ActivityController<PulsActivity> controller;
    private ViewGroup root;
    private ShadowMediaPlayer player;

    /** An activity whose assets lack the boot layout. */
    public static class WithoutAssets extends PulsActivity {
        @Override
        public AssetManager getAssets() {
            // An empty asset manager, so opening the boot layout fails.
            return new AssetManager();
        }
    }

    @Before
    public void start() {
        // A new app process: the plate's statics start empty.
        ReflectionHelpers.setStaticField(PulsBootVideo.class, "current", null);
        ReflectionHelpers.setStaticField(PulsBootVideo.class, "attachedOnce", false);
        // The device's player: a 3 s video whose first frame renders 40 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        // Each new player overwrites player, so the tests see the last one created.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
    }

    private void launch() {
        controller = Robolectric.buildActivity(PulsActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The plate's root is the last child of the content view, where it lies on top of the
        // activity's own views.
        root = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        SurfaceView video = (SurfaceView) root.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(video).getFakeSurfaceHolder();
        // The fake holder reports no surface on its own; calling surfaceCreated on each callback
        // hands the plate its surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // 100 ms passes the render-start info scheduled at 40 ms.
        later(100);
    }

    private static void later(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the plate a few times, so the line has faded in. */
    private Bitmap screen() {
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 15; frame++)
            root.draw(new Canvas(screen));
        return screen;
    }

    /** Tells whether the line's track shows. */
    private boolean lineShows() {
        Bitmap screen = screen();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        // Only an exact match counts, so a line still fading in and blended with what lies behind
        // it does not show.
        for (int pixel : pixels)
            if (pixel == TRACK) return true;
        return false;
    }

    private void assertGone() {
        assertFalse(PulsBootVideo.isShowing());
        assertNull(root.getParent());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void showsTheVideoThenTheLineAndLeavesWhenTheBootFinishes() {
        launch();
        assertTrue(PulsBootVideo.isShowing());
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Straight after launch the video plays but the line has not appeared yet.
        assertFalse(lineShows());

        later(2000);
        assertTrue(lineShows());
        PulsBootVideo.progress(0.5f);
        PulsBootVideo.finish();
        later(1500);
        assertGone();
    }

    @Test
    public void theLineMovesWithTheVideoWhenOnlyTheHeightChanges() {
        launch();
        later(2000);
        // In a tall view the width caps the fit at 0.25: a 270x480 video, with the line's row 1700
        // at 425 below its top, first at 60, then at 50.
        for (int height : new int[] {600, 580}) {
            root.measure(View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 270, height);
        }
        // x 135 is the middle of the 270-wide view; 60 and 50 are the gaps above a centred
        // 480-high video, (600 - 480) / 2 and (580 - 480) / 2, so the line must follow the second
        // layout.
        assertEquals(TRACK, screen().getPixel(135, 50 + 425));
    }

    @Test
    public void aTapSkipsTheIntro() {
        launch();
        root.performClick();
        // The tap gets 300 ms before the boot finishes; after finish, 1 s is enough here for the
        // plate to leave.
        later(300);
        PulsBootVideo.finish();
        later(1000);
        assertGone();
    }

    @Test
    public void leavesBySafetyExitOrWithItsActivity() {
        launch();
        // With launch's 100 ms the plate has run 29.1 s and still shows; by 31.1 s the safety exit
        // has removed it.
        later(29_000);
        assertTrue(PulsBootVideo.isShowing());
        later(2_000);
        assertGone();

        // Resets the statics and player hooks so the second launch behaves like a new process.
        start();
        launch();
        // onDestroy calls PulsBootVideo.destroyed, which must take the plate down at once, since
        // the looper is not advanced before assertGone.
        controller.destroy();
        assertGone();
    }

    @Test
    public void aVideoThatCannotBeOpenedEndsThePlateAndReleasesItsPlayer() {
        // With no media info the shadow player cannot open the source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        launch();
        assertGone();
    }

    @Test
    public void aMissingLayoutShowsNoPlate() {
        Robolectric.buildActivity(WithoutAssets.class).setup();
        // Without a layout no plate is attached, so there is no root or player to check.
        assertFalse(PulsBootVideo.isShowing());
    }
}
