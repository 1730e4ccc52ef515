package com.dalviza.meteoapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start: Robolectric hosts MeteoReadingActivity as a device would, against the API
 * server that the system property meteoapp.base_url names. Prints the title and the texts on
 * screen and writes target/app-start.png. The README's start command runs it; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MeteoReadingActivity activity = Robolectric.buildActivity(MeteoReadingActivity.class).setup().get();
        // The map asks for the stations once it has loaded: wait for the loader to close.
        TestHost.waitUntil("the first screen's replies", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The wait ends once some dialog exists and it is not a loader still showing. Either
            // the loader has closed or an error alert has replaced it.
            return dialog != null && !(dialog instanceof ProgressDialog && dialog.isShowing());
        });
        // This runs three more seconds of the looper's clock so replies that arrive after the
        // loader closes reach the screen.
        TestHost.idle(3000);

        System.out.println("Title: " + activity.getTitle());
        System.out.println("Screen: " + TestHost.texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This is never null here, because the wait above required a dialog.
        if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
            System.out.println("Dialog: " + TestHost.texts(dialog.getWindow().getDecorView()));
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/app-start.png");
    }
}
