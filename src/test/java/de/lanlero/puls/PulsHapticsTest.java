/*
 * Tests PulsHaptics against Robolectric's vibrator. Each strength from 0 to 4 maps to a fixed
 * waveform, or to a composition when the vibrator reports the needed primitives. A short gap after
 * each accepted pulse drops some of the next ones, and status and the suppressed count follow the
 * haptic feedback setting and whether a vibrator exists. lastPulse is reset so the gap starts anew
 * in each test.
 */
package de.lanlero.puls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibrationEffect.Composition;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PulsHapticsTest {
    private Activity activity;
    /**
     * Records the last pattern or composition played, which each assertion reads right after play.
     */
    private ShadowVibrator vibrator;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(PulsActivity.class).setup().get();
        vibrator = Shadows.shadowOf(activity.getSystemService(Vibrator.class));
        // The clock starts anew in each test, the statics do not: a fresh start for the rate limit.
        ReflectionHelpers.setStaticField(PulsHaptics.class, "lastPulse", 0L);
    }

    private static void later(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAWaveformForEachStrength() {
        PulsHaptics.initialize(activity);
        // Each pattern starts with a 0 ms wait and then alternates on and off; strength 3 is the
        // only one with three pulses.
        long[][] durations = {{0, 4, 7, 4}, {0, 4, 7, 4}, {0, 4, 10, 4}, {0, 6, 4, 12, 14, 10}, {0, 4, 4, 4}};
        int accepted = PulsHaptics.acceptedCount();
        for (int strength = 0; strength < 5; strength++) {
            PulsHaptics.play(1, strength);
            assertArrayEquals(durations[strength], vibrator.getPattern());
            // 40 ms moves the clock past the gap, so the next strength is played, not dropped.
            later(40);
        }
        assertEquals(accepted + 5, PulsHaptics.acceptedCount());
    }

    @Test
    public void playsACompositionWhenPrimitivesAreSupported() {
        // With these four primitives supported, play uses compositions instead of waveforms.
        vibrator.setSupportedPrimitives(Arrays.asList(Composition.PRIMITIVE_TICK, Composition.PRIMITIVE_LOW_TICK,
                Composition.PRIMITIVE_THUD, Composition.PRIMITIVE_QUICK_RISE));
        PulsHaptics.initialize(activity);
        int[][] primitives = {{Composition.PRIMITIVE_LOW_TICK}, {Composition.PRIMITIVE_THUD},
                {Composition.PRIMITIVE_THUD, Composition.PRIMITIVE_LOW_TICK}, {Composition.PRIMITIVE_QUICK_RISE},
                {Composition.PRIMITIVE_LOW_TICK}};
        for (int strength = 0; strength < 5; strength++) {
            PulsHaptics.play(1, strength);
            List<ShadowVibrator.PrimitiveEffect> played = vibrator.getPrimitiveSegmentsInPrimitiveEffects();
            int[] ids = played.stream().mapToInt(effect -> effect.id).toArray();
            assertArrayEquals("strength " + strength, primitives[strength], ids);
            later(40);
        }
        // Strength 2: body at 0.76, then the tick at 0.55 of it, 14 ms later.
        PulsHaptics.play(1, 2);
        List<ShadowVibrator.PrimitiveEffect> played = vibrator.getPrimitiveSegmentsInPrimitiveEffects();
        // The loop's last wait cleared the gap, so this play went through; the tick's 0.418 below
        // is 0.76 × 0.55.
        assertEquals(0.76f, played.get(0).scale, 0.001f);
        assertEquals(0.418f, played.get(1).scale, 0.001f);
        assertEquals(14, played.get(1).delay);
    }

    @Test
    public void limitsTheRateAndFollowsTheSettingAndTheVibrator() {
        PulsHaptics.initialize(activity);
        int accepted = PulsHaptics.acceptedCount(), suppressed = PulsHaptics.suppressedCount();
        PulsHaptics.play(1, 1);
        // Inside the gap: the same rank and strength 4 drop silently, a higher rank passes.
        PulsHaptics.play(1, 1);
        PulsHaptics.play(1, 4);
        // Only the first pulse counted: the repeat at strength 1 and the pulse at strength 4 were
        // dropped inside the gap.
        assertEquals(accepted + 1, PulsHaptics.acceptedCount());
        PulsHaptics.play(1, 3);
        assertEquals(accepted + 2, PulsHaptics.acceptedCount());
        // Drops inside the gap are not counted as suppressed.
        assertEquals(suppressed, PulsHaptics.suppressedCount());

        later(40);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        // Status is 2 when the haptic feedback setting is off, 1 when it is on, and 0 below when
        // there is no vibrator.
        assertEquals(2, PulsHaptics.status());
        PulsHaptics.play(1, 2);
        // A pulse with feedback off counts as suppressed, not accepted.
        assertEquals(suppressed + 1, PulsHaptics.suppressedCount());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        assertEquals(1, PulsHaptics.status());

        PulsHaptics.cancel();
        assertTrue(vibrator.isCancelled());

        vibrator.setHasVibrator(false);
        assertEquals(0, PulsHaptics.status());
        PulsHaptics.play(1, 2);
        assertEquals(suppressed + 2, PulsHaptics.suppressedCount());
        // Without a vibrator the pulse is suppressed and the accepted count stays where it was.
        assertEquals(accepted + 2, PulsHaptics.acceptedCount());
    }
}
