/*
 * Starts PulsActivity under Robolectric and checks that the project's own manifest and assets are
 * loaded: the package name, version code 36 and the boot layout asset.
 */
package de.lanlero.puls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PulsActivityTest {
    @Test
    public void startsWithTheProjectsManifestAndAssets() throws Exception {
        Activity activity = Robolectric.buildActivity(PulsActivity.class).setup().get();
        assertEquals("de.lanlero.puls", activity.getPackageName());
        // PulsUpdatesTest expects the same installed code 36 when it offers version 37.
        assertEquals(36, activity.getPackageManager().getPackageInfo("de.lanlero.puls", 0).versionCode);
        try (InputStream layout = activity.getAssets().open("pulsboot/layout.properties")) {
            assertNotNull(layout);
        }
    }
}
