/*
 * Shows the help screen without a title bar and gives the infotext4 text view LinkMovementMethod
 * so the links in its text respond to taps.
 */
package com.dralarex.podcastviewer;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

public class InfoActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info);
        TextView t2 = (TextView) findViewById(R.id.infotext4);
        t2.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
