/*
 * Computes the great-circle distance in km between two Location fixes from latitude and longitude
 * only, ignoring altitude. MainActivity builds a fresh instance for each pair of readings.
 */
package com.telriza.util.gpssm;

import android.location.Location;

public class DistanceCalculator {

    // Mean Earth radius in kilometres
    private double Radius = 6371.00;

    DistanceCalculator(){

    }

    // Great-circle distance in kilometres (haversine formula)
    public double CalculationByDistance(Location StartP, Location EndP) {

        double lat1= StartP.getLatitude();
        double lat2 =EndP.getLatitude();
        double long1= StartP.getLongitude();
        double long2 = EndP.getLongitude();
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(long2 - long1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Worked example: for two points one degree of latitude apart on one meridian, a ≈ 7.6e-5,
        // c ≈ 0.01745 rad, giving about 111.2 km.
        double c = 2 * Math.asin(Math.sqrt(a));
        return Radius * c;

    }

}
