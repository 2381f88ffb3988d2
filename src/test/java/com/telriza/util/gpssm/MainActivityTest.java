/*
 * Drives MainActivity in Robolectric through a handful of helpers. open builds the activity,
 * granting fine location first if asked, and keeps the shadow LocationManager. press clicks the
 * single button. fix and fixAfter push GPS fixes that move north from a fixed point, then drain
 * the main looper so the readouts are updated before each assertion. The tests check how the
 * button label cycles, when location listeners are added and removed, the permission request path,
 * the six-fix warm-up and its toasts, the speed, distance and time readouts, how jumps are
 * rejected, and the great-circle distance helper.
 */
package com.telriza.util.gpssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Fixes go through Robolectric's LocationManager. MainActivity times them by the wall clock, so
 * moves are spaced by real sleeps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fixed starting latitude; fix keeps longitude at 2.294, so every move is due north along one
     * meridian.
     */
    private static final double START = 48.858;
    /** Degrees of latitude in one metre. */
    private static final double METRE = 1 / 111194.93;
    /**
     * Wall-clock milliseconds between timed fixes; 1 m in 0.6 s is 1.667 m/s, which is 6 km/h.
     */
    private static final long GAP = 600;

    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    /**
     * Taken from the activity's own system service after setup, so it is the same manager the
     * activity registers its listener with.
     */
    private ShadowLocationManager gps;

    private void open(boolean permitted) {
        // Permission has to be granted before setup and the click, so the activity finds it
        // already held.
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private void press() {
        activity.findViewById(R.id.test_button).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertReadouts(String current, String max, String average, String distance, String time) {
        assertEquals(current, text(R.id.current_speed));
        assertEquals(max, text(R.id.max_speed));
        assertEquals(average, text(R.id.avg_speed));
        assertEquals(distance, text(R.id.dist));
        assertEquals(time, text(R.id.time));
    }

    private double number(int id) {
        // Takes the leading number of a readout: "12 km/h" gives 12, and "0.0", which has no
        // space, parses as a whole.
        return Double.parseDouble(text(id).split(" ")[0]);
    }

    private void fix(double metres) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(START + metres * METRE);
        location.setLongitude(2.294);
        location.setTime(System.currentTimeMillis());
        gps.simulateLocation(location);
        // Runs the queued listener callback now, so the readouts reflect this fix before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fixAfter(long millis, double metres) throws InterruptedException {
        Thread.sleep(millis);
        fix(metres);
    }

    /** Six warm-up fixes a kilometre away, then the seventh seeds the trip at 0 m. */
    private void warmUpAndSeed() {
        // The test expects one toast per warm-up fix and none after, so the count of six matters.
        for (int i = 0; i < 6; i++) {
            fix(1000);
        }
        fix(0);
    }

    @Test
    public void opensScreenWithStartButtonAndZeroReadouts() {
        open(false);
        assertEquals("Start", text(R.id.test_button));
        assertReadouts("0.0", "0 km/h", "0 km/h", "0 kms", "0 mins");
    }

    @Test
    public void startAsksForGpsUpdatesUntilTheScreenCloses() {
        open(true);
        press();
        assertEquals("Stop", text(R.id.test_button));
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        screen.destroy();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startWithoutPermissionRequestsItAndStartsOnceGranted() {
        open(false);
        press();
        // Without the permission, the activity is expected to ask for fine location instead of
        // registering a listener.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Request code 10 and empty result arrays are passed, yet a listener is still expected,
        // because both permissions are now granted in the shadow application.
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertEquals(1, gps.getLocationUpdateListeners().size());
    }

    @Test
    public void trackShowsSpeedsDistanceAndTimeAfterSixFixWarmUp() throws InterruptedException {
        open(true);
        press();
        warmUpAndSeed();
        assertEquals(6, ShadowToast.shownToastCount());
        assertEquals("Initialising GPS..Please Wait", ShadowToast.getTextOfLatestToast());
        assertEquals("0.0", text(R.id.current_speed));

        // 1 m in 0.6 s should read about 6 km/h.
        fixAfter(GAP, 1);
        assertEquals(6, number(R.id.current_speed), 1.5);
        // A further 2 m in 0.6 s reads about 12 km/h, the new maximum; the average is 3 m over 1.2
        // s, or 9 km/h; 3 m shows as 0.00 kms and 1.2 s as 0.02 mins.
        fixAfter(GAP, 3);
        assertEquals(12, number(R.id.current_speed), 2);
        assertEquals(number(R.id.current_speed), number(R.id.max_speed), 0);
        assertEquals(9, number(R.id.avg_speed), 1.5);
        assertEquals("0.00 kms", text(R.id.dist));
        assertEquals("0.02 mins", text(R.id.time));
        assertEquals(6, ShadowToast.shownToastCount());
    }

    @Test
    public void standingStillShowsZeroSpeed() throws InterruptedException {
        open(true);
        press();
        warmUpAndSeed();
        fixAfter(GAP, 1);
        // A 0.1 m move is expected to read as standing still.
        fixAfter(GAP, 1.1);
        assertEquals("0.0", text(R.id.current_speed));
        // About 3 km/h is expected, which matches 1.1 m over the 1.2 s since the fix at 1 m.
        fixAfter(GAP, 2.1);
        assertEquals(3, number(R.id.current_speed), 1.5);
        // Sent without a sleep, so almost no time passes since the last fix; the readout is
        // expected to drop back to 0.0.
        fix(10);
        assertEquals("0.0", text(R.id.current_speed));
    }

    @Test
    public void speedJumpIsRejectedWithWideningAllowanceAndItsStretchNotCounted() throws InterruptedException {
        open(true);
        press();
        warmUpAndSeed();
        fixAfter(GAP, 1);
        double first = number(R.id.current_speed);
        // 20 m in 0.6 s is 120 km/h; this fix is expected to be dropped, leaving current and max
        // speed unchanged.
        fixAfter(GAP, 21);
        assertEquals(first, number(R.id.current_speed), 0);
        assertEquals(first, number(R.id.max_speed), 0);
        // From 1 m to 7.7 m in 1.2 s is about 20 km/h: more than 10 above, allowed after one rejection.
        fixAfter(GAP, 7.7);
        assertEquals(20, number(R.id.current_speed), 2.5);
        // Only the accepted 7.7 m counts, and 0.0077 km rounds to 0.01; the average is 7.7 m over
        // 1.8 s, about 15.4 km/h.
        assertEquals("0.01 kms", text(R.id.dist));
        assertEquals(15.4, number(R.id.avg_speed), 1.5);
    }

    @Test
    public void stopRemovesUpdatesAndNextStartClearsAndWarmsUpAgain() throws InterruptedException {
        open(true);
        press();
        warmUpAndSeed();
        fixAfter(GAP, 1);
        // The second press stops tracking: the label changes and every listener is removed.
        press();
        assertEquals("Reset & Start", text(R.id.test_button));
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        // The third press is expected to zero all readouts and require a fresh warm-up before
        // speeds appear again.
        press();
        assertReadouts("0.0", "0 km/h", "0 km/h", "0 kms", "0 mins");
        warmUpAndSeed();
        fixAfter(GAP, 1);
        assertEquals(6, number(R.id.current_speed), 1.5);
    }

    @Test
    public void turningGpsOffOpensLocationSettings() {
        open(true);
        press();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Idling delivers the provider-disabled callback, after which the activity is expected to
        // open the location settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void distanceIsGreatCircleKilometres() {
        Location from = new Location(LocationManager.GPS_PROVIDER);
        Location to = new Location(LocationManager.GPS_PROVIDER);
        to.setLatitude(Math.toDegrees(0.001));
        // The two points are 0.001 rad apart on one meridian, and 0.001 times a 6371 km radius is
        // 6.371 km.
        assertEquals(6.371, new DistanceCalculator().CalculationByDistance(from, to), 1e-6);
        from.setLatitude(60);
        to.setLatitude(60);
        to.setLongitude(Math.toDegrees(0.001));
        // At latitude 60 the same longitude gap shrinks by cos 60 = 0.5, giving 3.1855 km.
        assertEquals(3.1855, new DistanceCalculator().CalculationByDistance(from, to), 1e-4);
    }
}
