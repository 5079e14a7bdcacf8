/*
 * Checks PulsDisplay against display modes set per test: supportedRate picks a refresh rate for a
 * wanted frame rate from the modes at the current resolution, and request writes a rate into the
 * window's preferred refresh rate.
 */
package de.lanlero.puls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class PulsDisplayTest {
    private Activity activity;
    private int width, height;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(PulsActivity.class).setup().get();
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        width = current.getPhysicalWidth();
        height = current.getPhysicalHeight();
    }

    private void modes(float... rates) {
        Display.Mode[] modes = new Display.Mode[rates.length + 1];
        for (int index = 0; index < rates.length; index++)
            modes[index] = new Display.Mode(index + 1, width, height, rates[index]);
        // Another resolution, which is ignored.
        modes[rates.length] = new Display.Mode(rates.length + 1, width * 2, height * 2, 144f);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    @Test
    public void picksTheBestRateAndRequestsIt() {
        modes(60f, 120f);
        // Each result divides a listed rate exactly: 120 / 5 = 24 and 60 / 2 = 30.
        assertEquals(24f, PulsDisplay.supportedRate(activity, 24), 0.001f);
        assertEquals(30f, PulsDisplay.supportedRate(activity, 30), 0.001f);

        PulsDisplay.request(activity, 24f);
        // Compared with delta 0: the window must hold exactly the rate passed to request.
        assertEquals(24f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
    }

    @Test
    public void keepsAFractionalRateAndFallsBackToTheDisplay() {
        modes(59.94f);
        // 59.94 / 2 = 29.97, so a fractional rate is kept instead of being rounded to 30.
        assertEquals(29.97f, PulsDisplay.supportedRate(activity, 30), 0.001f);
        // With no rates only the double-size mode is left, so no mode matches the display's
        // resolution.
        modes();
        Display display = activity.getWindowManager().getDefaultDisplay();
        assertEquals(display.getRefreshRate(), PulsDisplay.supportedRate(activity, 24), 0f);
    }
}
