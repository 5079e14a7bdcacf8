/*
 * The app's own activity, the one the game runs in. It raises the boot plate when it is created
 * and removes it when it is destroyed; the game calls every other class itself.
 */
package de.lanlero.puls;

import android.app.Activity;
import android.os.Bundle;

public class PulsActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PulsBootVideo.attach(this);
    }

    @Override
    protected void onDestroy() {
        PulsBootVideo.destroyed(this);
        super.onDestroy();
    }
}
