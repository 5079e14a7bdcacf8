/*
 * Puts a full-screen black plate over the activity's content that shows a still from the assets
 * until a muted boot video renders on a SurfaceView, and shows a progress line once the intro part
 * has played. The static entry points post onto the main thread and act on the single instance in
 * current: attach raises it, progress feeds the line and finish marks the boot as done. The plate
 * leaves only when finishRequested and introDone are both set. maybeLeave freezes the current
 * frame with PixelCopy, fadeOut may fade the blur still in, revealMenu fades the root, and remove
 * detaches it and releases the player. Player errors, a lost surface, the activity's destruction
 * and the 30 s timer all end through remove or the same exit path.
 */
package de.lanlero.puls;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Full-screen boot plate: a still placeholder, covered by the boot video once
 * it renders, with a progress line after the intro. When the boot finishes and
 * the intro is over, the last frame is frozen, optionally blurred in, and the
 * plate fades out. A safety exit fires after 30 s.
 */
public final class PulsBootVideo {
    private static final String TAG = "PulsBootVideo";

    // Displays at least this wide relative to their height get the wide cut,
    // if the layout provides one.
    private static final float WIDE_FROM_ASPECT = 0.62f;
    /**
     * Duration of the final root fade in revealMenu.
     */
    private static final long FADE_MS = 420;
    /**
     * Duration of the focus pull, in which the blur still fades in and the progress line fades
     * out.
     */
    private static final long BLUR_MS = 380;
    /**
     * Interval at which poll compares the playback position with loopMs.
     */
    private static final long POLL_MS = 80;
    /**
     * After this delay the safety exit forces both exit conditions.
     */
    private static final long SAFETY_MS = 30_000;

    /**
     * Main-thread handler that runs the posted progress and finish work, the poll loop and the
     * safety timer on the UI thread.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The single instance; remove does not clear it, which is why isShowing also checks removed.
     */
    private static PulsBootVideo current;
    /**
     * Set before construction, so attach is not retried after a construction that failed.
     */
    private static boolean attachedOnce;

    /**
     * Used only for the timings written to the log.
     */
    private final long startedAt = System.currentTimeMillis();
    private final Activity activity;
    private final Cut cut;
    private final FrameLayout root;
    private final SurfaceView video;
    private final ImageView cover;
    private final ImageView blur;
    private final ProgressLine line;
    private MediaPlayer player;

    /**
     * Set once maybeLeave starts the exit; it stops poll and keeps surfaceDestroyed from calling
     * remove.
     */
    private boolean leaving;
    /**
     * Terminal flag, set only by remove; every later step checks it and returns.
     */
    private boolean removed;
    private boolean finishRequested;
    /**
     * Highest progress seen so far, in [0, 1].
     */
    private float progress;

    /** True while the boot plate exists. */
    public static boolean isShowing() {
        return current != null && !current.removed;
    }

    /** Boot progress in [0, 1]; the line eases toward it. */
    public static void progress(final float value) {
        // current is read when the posted task runs, so a call made before attach, or after a
        // failed attach, is dropped.
        ui.post(() -> {
            PulsBootVideo view = current;
            if (view != null)
                view.setProgress(value);
        });
    }

    /**
     * Fills the line and leaves if the intro is already done; otherwise the exit waits for poll, a
     * tap or the safety timer.
     */
    public static void finish() {
        ui.post(() -> {
            PulsBootVideo view = current;
            if (view == null)
                return;

            Log.i(TAG, "finish after " + (System.currentTimeMillis() - view.startedAt) + " ms");
            view.finishRequested = true;
            view.setProgress(1.0f);
            view.maybeLeave();
        });
    }

    static void attach(final Activity activity) {
        // The plate is raised at most once.
        if (attachedOnce)
            return;

        attachedOnce = true;
        try {
            // The constructor throws if layout.properties is missing or a required number is
            // absent or malformed; the plate then never appears and isShowing stays false.
            current = new PulsBootVideo(activity);
            Log.i(TAG, "attached");
        } catch (Throwable exception) {
            Log.w(TAG, "Boot video unavailable", exception);
            current = null;
        }
    }

    /**
     * Only the activity that hosts the plate removes it.
     */
    static void destroyed(final Activity activity) {
        PulsBootVideo view = current;
        if (view != null && view.activity == activity)
            view.remove("activity destroyed");
    }

    private static Cut chooseCut(final Activity activity) throws Exception {
        Properties properties = new Properties();
        try (InputStream input = activity.getAssets().open("pulsboot/layout.properties")) {
            properties.load(input);
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Example: 1080x2400 gives 0.45, so the tall cut; 1600x2560 gives 0.625, so the wide cut
        // if wide.video is set. Math.max(1, ...) guards against a zero height.
        float aspect = (float) metrics.widthPixels / Math.max(1, metrics.heightPixels);
        boolean wide = aspect >= WIDE_FROM_ASPECT && properties.getProperty("wide.video") != null;

        Log.i(TAG, "cut " + (wide ? "wide" : "tall") + " for "
                + metrics.widthPixels + "x" + metrics.heightPixels);
        return new Cut(properties, wide ? "wide" : "tall");
    }

    private PulsBootVideo(final Activity activity) throws Exception {
        this.activity = activity;
        cut = chooseCut(activity);

        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // A clickable root takes every tap, so taps reach onTap and not the content below.
        root.setClickable(true);
        root.setOnClickListener(view -> onTap());

        video = new SurfaceView(activity);
        // The media-overlay surface still sits behind the window itself, so cover, blur and line,
        // which are drawn in the window, stay above the video.
        video.setZOrderMediaOverlay(true);
        cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.FIT_XY);
        try (InputStream input = activity.getAssets().open("pulsboot/" + cut.first)) {
            // A missing placeholder is only logged, and the plate stays black until the video
            // renders.
            cover.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (Exception exception) {
            Log.w(TAG, "No placeholder", exception);
        }

        blur = new ImageView(activity);
        blur.setScaleType(ImageView.ScaleType.FIT_XY);
        blur.setVisibility(View.INVISIBLE);
        if (cut.blur != null) {
            try (InputStream input = activity.getAssets().open("pulsboot/" + cut.blur)) {
                blur.setImageBitmap(BitmapFactory.decodeStream(input));
            } catch (Exception exception) {
                Log.w(TAG, "No blur still", exception);
            }
        }

        line = new ProgressLine(activity, cut);

        // Adding order sets drawing order: video at the bottom, then cover, blur and the line on
        // top.
        root.addView(video);
        root.addView(cover);
        root.addView(blur);
        root.addView(line, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Every layout pass recomputes the fit from the root's size.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) ->
                fit(right - left, bottom - top));

        activity.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Playback starts only once the surface exists, because setDisplay needs its holder.
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                start(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Outside a deliberate exit, losing the surface ends the plate.
                if (!leaving)
                    remove("surface destroyed");
            }
        });

        // Safety exit.
        ui.postDelayed(() -> {
            // Forces both exit conditions, so maybeLeave runs even if finish never arrived or
            // playback never reached loopMs.
            if (!removed) {
                Log.w(TAG, "safety exit");
                finishRequested = true;
                introDone = true;
                maybeLeave();
            }
        }, SAFETY_MS);
    }

    private void fit(final int width, final int height) {
        // Skips the zero-size layout passes that happen before the root is measured.
        if (width <= 0 || height <= 0)
            return;

        // Scale the cut to cover the view...
        float factor = Math.max(width / (float) cut.w, height / (float) cut.h);
        // ...but never so far that the safe area leaves it.
        factor = Math.min(factor, Math.min(width / (float) cut.safeW,
                height / (float) cut.safeH));
        // Example: cut 1080x1920 with safe 1000,1800 in a 1080x2400 view gives a cover factor of
        // max(1.0, 1.25) = 1.25, capped at min(1.08, 1.33) = 1.08, so 1166x2074 at left -43, top
        // 163.
        int newWidth = Math.round(cut.w * factor);
        int newHeight = Math.round(cut.h * factor);
        // An unchanged size and place leaves the layout params alone on repeated layout passes.
        if (newWidth == videoWidth && newHeight == videoHeight
                && (width - newWidth) / 2 == videoLeft && (height - newHeight) / 2 == videoTop)
            return;

        videoWidth = newWidth;
        videoHeight = newHeight;
        // The offsets are negative where the cut overflows the view; centring crops equally on
        // both sides.
        videoLeft = (width - newWidth) / 2;
        videoTop = (height - newHeight) / 2;
        video.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER));
        cover.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER));
        blur.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER));
        // The line gets the same offset and factor, so cut-pixel positions land on the matching
        // video pixels.
        line.place(videoLeft, videoTop, factor);

        Log.i(TAG, "fit " + newWidth + "x" + newHeight + " in " + width + "x" + height);
    }

    private void start(final SurfaceHolder holder) {
        // A second surfaceCreated, or one that arrives after remove, does not create another
        // player.
        if (player != null || removed)
            return;

        try {
            // Assigned at once, so the guard in start and a later releasePlayer both see it, even
            // if setSource throws.
            MediaPlayer newPlayer = player = new MediaPlayer();
            setSource(newPlayer, "pulsboot/" + cut.video);
            newPlayer.setDisplay(holder);
            newPlayer.setVolume(0, 0);
            newPlayer.setScreenOnWhilePlaying(true);
            newPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                Log.w(TAG, "player error " + what + "/" + extra);
                // Any player error ends the plate instead of leaving it black.
                remove("player error");
                return true;
            });
            // Once real frames arrive, the placeholder is hidden.
            newPlayer.setOnInfoListener((mediaPlayer, what, extra) -> {
                // Only the first rendering start counts; rendering also permits the frame copy in
                // maybeLeave.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && !rendering) {
                    rendering = true;
                    ui.postDelayed(() -> cover.setVisibility(View.INVISIBLE), 50);
                    Log.i(TAG, "video rendering after " + (System.currentTimeMillis() - startedAt) + " ms");
                }

                return false;
            });
            newPlayer.setOnPreparedListener(mediaPlayer -> {
                // Polling starts only after playback has begun, so the intro check sees real
                // positions.
                mediaPlayer.start();
                poll();
            });
            newPlayer.setOnCompletionListener(mediaPlayer -> {
                // The video loops over [loopMs, end] — the intro plays once.
                try {
                    // Example: with loopMs 4000, every completion seeks to 4000 and restarts;
                    // state errors in a player that is no longer usable are ignored.
                    mediaPlayer.seekTo(cut.loopMs);
                    mediaPlayer.start();
                } catch (IllegalStateException ignored) {
                }
            });
            newPlayer.prepareAsync();
        } catch (Exception exception) {
            Log.w(TAG, "Boot video failed", exception);
            remove("start failed");
        }
    }

    private boolean rendering;

    /**
     * Plays the asset from its descriptor; if the descriptor is unavailable,
     * the asset is copied to the cache and played from there.
     */
    private void setSource(final MediaPlayer player, final String asset) throws Exception {
        try (AssetFileDescriptor descriptor = activity.getAssets().openFd(asset)) {
            // The descriptor's offset and length locate the asset inside the APK.
            player.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return;
        } catch (FileNotFoundException compressedSource) {
            // Assets inside the APK are usually stored compressed; the descriptor
            // call refuses them, streaming does not.
        }

        // The cache name is the asset path with slashes replaced, e.g. pulsboot/x.mp4 becomes
        // pulsboot-x.mp4.
        File copy = new File(activity.getCacheDir(), asset.replace('/', '-'));
        // A copy left by an earlier run is reused as it stands; it is written under another name
        // and renamed once whole, so a failed or cut-off copy is never taken for it.
        if (!copy.exists()) {
            File partial = new File(copy.getPath() + ".part");
            try (InputStream input = activity.getAssets().open(asset);
                 OutputStream output = new FileOutputStream(partial)) {
                // Copies in 64 KiB chunks until read returns no more bytes.
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) > 0; )
                    output.write(buffer, 0, read);
            }
            partial.renameTo(copy);
        }

        player.setDataSource(copy.getAbsolutePath());
    }

    /**
     * Reschedules itself every POLL_MS until the plate leaves, is removed or has no player.
     */
    private void poll() {
        if (removed || leaving || player == null)
            return;

        try {
            // Fires 40 ms early to allow for poll granularity: with loopMs 4000, any position from
            // 3960 counts. After a skip the seek puts the position at loopMs, so the next poll
            // fires.
            if (!introDone && player.getCurrentPosition() >= cut.loopMs - 40) {
                introDone = true;
                // The intro is over; show the progress line.
                line.reveal();
                maybeLeave();
            }
        } catch (IllegalStateException ignored) {
        }

        // Polling continues after introDone only to keep the loop alive until leaving or removed
        // stops it.
        ui.postDelayed(this::poll, POLL_MS);
    }

    private boolean introDone;

    private void onTap() {
        // A finished boot leaves at once; otherwise a tap skips the intro.
        if (finishRequested) {
            introDone = true;
            maybeLeave();
            return;
        }

        // A skip only seeks; introDone is set by the next poll, which then reveals the line.
        if (introDone || skipped || player == null)
            return;

        // Set once, so later taps do not seek again.
        skipped = true;
        try {
            player.seekTo(cut.loopMs);
        } catch (IllegalStateException ignored) {
        }
    }

    private boolean skipped;

    private void setProgress(final float value) {
        // Clamped to at most 1 and never lowered: 0.6 followed by 0.4 keeps 0.6, and 1.3 becomes
        // 1.0.
        progress = Math.max(progress, Math.min(1.0f, value));
        line.setTarget(progress);
    }

    private int videoWidth;
    private int videoHeight;
    private int videoLeft;
    private int videoTop;

    private void maybeLeave() {
        // Called from finish, poll, onTap and the safety timer; the guards let the exit start only
        // once.
        if (leaving || removed || !finishRequested || !introDone)
            return;

        leaving = true;
        // Once leaving, taps no longer skip or leave.
        root.setClickable(false);
        Log.i(TAG, "leaving after " + (System.currentTimeMillis() - startedAt) + " ms");

        // Copy the video's current frame into the placeholder so the exit
        // continues from it.
        if (rendering && videoWidth > 0) {
            try {
                // The bitmap matches the video view's size, so the copied frame fits the cover
                // exactly.
                Bitmap frame = Bitmap.createBitmap(videoWidth, videoHeight,
                        Bitmap.Config.ARGB_8888);
                // The result arrives on the ui handler; on failure the plain fade runs with the
                // paused video still showing.
                PixelCopy.request(video, frame, result -> {
                    if (result != PixelCopy.SUCCESS) {
                        fadeOut();
                        return;
                    }

                    // The cover shares the video's layout params, so the frozen frame lands on the
                    // same pixels.
                    cover.setImageBitmap(frame);
                    cover.setVisibility(View.VISIBLE);
                    // Wait a few frames so the frozen frame is on screen first.
                    cover.postOnAnimation(() -> cover.postOnAnimation(() ->
                            cover.postOnAnimation(this::fadeOut)));
                }, ui);
                // On success fadeOut runs only from the callback.
                return;
            } catch (RuntimeException exception) {
                Log.w(TAG, "frame copy failed", exception);
            }
        }

        fadeOut();
    }

    private void fadeOut() {
        if (removed)
            return;

        // The cover is visible either with the frozen frame or because the video never rendered.
        boolean coverVisible = cover.getVisibility() == View.VISIBLE;
        if (player != null) {
            try {
                // Pausing keeps the video still if it stays on screen through the fade.
                player.pause();
            } catch (Exception ignored) {
            }
        }

        if (coverVisible) {
            // The frozen frame stands in for the video.
            video.setVisibility(View.GONE);
            // With the cover in front, the video view and the player are no longer needed.
            releasePlayer();
        }

        // The focus pull needs a decoded blur still as well as a visible cover; otherwise the root
        // simply fades.
        if (coverVisible && blur.getDrawable() != null) {
            // Focus pull: the blurred still fades in over the frozen frame
            // while the progress line fades out.
            blur.setAlpha(0);
            blur.setVisibility(View.VISIBLE);
            line.animate().alpha(0).setDuration(BLUR_MS).start();
            blur.animate().alpha(1)
                    .setDuration(BLUR_MS).setInterpolator(new DecelerateInterpolator(1.4f))
                    .withEndAction(this::revealMenu)
                    .start();
            Log.i(TAG, "focus pull");
        } else {
            revealMenu();
        }
    }

    /** Dissolves the black plate into the real menu. */
    private void revealMenu() {
        if (removed)
            return;

        // Without the black background the menu shows at once wherever the stills do not cover the
        // view, while the stills fade with the root's alpha.
        root.setBackgroundColor(Color.TRANSPARENT);
        root.animate().alpha(0).setDuration(FADE_MS).setInterpolator(new DecelerateInterpolator(1.6f))
                .withEndAction(() -> remove("done"))
                .start();
    }

    private void releasePlayer() {
        MediaPlayer current = player;
        if (current == null)
            return;

        try {
            current.release();
        } catch (Exception ignored) {
        }

        // Cleared, so that start may create a player again and poll stops.
        player = null;
    }

    /**
     * Idempotent end of the plate, reached from every exit path; it releases the player and
     * detaches the root.
     */
    private void remove(final String cause) {
        if (removed)
            return;

        removed = true;
        Log.i(TAG, "removed: " + cause + " after " + (System.currentTimeMillis() - startedAt) + " ms");
        releasePlayer();

        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null)
            parent.removeView(root);
    }

    /**
     * The boot progress line, drawn at the cut's line position once the intro
     * is over.
     */
    private static final class ProgressLine extends View {
        private final Cut cut;
        private final Paint track = new Paint();
        private final Paint fill = new Paint();
        private final Paint glow = new Paint();

        /**
         * Offset of the fitted video in view pixels, set by place.
         */
        private float left;
        private float top;
        /**
         * Fit factor from cut pixels to view pixels.
         */
        private float scale = 1f;
        private float target;
        /**
         * Drawn progress, which eases toward target one step per frame.
         */
        private float value;
        private boolean visible;
        /**
         * Fade-in level from 0 to 1 after reveal.
         */
        private float shown;

        ProgressLine(final Context context, final Cut cut) {
            super(context);
            this.cut = cut;
            track.setColor(Color.rgb(0x3a, 0x2a, 0x14));
            fill.setColor(Color.rgb(0xf0, 0xb8, 0x66));
            glow.setColor(Color.argb(0x46, 0xf0, 0xb8, 0x66));
        }

        /**
         * Called from fit, so the line follows every change of the video's size.
         */
        void place(final float newLeft, final float newTop, final float factor) {
            left = newLeft;
            top = newTop;
            scale = factor;
            invalidate();
        }

        void setTarget(final float value) {
            // A target set before reveal is kept; drawing waits for visible.
            target = value;
            postInvalidateOnAnimation();
        }

        void reveal() {
            visible = true;
            postInvalidateOnAnimation();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            if (!visible)
                return;

            // Rises 0.08 per frame, so the fade-in takes 13 frames to reach 1.
            shown = Math.min(1, shown + 0.08f);
            // Moves 15% of the remaining gap each frame: from 0 toward 1 it draws 0.15, then
            // 0.2775, and so on.
            value += (target - value) * 0.15f;

            float x0 = left + cut.lineX0 * scale;
            float x1 = left + cut.lineX1 * scale;
            float y = top + cut.lineY * scale;
            // Four cut pixels thick, but at least 2 view pixels: a factor of 0.4 gives 2.
            float thickness = Math.max(2, 4 * scale);

            int alpha = Math.round(255 * shown);
            track.setAlpha(alpha);
            fill.setAlpha(alpha);
            // The glow peaks at alpha 70, a soft halo around the fill.
            glow.setAlpha(Math.round(70 * shown));

            canvas.drawRect(x0, y, x1, y + thickness, track);
            float fillEnd = x0 + (x1 - x0) * value;
            // The glow band reaches one thickness above and one below the track.
            canvas.drawRect(x0, y - thickness, fillEnd, y + thickness * 2, glow);
            canvas.drawRect(x0, y, fillEnd, y + thickness, fill);

            // Keeps requesting frames until the fade-in is complete and value is within 0.002 of
            // target.
            if (shown < 1 || Math.abs(target - value) > 0.002f)
                postInvalidateOnAnimation();
        }
    }

    /** One cut: the video plus its stills, size and progress line position. */
    private static final class Cut {
        final String video;
        /** Sharp first frame — the placeholder until the video covers it. */
        final String first;
        /** Blurred still for the focus pull; null = no focus pull. */
        final String blur;
        final int w, h;
        /** Safe content extents; cap the fit scale. Default to w, h. */
        final int safeW, safeH;
        final int loopMs;
        // The progress line in cut pixels: left edge, right edge, row.
        final float lineX0, lineX1, lineY;

        /**
         * Reads the keys prefixed with which. A missing w, h or loopMs makes parseInt throw, and a
         * missing line makes split throw; either failure propagates to attach.
         */
        Cut(final Properties p, final String which) {
            video = p.getProperty(which + ".video");
            first = p.getProperty(which + ".first");
            blur = p.getProperty(which + ".blur");
            w = Integer.parseInt(p.getProperty(which + ".w"));
            h = Integer.parseInt(p.getProperty(which + ".h"));
            // Without a safe key the cap is the cut's own size, e.g. "1080,1920".
            String[] safe = p.getProperty(which + ".safe", w + "," + h).split(",");
            safeW = Integer.parseInt(safe[0]);
            safeH = Integer.parseInt(safe[1]);
            loopMs = Integer.parseInt(p.getProperty(which + ".loopMs"));
            // Expects three comma-separated numbers in cut pixels: left edge, right edge, row.
            String[] line = p.getProperty(which + ".line").split(",");
            lineX0 = Float.parseFloat(line[0]);
            lineX1 = Float.parseFloat(line[1]);
            lineY = Float.parseFloat(line[2]);
        }
    }
}
