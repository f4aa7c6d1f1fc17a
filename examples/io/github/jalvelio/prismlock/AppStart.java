/*
 * Runs the app end to end under Robolectric against a local HTTPS release server, then saves what
 * the main window drew and prints the message of any dialog left open. The server starts first and
 * is stopped in the finally block, so a failed launch or a thrown error still frees port 443.
 * Between launch and drawing, the activity gets about five seconds of wall time, idled in steps,
 * so that replies from worker threads can post back to the main thread.
 */
package io.github.jalvelio.prismlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import releases.ReleaseServer;

/**
 * Starts the settings app the way a user opens it: Robolectric, as the host, launches MainActivity
 * from the manifest while the release-server stand-in serves target/releases. Writes the screen to
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        HttpsServer server = ReleaseServer.start(new File(System.getProperty("prismlock.releases")),
                new File(System.getProperty("prismlock.tls")), 443);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Each round sleeps so worker threads can finish, then idles the main looper so
            // whatever they posted runs; fifty rounds of 100 ms give about five seconds.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the window must already have
            // been measured by this point.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File out = new File("target/screenshot.png");
            try (FileOutputStream output = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            if (offer != null && offer.isShowing()) {
                TextView message = offer.findViewById(android.R.id.message);
                System.out.println("Update offered: " + message.getText());
            }
        } finally {
            server.stop(0);
        }
    }
}
