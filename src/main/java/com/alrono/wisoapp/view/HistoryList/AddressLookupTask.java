/*
 * Turns a "latitude,longitude" string into an address and shows it in a text view. doInBackground
 * parses the pair and maps -1,-1 to the owning fragment's no-location message. For any other pair
 * it starts a Baidu reverse geocode with this task as the listener. The address comes back later
 * through onGetReverseGeoCodeResult, which writes it into the same text view that onPostExecute
 * fills with doInBackground's return value.
 */
package com.alrono.wisoapp.view.HistoryList;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Runs the parsing off the main thread and also acts as the geocoder's listener, so the reply
 * reaches the object that holds the target text view.
 */
class AddressLookupTask
        extends AsyncTask<String, Integer, String>
        implements OnGetGeoCoderResultListener
{
    public Activity activity;
    public TextView textView;
    /**
     * Supplies the message returned when the coordinates are -1,-1.
     */
    final HistoryEventFragment fragment;
    // Each lookup has its own geocoder, since a geocoder answers only its last listener.
    private GeoCoder geoCoder;

    @Override
    protected String doInBackground(String... params)
    {
        String lookupAddress = null;

        if (params[0] != null) {
            String[] latLng = params[0].split(",");
            double latitude = Double.parseDouble(latLng[0]);
            double longitude = Double.parseDouble(latLng[1]);
            // The pair -1,-1 means no location, so no geocode is started and the fragment's
            // message is returned instead.
            if (!(latitude == -1 && longitude == -1)) {

                try {
                    StringBuilder result = new StringBuilder();
                    if (!"china".equals("china")) {
                        //====Google=======
                        Locale currentLocale = Locale.getDefault();
                        Geocoder geocoder = new Geocoder(activity, currentLocale);
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 100);
                        result.append(addresses.get(0).getAddressLine(0));

                        if (addresses.get(0).getAddressLine(1) != null) {
                            result.append(addresses.get(0).getAddressLine(1));
                        }

                        if (addresses.get(0).getAddressLine(2) != null) {
                            result.append(addresses.get(0).getAddressLine(2));
                        }
                    } else {
                        //====Baidu=========
                        LatLng center = new LatLng(latitude, longitude);
                        // reverseGeoCode returns at once and the address arrives through
                        // onGetReverseGeoCodeResult, so result is still empty when it is converted
                        // below.
                        geoCoder = GeoCoder.newInstance();
                        // The listener is attached before the request is sent, so the reply has a
                        // receiver.
                        geoCoder.setOnGetGeoCodeResultListener(this);
                        geoCoder.reverseGeoCode(
                                new ReverseGeoCodeOption().location(center));
                    }

                    lookupAddress = result.toString();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                lookupAddress = fragment.noLocationMessage;
            }
        }

        return lookupAddress;
    }

    /**
     * The text view is written both by onPostExecute and by the geocoder callback.
     */
    public AddressLookupTask(HistoryEventFragment fragment, TextView textView, Activity activity)
    {

        this.fragment = fragment;
        this.textView = textView;
        this.activity = activity;
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult)
    {
        // Forward geocoding results are not used
        if (geoCodeResult != null && geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
        }
    }

    /**
     * Null or failed results leave the text view unchanged. The lookup's geocoder is released.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult)
    {
        // Release comes before any check, so the geocoder is freed on failed replies as well.
        geoCoder.destroy();
        if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO
                .NO_ERROR) {
            if (textView != null) {
                textView.setText(reverseGeoCodeResult.getAddress());
            }
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the main thread after doInBackground; on the geocoder path result is an empty
        // string, and for -1,-1 it is the no-location message.
        textView.setText(result);
    }
}
