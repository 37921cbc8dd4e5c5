/*
 * Stand-in for the Baidu map SDK's geocoder (the service can't be reached here): a reverse lookup
 * answers with the name of the nearest place in the small table places.txt shipped beside it,
 * delivered on the main looper a moment later, as the SDK delivers its results after a round trip.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private static List<String[]> places;
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final OnGetGeoCoderResultListener target = listener;
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(nearest(option.location.latitude, option.location.longitude));
        if (target != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    target.onGetReverseGeoCodeResult(result);
                }
            }, 300);
        }
        return true;
    }

    public void destroy() {
        listener = null;
    }

    /**
     * Stands in for the SDK's server lookup. Distance is compared as squared degrees, with the
     * longitude difference scaled by the cosine of the query latitude. The first of equally near
     * rows wins, and an empty table gives null.
     */
    static String nearest(double latitude, double longitude) {
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places()) {
            double dLat = Double.parseDouble(place[0]) - latitude;
            double dLng = (Double.parseDouble(place[1]) - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place[2];
            }
        }
        return best;
    }

    private static synchronized List<String[]> places() {
        if (places == null) {
            places = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    GeoCoder.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split(",", 3);
                    if (fields.length == 3) {
                        places.add(fields);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return places;
    }
}
