/*
 * Shows the changes screen with no window title bar; the title feature has to be requested before
 * setContentView inflates the layout.
 */
package com.dralarex.podcastviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class ChangesActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.changes);
    }
}
