/*
 * Starts the test server with a minimum build of 8.0 and opens the station list so that a request
 * is made. It then expects a refusal dialog whose OK button finishes the activity.
 */
package com.dalviza.meteoapp.https;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J10: a build that the server refuses is told so, and OK closes the app. */
@RunWith(RobolectricTestRunner.class)
public class APIHelperTest {

    @Test
    public void refusedBuildShowsNotAuthorizedAndOkFinishes() throws Exception {
        TestHost.startServer("--min-build", "8.0");
        MeteoReadingActivity activity = Robolectric.buildActivity(MeteoReadingActivity.class).setup().get();
        TestHost.select(activity, R.id.nav_list);
        Dialog alert = TestHost.waitForDialog();
        // The dialog's whole text, title, message and button together, must match exactly.
        assertEquals("[This version is not authorized, Please check with your provider for the latest version, OK]",
                TestHost.texts(alert.getWindow().getDecorView()).toString());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(100);
        assertTrue(activity.isFinishing());
    }
}
