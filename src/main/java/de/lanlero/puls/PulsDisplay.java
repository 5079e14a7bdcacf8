/*
 * Finds, among the display's modes at the current resolution, the highest frame rate that a mode
 * can show as a whole divisor of its refresh rate without exceeding the source, and requests a
 * rate for the activity window and for every SurfaceView in its view tree. supportedRate only
 * queries the display; request posts to the UI thread and hands the rate to apply, which walks the
 * views recursively.
 */
package de.lanlero.puls;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/// Refresh-rate helpers: pick a panel rate that suits a source frame rate and
/// request it for the window and its surfaces.
public final class PulsDisplay {
    /**
     * Example: source 24 with 60 Hz and 120 Hz modes gives 60/3 = 20 and 120/5 = 24, so 24 is
     * returned, the effective rate and not the panel rate.
     */
    public static float supportedRate(final Activity activity, final int source) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        float best = 0;
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                    || mode.getPhysicalHeight() != current.getPhysicalHeight())
                continue;

            float rate = mode.getRefreshRate();
            // The smallest repeat count for which rate/repeat is not above the source by half a
            // hertz or more; at 59.94 Hz and source 30 it is 2, giving 29.97.
            int repeat = Math.max(1, (int) Math.ceil((rate - 0.5f) / source));
            float possible = rate / repeat;
            if (possible > best)
                best = possible;
        }

        // If no mode gave a rate, the display's current refresh rate is returned.
        return best > 0 ? best : display.getRefreshRate();
    }

    public static void request(final Activity activity, final float rate) {
        activity.runOnUiThread(() -> {
            try {
                WindowManager.LayoutParams parameters =
                        activity.getWindow().getAttributes();
                // The window-level hint, applied by setAttributes on the next line.
                parameters.preferredRefreshRate = rate;
                activity.getWindow().setAttributes(parameters);
                apply(activity.getWindow().getDecorView(), rate);
            } catch (RuntimeException exception) {
                Log.w("PulsDisplay", "Refresh-rate request unavailable", exception);
            }
        });
    }

    private static void apply(final View view, final float rate) {
        // Frame-rate hints on surfaces need API 30 or later; older releases rely on the window
        // hint alone.
        if (view instanceof SurfaceView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Surface surface = ((SurfaceView) view).getHolder().getSurface();
            // A surface that does not yet exist is skipped and does not receive this request.
            if (surface.isValid()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31 the change is asked to happen only if it is seamless.
                    surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                            Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
                } else {
                    surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                }
            }
        }

        // Recursion covers every nested SurfaceView under the decor view.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                apply(group.getChildAt(index), rate);
        }
    }
}
