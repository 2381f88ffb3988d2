/*
 * Runs a trip meter driven by one button that toggles between startSequence and stopSequence.
 * startSequence clears the totals and registers a GPS listener, and stopSequence unregisters it.
 * After a warm-up, each fix is stamped with the device time in a TimedLocation. The first stamped
 * fix becomes both the start and the last accepted point, and each later one goes to calc_dis.
 * calc_dis turns the distance from the last accepted point into km/h, filters sudden jumps, and
 * refreshes distance, elapsed minutes, and current, average and top speed. The run state lives in
 * the activity's fields, shared by the button, listener, permission and destroy callbacks.
 */
package com.telriza.util.gpssm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    Button start_stop;
    TextView current_speed;
    TextView avg_speed;
    TextView dist;
    TextView t_min;
    TextView m_speed;
    LocationListener listener;
    LocationManager locationManager;
    /**
     * True while a run is active; the button, onRequestPermissionsResult and onDestroy all read it
     * to decide what to do.
     */
    Boolean status=false;
    /**
     * first_time and count are reset only in stopSequence, so each new run skips the warm-up fixes
     * again and takes a new start point.
     */
    Boolean first_time=true;
    int count=5;
    /**
     * Accepted distance in km since the run's start point.
     */
    double init_dist_sum=0;
    double max_speed = 0.0;
    double prev_speed=0.0;
    /**
     * init_d is the run's start, prev_d is the last accepted fix and curr_d is the newest fix.
     */
    TimedLocation init_d;
    TimedLocation curr_d;
    TimedLocation prev_d;
    /**
     * Unused; display formatting goes through String.format with two decimals.
     */
    private static DecimalFormat df2 = new DecimalFormat("###.######");
    private int drop_count=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(android.R.color.transparent));
        window.setNavigationBarColor(this.getResources().getColor(android.R.color.transparent));
        window.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init_setup();

    }

    private void init_setup(){


        start_stop= findViewById(R.id.test_button);
        current_speed= findViewById(R.id.current_speed);
        avg_speed= findViewById(R.id.avg_speed);
        dist= findViewById(R.id.dist);
        t_min=findViewById(R.id.time);
        m_speed = findViewById(R.id.max_speed);
        status=false;

        start_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // status flips before startSequence runs, so onRequestPermissionsResult sees true
                // if startSequence stops to ask for permission.
                if(status==false){
                    status=true;
                    startSequence();
                    start_stop.setText("Stop");
                }else {

                    status=false;
                    stopSequence();
                    start_stop.setText("Reset & Start");

                }
            }
        });
    }

    /**
     * Clears the shown totals, and prev_speed and drop_count so a new run is not compared with the
     * previous one.
     */
    private void startSequence(){

        init_dist_sum=0;
        max_speed=0;
        prev_speed=0;
        drop_count=0;
        m_speed.setText("0 km/h");
        t_min.setText("0 mins");
        dist.setText("0 kms");
        avg_speed.setText("0 km/h");
        current_speed.setText("0.0");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A new listener is made for each run; stopSequence removes whichever one is current.
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The stamp is the device clock at delivery, not the fix's own time, and all
                // speeds and elapsed times are worked out from it.
                Date d= Calendar.getInstance().getTime();

                // The first few fixes are skipped while the GPS settles
                if(count>=0) {
                    // count starts at 5 and is decremented while it is still at least 0, so six
                    // fixes are skipped (at 5, 4, 3, 2, 1, 0) and the seventh becomes the start
                    // point.
                    count--;
                    Toast.makeText(MainActivity.this,"Initialising GPS..Please Wait",Toast.LENGTH_SHORT).show();
                }else if(first_time==true) {

                    // Three separate TimedLocation objects wrap the same fix, so the start, last
                    // accepted and newest points coincide until the next fix arrives.
                    init_d= new TimedLocation(location,d);
                    prev_d= new TimedLocation(location,d);
                    curr_d= new TimedLocation(location,d);
                    first_time=false;

                   Log.i("First data set: ",Double.toString(location.getLatitude())+" % "+Double.toString(location.getLongitude())+"@"+d.getTime());

                }
                else{
                    curr_d= new TimedLocation(location,d);
                    calc_dis();
                    Log.i("Next data set: ",Double.toString(location.getLatitude())+" % "+Double.toString(location.getLongitude())+"@"+d.getTime());
                }

            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }
            @Override
            public void onProviderEnabled(String s) {

            }
            @Override
            public void onProviderDisabled(String s) {

                // Turning GPS off mid-run opens the system location settings, and the listener
                // stays registered.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }
        };

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Without either location permission, a request is raised and this run ends without
        // registering for updates; onRequestPermissionsResult starts it again once it is granted.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // onRequestPermissionsResult does not check request code 10; it looks only at
                // status and the coarse permission.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.INTERNET}, 10);
            }
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);

    }

    private void calc_dis(){

        // Distance is taken from the last accepted fix, not the last delivered one, so movement
        // during rejected readings is folded into the next accepted leg.
        double d= new DistanceCalculator().CalculationByDistance(prev_d.getLoc(),curr_d.getLoc());
        // Times are in seconds, from millisecond stamps; total_difTime runs from the start point,
        // so time spent standing still lowers the average.
        double difTime=(curr_d.getDate().getTime()-prev_d.getDate().getTime())/1000.0;
        double total_difTime=(curr_d.getDate().getTime()-init_d.getDate().getTime())/1000.0;

        // A speed needs both a minimum step in km and at least half a second between points.
        // Otherwise the reading shows as stopped and prev_d stays put, so the gap keeps growing
        // until it passes both limits.
        if(d>=0.0002286 && difTime>=0.5){
        // km per second times 3600 gives km/h; for example, 0.01 km over 2 s gives 18 km/h.
        double speed=(d/difTime)*3600;

            // Reject sudden speed jumps; the allowed jump widens with each rejected reading
            if(Math.abs(prev_speed-speed)<(drop_count+1)*10){

                // Distance counts only where the reading is accepted, as prev_d moves on here.
                init_dist_sum+=d;
                current_speed.setText(String.format("%.2f",speed));
                Log.i("Current Speed: ",Double.toString(speed));
                if(speed>max_speed) {
                    max_speed = speed;
                    m_speed.setText(String.format("%.2f",max_speed)+" km/h");
                }

                // The average is all accepted distance over total time since the start point, not
                // a mean of the shown speeds.
                double avg_speed_overall= (init_dist_sum/total_difTime)*3600;
                Log.i("Avg Speed: ",Double.toString(avg_speed_overall));
                avg_speed.setText(String.format("%.2f",avg_speed_overall)+" km/h");
                t_min.setText(String.format("%.2f",(total_difTime/60))+" mins");
                dist.setText(String.format("%.2f",init_dist_sum)+" kms");
                prev_speed=speed;
                // prev_d moves and drop_count is zeroed only here, so the next reading is measured
                // and judged against this accepted one.
                prev_d=curr_d;
                drop_count=0;

            }else{

                // Each rejection widens the limit by 10 km/h while prev_speed stays. For example,
                // a jump from 20 to 45 km/h (25) is rejected at limits 10 and 20, then accepted at
                // 30.
                drop_count++;
            }

        }else{
            // Only the display is refreshed here; distance, prev_speed and prev_d keep their
            // values.
            current_speed.setText("0.0");
            Log.i("Current Speed: ","0 km/h");
            double avg_speed_overall= (init_dist_sum/total_difTime)*3600;
            Log.i("Avg Speed: ",Double.toString(avg_speed_overall));
            avg_speed.setText(String.format("%.2f",avg_speed_overall)+" km/h");
            t_min.setText(String.format("%.2f",(total_difTime/60))+" mins");
            dist.setText(String.format("%.2f",init_dist_sum)+" kms");

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The run restarts only while status is true and coarse location is granted; startSequence
        // then clears the totals again before registering.
        if(status && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            startSequence();
        }
    }

    @Override
    protected void onDestroy() {
        // A run still going when the screen closes stops with it.
        if(status){
            stopSequence();
        }
        super.onDestroy();
    }

    private void stopSequence(){

        // locationManager and listener are set in startSequence, which the status toggle always
        // runs before this.
        locationManager.removeUpdates(listener);
        first_time=true;
        count=5;
    }
}
