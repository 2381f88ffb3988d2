/*
 * Replays a recorded track through the app under Robolectric and prints the readouts after each
 * fix. It grants fine location, opens MainActivity and presses the button to start tracking. It
 * then feeds one fix a second from the file, idling the main looper after each so the text views
 * are current. Finally it presses the button again, prints the button label, and renders the
 * screen to a PNG under target.
 */
package com.telriza.util.gpssm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Start of the app, not a test: Robolectric is the phone and its LocationManager the GPS.
 * Run as: mvn test -Dtest=RunApp -Dtrack=track.csv (one "latitude,longitude" a line).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.test_button).performClick();
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // The track file is named by the "track" system property and defaults to track.csv in the
        // working directory; each line must hold a latitude and a longitude separated by a comma.
        List<String> track = Files.readAllLines(Paths.get(System.getProperty("track", "track.csv")));
        long start = System.currentTimeMillis();
        for (int i = 0; i < track.size(); i++) {
            // One fix a second by the wall clock, which is what MainActivity times them by.
            Thread.sleep(Math.max(0, start + i * 1000L - System.currentTimeMillis()));
            String[] latLong = track.get(i).split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLong[0].trim()));
            fix.setLongitude(Double.parseDouble(latLong[1].trim()));
            fix.setTime(System.currentTimeMillis());
            shadowOf(gps).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.printf("fix %2d: current %s | max %s | avg %s | distance %s | time %s%n", i + 1,
                    text(activity, R.id.current_speed), text(activity, R.id.max_speed),
                    text(activity, R.id.avg_speed), text(activity, R.id.dist), text(activity, R.id.time));
        }

        // This second click is the one the tests expect to stop updates and relabel the button
        // "Reset & Start".
        activity.findViewById(R.id.test_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("button: " + text(activity, R.id.test_button));

        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view; native graphics mode makes the draw
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
