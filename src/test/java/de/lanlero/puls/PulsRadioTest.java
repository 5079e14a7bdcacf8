/*
 * Tests PulsRadio against a local RadioServer: a served tone must arrive as mono samples at 22050
 * Hz with its pitch and level intact, and an HTTP error must surface as an error text. stopRadio
 * runs after each test, so a running stream or server never carries over.
 */
package de.lanlero.puls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PulsRadioTest {
    private RadioServer server;

    @After
    public void stopRadio() {
        PulsRadio.stop();
        if (server != null) server.close();
    }

    @Test
    public void streamsTheServedToneAsMono22050Hz() throws Exception {
        Mp3Decoder.register();
        server = new RadioServer();
        PulsRadio.start();
        // Two seconds of audio at 22050 samples per second.
        float[] samples = new float[22050 * 2];
        int filled = 0;
        boolean waited = false;
        long deadline = System.currentTimeMillis() + 20_000;
        while (filled < samples.length && System.currentTimeMillis() < deadline) {
            int waiting = PulsRadio.queued();
            float[] block = PulsRadio.take();
            // take never hands out more than queued reported just before.
            assertTrue(block.length <= waiting);
            waited |= waiting > 0;
            int count = Math.min(block.length, samples.length - filled);
            System.arraycopy(block, 0, samples, filled, count);
            filled += count;
            // Sleeps only when nothing arrived, so a filling queue is drained at once.
            if (block.length == 0) Thread.sleep(10);
        }
        assertEquals("", PulsRadio.error());
        assertEquals(samples.length, filled);
        assertTrue(waited);

        // 440 Hz at 22050 Hz is a period of about 50 samples between rising zero crossings.
        int[] periods = new int[samples.length];
        int count = 0;
        float peak = 0;
        for (int index = 1, last = -1; index < samples.length; index++) {
            peak = Math.max(peak, Math.abs(samples[index]));
            if (samples[index - 1] < 0 && samples[index] >= 0) {
                // The first rising crossing only sets last; each later one stores its distance to
                // the one before.
                if (last >= 0) periods[count++] = index - last;
                last = index;
            }
        }
        Arrays.sort(periods, 0, count);
        // The median period resists stray crossings; 22050 / 50 = 441 Hz.
        float frequency = 22050f / periods[count / 2];
        assertTrue("frequency " + frequency, frequency > 430 && frequency < 450);
        // stubs/tone.mp3 peaks at 0.084 (-21.5 dBFS).
        assertTrue("peak " + peak, peak > 0.075f && peak < 0.095f);
    }

    @Test
    public void reportsAnErrorStatusAndStops() throws Exception {
        Mp3Decoder.register();
        server = new RadioServer();
        server.fail(404);
        PulsRadio.start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (PulsRadio.error().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertEquals("IOException: live stream unavailable", PulsRadio.error());
        PulsRadio.stop();
        // stop replaces the error with its own text and leaves nothing queued.
        assertEquals("Radio stopped", PulsRadio.error());
        assertEquals(0, PulsRadio.take().length);
        assertEquals(0, PulsRadio.queued());
    }
}
