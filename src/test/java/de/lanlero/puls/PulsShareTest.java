/*
 * Tests PulsShare end to end: prepare takes a result as JSON and returns a key while a worker
 * renders the card, state and lastError report progress, share opens the system chooser for the
 * card's content URI, and evidence copies the PNG. Each test starts with the share provider set
 * up, the module initialized and a red 64 by 64 cover under covers/.
 */
package de.lanlero.puls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PulsShareTest {
    /**
     * The generic failure text, compared verbatim.
     */
    private static final String FAILED = "Die Ergebniskarte konnte nicht vorbereitet werden. Bitte erneut versuchen.";
    private Activity activity;
    private File cover;

    @Before
    public void start() throws Exception {
        // The host creates the provider, as Android does when the app starts.
        Robolectric.setupContentProvider(PulsShareProvider.class, "de.lanlero.puls.share");
        activity = Robolectric.buildActivity(PulsActivity.class).setup().get();
        PulsShare.initialize(activity);
        // The cover lies in covers/ under the external files directory, where prepare accepts it.
        cover = new File(activity.getExternalFilesDir(null), "covers/song.png");
        cover.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(200, 30, 30));
        try (FileOutputStream output = new FileOutputStream(cover)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    private JSONObject result(String title) throws Exception {
        // styleColor #00FF00 is the accent the bar check expects as Color.GREEN.
        return new JSONObject().put("song", "song_01").put("coverPath", cover.getPath()).put("rank", 2)
                .put("rankName", "Gold").put("title", title).put("difficulty", "Schwer").put("mode", "Flow")
                .put("accuracy", "98.5%").put("score", "123456").put("combo", "321").put("plus", 500)
                .put("perfect", 300).put("good", 150).put("misses", 50).put("styleColor", "#00FF00");
    }

    /** Waits for the worker: the ready state, or an error. */
    private static JSONObject await(String key) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject state = new JSONObject(PulsShare.state());
            // Returns on any error, even one from another key, so callers check lastError
            // themselves.
            if (PulsShare.lastError().length() > 0 || (key.equals(state.optString("key")) && state.getBoolean("ready")))
                return state;
            Thread.sleep(20);
        }
        // After 60 s with neither, the test fails.
        throw new AssertionError("no result");
    }

    @Test
    public void rendersSharesAndCopiesTheCard() throws Exception {
        String key = PulsShare.prepare(result("Ein Titel").toString());
        // Keys are 32 lowercase hex characters.
        assertTrue(key, key.matches("[a-f0-9]{32}"));
        JSONObject state = await(key);
        assertEquals("", PulsShare.lastError());
        File card = new File(state.getString("path"));
        Bitmap image = BitmapFactory.decodeFile(card.getPath());
        // The card is rendered at 1080 by 1920.
        assertEquals(1080, image.getWidth());
        assertEquals(1920, image.getHeight());
        // A pixel inside the drawn cover keeps the cover's exact red.
        assertEquals(Color.rgb(200, 30, 30), image.getPixel(300, 250));
        // The PERFECT+ bar, filled in the accent.
        assertEquals(Color.GREEN, image.getPixel(130, 1643));

        assertTrue(PulsShare.share(key));
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream URI is the share provider's authority followed by cards/<key>.png.
        assertEquals(Uri.parse("content://de.lanlero.puls.share/cards/" + key + ".png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        File copy = new File(activity.getExternalFilesDir(null), "evidence/card.png");
        // The copy must match the rendered card byte for byte.
        assertTrue(PulsShare.evidence(key, copy.getPath()));
        assertArrayEquals(Files.readAllBytes(card.toPath()), Files.readAllBytes(copy.toPath()));
        // A target in the cache directory is refused.
        assertFalse(PulsShare.evidence(key, new File(activity.getCacheDir(), "card.png").getPath()));
    }

    @Test
    public void refusesCoversOutsideCoversAndIncompleteResults() throws Exception {
        File outside = new File(activity.getExternalFilesDir(null), "song.png");
        assertTrue(cover.renameTo(outside));
        // A cover moved to the files root, outside covers/, fails the preparation.
        await(PulsShare.prepare(result("Draussen").put("coverPath", outside.getPath()).toString()));
        assertEquals(FAILED, PulsShare.lastError());

        // The cover goes back, so only the missing score can fail the next preparation.
        assertTrue(outside.renameTo(cover));
        JSONObject incomplete = result("Ohne Punkte");
        incomplete.remove("score");
        await(PulsShare.prepare(incomplete.toString()));
        assertEquals(FAILED, PulsShare.lastError());
    }

    @Test
    public void refusesToShareUnknownOrMalformedKeys() {
        // A well-formed key with no card behind it gives the generic failure.
        assertFalse(PulsShare.share("0123456789abcdef0123456789abcdef"));
        assertEquals(FAILED, PulsShare.lastError());
        // A path-like key is refused with a different message from the unknown key.
        assertFalse(PulsShare.share("../../share-cards/x"));
        assertEquals("Die Karte wird noch vorbereitet.", PulsShare.lastError());
    }
}
