/*
 * Pairs a GPS fix with the device time it was received, and copies the fix's reported speed when
 * built; calc_dis uses the fix and the time.
 */
package com.telriza.util.gpssm;

import android.location.Location;

import java.util.Date;

public class TimedLocation {

    Location loc;
    Date date;
    double system_repo_speed;
    public TimedLocation(Location l, Date d){

        loc=l;
        system_repo_speed=l.getSpeed();
        date=d;

    }

    public Location getLoc() {
        return loc;
    }

    public Date getDate() {
        return date;
    }

    public double getSystem_repo_speed() {
        return system_repo_speed;
    }
}
