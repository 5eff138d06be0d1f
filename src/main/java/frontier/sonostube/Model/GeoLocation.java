/*
 * Finds the device's country code from its public IP address on a background thread and stores it
 * in Utils.ipRegionCode. The thread first reads the address, then asks a geolocation service about
 * it. A missing address, an unsuccessful response, no alpha2 field or a JSON error all store
 * Utils.regionCode instead.
 */
package frontier.sonostube.Model;

import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import frontier.sonostube.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocation {

    private static GeoLocation sharedInstance = null;

    // Method to get the Singleton instance
    public static GeoLocation getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new GeoLocation();
        }
        return sharedInstance;
    }

    // Constructor
    private GeoLocation() {
    }

    public void setIpRegionCode(Context context) {
        // The network calls below block, so they run on a new thread; the caller returns before
        // ipRegionCode is set.
        Thread thread = new Thread(() -> {
            String ipAddr = getIPAddress();
            if (ipAddr == null) {
                Utils.ipRegionCode = Utils.regionCode;

                return;
            }
            ANResponse response = AndroidNetworking.get("https://api.ipgeolocationapi.com/geolocate/" + ipAddr)
                    .setPriority(Priority.HIGH)
                    .build()
                    .executeForJSONObject();

            try {
                if (response.isSuccess()) {
                    JSONObject jsonObject = (JSONObject) response.getResult();
                    if (jsonObject.has("alpha2")) {
                        // The two-letter code is lower-cased, so US becomes us.
                        Utils.ipRegionCode = jsonObject.getString("alpha2").toLowerCase();

                        return;
                    }
                }

                Utils.ipRegionCode = Utils.regionCode;
            } catch (JSONException e) {
                Utils.ipRegionCode = Utils.regionCode;
            }
        });
        thread.start();
    }

    /**
     * Returns the first line the IP-echo endpoint sends, taken as the address, or null when
     * opening or reading the stream throws.
     */
    private static String getIPAddress() {
        URL url;
        try {
            url = new URL("http://checkip.amazonaws.com");
            try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()))) {
                return br.readLine();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
