/*
 * Plays short vibration pulses for game events. `initialize` must run first: it stores the
 * activity, turns off the decor view's touch sounds, picks the default vibrator and records which
 * composition primitives it supports. `play` checks `status`, then drops pulses that come too soon
 * unless they outrank the previous one. It then tries a primitive composition and falls back to a
 * short amplitude waveform. Failures set flags that send later calls down the fallback path or
 * stop them, and two counters tally accepted and suppressed pulses.
 */
package de.lanlero.puls;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;

public final class PulsHaptics {
	/**
	 * Every vibrate call passes these attributes, so each pulse is tagged as game sonification.
	 */
	private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

	private static Activity activity;

	/**
	 * Only `initialize` assigns this, so before it runs `status` returns 0 without touching
	 * `activity`.
	 */
	private static Vibrator vibrator;
	/**
	 * Uptime and priority of the last pulse that passed the rate limit, recorded even if the
	 * vibrate call then throws.
	 */
	private static long lastPulse;
	private static int lastPriority;
	private static int accepted;
	private static int suppressed;
	private static boolean primitiveQuickRise;
	private static boolean primitiveLowTick;
	private static boolean primitiveThud;
	private static boolean primitiveTick;
	/**
	 * Set when a waveform vibrate throws; `status` then returns 3, so every later `play` only
	 * counts as suppressed until `initialize` clears it.
	 */
	private static boolean failed;
	private static boolean compositionDisabled;

	public static void initialize(Activity value) {
		activity = value;
		try {
			// The view change is posted to the UI thread because `initialize` may be called from
			// another thread.
			value.runOnUiThread(() -> {
				if (value.getWindow() != null && value.getWindow().getDecorView() != null) value.getWindow().getDecorView().setSoundEffectsEnabled(false);
			});
		} catch (RuntimeException error) {
			Log.w("PulsHaptics", "System touch-sound preference could not be applied", error);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			VibratorManager manager = (VibratorManager) value.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
			vibrator = manager == null ? null : manager.getDefaultVibrator();
		} else vibrator = (Vibrator) value.getSystemService(Context.VIBRATOR_SERVICE);
		// Flags are cleared first so a repeated `initialize` probes the new vibrator afresh
		// instead of keeping old results.
		primitiveQuickRise = primitiveLowTick = primitiveThud = primitiveTick = failed = compositionDisabled = false;
		if (vibrator != null && vibrator.hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			primitiveTick = vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_TICK);
			primitiveThud = vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_THUD);
			primitiveLowTick = vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_LOW_TICK);
			primitiveQuickRise = vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_QUICK_RISE);
		}
	}

	/**
	 * Returns 3 after a failure, 0 with no vibrator, 2 when the system haptic setting is off
	 * (absent counts as on), otherwise 1.
	 */
	public static int status() {
		if (failed) return 3;
		if (vibrator == null || !vibrator.hasVibrator()) return 0;
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0 ? 2 : 1;
	}

	public static void play(int kind, int strength) {
		if (status() != 1) {
			suppressed++;
			return;
		}

		long uptime = SystemClock.uptimeMillis();
		int clamped = Math.max(0, Math.min(4, strength));
		// Priority is strength 0..3 mapped to 1..4, and strength 4 to 0, so strength 4 never
		// outranks anything.
		int priority = clamped == 4 ? 0 : clamped + 1;
		long minimumGap = clamped == 4 ? 32L : 28L;
		// Example: a strength 3 pulse (priority 4) at 100 ms makes a strength 1 pulse (priority 2)
		// at 110 ms drop silently, without counting as suppressed; only a higher priority passes
		// inside the gap.
		if (uptime - lastPulse < minimumGap && priority <= lastPriority) return;

		lastPulse = uptime;
		lastPriority = priority;
		try {
			if (playComposition(kind, clamped)) {
				accepted++;
				return;
			}

			int[] amplitudes = {42, 96, 168, 110, 26};
			// Example: strength 2 with kind 0 gives peak 168*0.55 = 92 and notch 46, played as 4
			// ms at 46, 10 ms at 92, 4 ms at 46.
			int peak = Math.max(1, (int) (amplitudes[clamped] * (kind == 0 ? 0.55F : 1.0F)));
			int notch = Math.max(1, peak / 2);
			long[] durations = clamped == 3 ? new long[] {0, 6, 4, 12, 14, 10} : new long[] {0, 4, clamped == 4 ? 4 : clamped == 2 ? 10 : 7, 4};
			// Strength 3 adds a 14 ms gap and a 10 ms kick at 1.35 times the peak, capped at the
			// 255 maximum; peak 110 gives 148.
			int[] effectAmplitudes = clamped == 3 ? new int[] {0, notch, peak, notch, 0, Math.min(255, (int) (peak * 1.35F))} : new int[] {0, notch, peak, notch};
			vibrator.vibrate(VibrationEffect.createWaveform(durations, effectAmplitudes, -1), ATTRIBUTES);
			accepted++;
		} catch (RuntimeException error) {
			failed = true;
			Log.w("PulsHaptics", "Native touch feedback unavailable", error);
		}
	}

	private static void hapticFeedback(int strength) {
		int preferred = strength == 0 ? HapticFeedbackConstants.CLOCK_TICK : HapticFeedbackConstants.VIRTUAL_KEY;
		boolean accepted = activity.getWindow().getDecorView().performHapticFeedback(
				preferred);
		if (accepted) PulsHaptics.accepted++;
		else suppressed++;
	}

	/**
	 * Returns true once a composition is handed to the vibrator; false means the caller should use
	 * the waveform. Every false return leaves the rate-limit state already updated.
	 */
	private static boolean playComposition(int kind, int strength) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || compositionDisabled) return false;

		// Low tick is preferred over tick, and `body` falls back to the chosen tick when thud is
		// missing; -1 marks no usable primitive.
		int tick = primitiveLowTick ? VibrationEffect.Composition.PRIMITIVE_LOW_TICK : (primitiveTick ? VibrationEffect.Composition.PRIMITIVE_TICK : -1);
		int body = primitiveThud ? VibrationEffect.Composition.PRIMITIVE_THUD : tick;
		boolean preferQuickRise = strength == 3 && primitiveQuickRise;
		// Strengths 0 and 4 need a tick, 1 needs a body, and 2 and 3 need both, unless strength 3
		// can use quick rise alone.
		if (!preferQuickRise && (strength == 0 || strength == 4 ? tick < 0 : (strength == 1 ? body < 0 : tick < 0 || body < 0))) return false;

		float[] amplitudes = {0.22F, 0.48F, 0.76F, 0.52F, 0.16F};
		float amplitude = amplitudes[strength] * (kind == 0 ? 0.55F : 1.0F);
		try {
			VibrationEffect.Composition composition = VibrationEffect.startComposition();
			if (preferQuickRise) composition.addPrimitive(VibrationEffect.Composition.PRIMITIVE_QUICK_RISE, amplitude);
			else if (strength == 0 || strength == 4) composition.addPrimitive(tick, amplitude);
			else if (strength == 1) composition.addPrimitive(body, amplitude);
			else if (strength == 2) {
				composition.addPrimitive(body, amplitude);
				// The trailing tick starts 14 ms after the body; strength 2 at kind 1 plays body
				// 0.76 then tick 0.418.
				composition.addPrimitive(tick, Math.min(1.0F, amplitude * 0.55F), 14);
			} else {
				composition.addPrimitive(tick, amplitude * 0.75F);
				composition.addPrimitive(body, Math.min(1.0F, amplitude * 1.25F), 18);
			}
			vibrator.vibrate(composition.compose(), ATTRIBUTES);
			return true;
		} catch (RuntimeException error) {
			// One failure turns compositions off for good, because `initialize` is the only place
			// that clears this flag, and the same `play` call still falls back to the waveform.
			compositionDisabled = true;
			Log.w("PulsHaptics", "Native composition unavailable; using short waveform feedback", error);
			return false;
		}
	}

	public static void cancel() {
		if (vibrator != null) vibrator.cancel();
	}

	public static int acceptedCount() {
		return accepted;
	}

	public static int suppressedCount() {
		return suppressed;
	}
}
