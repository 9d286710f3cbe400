package com.zenrivo.watermark.utility;

import android.location.Location;

import com.alibaba.fastjson.JSONObject;
import com.kmfrog.dabase.data.DataCallback;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.UriHelper;

import java.util.ArrayList;

/**
 * The current weather at the device's last known position, asked of the backend. Listeners hear of
 * it on the main thread; with no known position or no answer they hear nothing.
 */
public class WeatherData {

    public interface WeatherDataCallback {
        void weather(int weatherType, int temperature);
    }

    /**
     * Icon of each weather code the backend sends: 0 sunny, 1 cloudy, 2 rain, 3 snow, 4 fog,
     * 5 thunderstorm. Code 0 is also what is shown before any report.
     */
    public static int[] weatherResIds = new int[]{R.drawable.weather_sunny, R.drawable.weather_cloudy,
            R.drawable.weather_rain, R.drawable.weather_snow, R.drawable.weather_fog, R.drawable.weather_thunder};

    public ArrayList<WeatherDataCallback> callbacks = new ArrayList<WeatherDataCallback>();

    public void enqueueListener(WeatherDataCallback callback) {
        callbacks.add(callback);
    }

    public void getCurWeather() {
        Location location = GeoInfo.lastKnownLocation();
        if (location == null) {
            return;
        }
        UriHelper.request("weather?lat=" + location.getLatitude() + "&lon=" + location.getLongitude(),
                JSONObject.class, new DataCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject answer) {
                        if (answer == null) {
                            return;
                        }
                        int type = answer.getIntValue("code");
                        // A code without an icon here is not reported.
                        if (type < 0 || type >= weatherResIds.length) {
                            return;
                        }
                        int temperature = answer.getIntValue("temperature");
                        for (WeatherDataCallback callback : callbacks) {
                            callback.weather(type, temperature);
                        }
                    }
                });
    }
}
