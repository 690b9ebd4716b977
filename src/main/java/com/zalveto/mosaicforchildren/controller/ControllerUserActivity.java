/*
 * Reports app activity to a web service at most once per day of the month. On first use,
 * sendActivity loads the stored device id and last-reported day; when today differs, it starts an
 * ActivitySender that requests the URL in the background. Only an HTTP 200 reply leads, back on
 * the UI thread, to setNewData, which records today and stores both values. Any other reply or
 * failure leaves the day unchanged, so the next call tries again.
 */
package com.zalveto.mosaicforchildren.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.UUID;

public class ControllerUserActivity {
    final String APP_ID = "mosaic_play";
    public static final String STORE = "play";
    final String SHARED_PREF = "com.zalveto.mosaicforchildren.activity_pref";
    final String PREF_DEVICE_ID = "device_id";
    final String PREF_DAY = "day";

    String deviceId = "";
    /**
     * A value of 0 means settings are not loaded or no day was ever stored; in both cases
     * sendActivity reloads them.
     */
    int day = 0;
    /**
     * Kept from the last sendActivity call so setNewData can write preferences when the request
     * completes.
     */
    Context ctx;

    public void sendActivity(Context ctx) {
        this.ctx = ctx;
        if (day == 0) {
            loadSettings(ctx);
        }

        //take the current day of the month
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        //if it's different from the saved day, send a new user activity
        if (currentDay != day) {
            // Only the day of the month is compared. A device last reported on the 5th sends
            // nothing on the 5th of a later month.
            // The service's address comes from the system property activity.url when it is set.
            String uri = System.getProperty("activity.url",
                    "https://api.activity-service.example/apps/activity") + "?apiKey=YOUR_API_KEY" +
                    "&appId=" + APP_ID + "&appVersion=1.0.4&deviceId=" +
                    deviceId + "&deviceIdSource=guid";
            new ActivitySender(this).execute(uri);
        }
    }


    void saveSettings(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SHARED_PREF, //shared_preference_path
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_DEVICE_ID, deviceId);
        editor.putInt(PREF_DAY, day);
        editor.commit();
    }

    /**
     * When no id is stored, a new random UUID is made. It is written only by saveSettings, which
     * runs after a successful send, so until then each load yields a different id.
     */
    void loadSettings(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SHARED_PREF, //shared_preference_path
                Context.MODE_PRIVATE);

        deviceId = sharedPref.getString(PREF_DEVICE_ID, UUID.randomUUID().toString());
        day = sharedPref.getInt(PREF_DAY, 0);
    }

    /**
     * Records the day when the reply arrives, not when the request started.
     */
    void setNewData() {
        try {
            //take the current day of the month
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            //save the data
            saveSettings(ctx);
        }
        catch (Exception e) {}
    }

    class ActivitySender extends AsyncTask<String, String, String> {
        ControllerUserActivity controller;

        public ActivitySender(ControllerUserActivity controller) {
            this.controller = controller;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Log.d("activity_log", "sending activity");
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    return "true";
                } else {
                    return "false";
                }
            } catch (Exception e) {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("activity_log", "sent activity: " + result);
            super.onPostExecute(result);

            try {
                if ("true".equalsIgnoreCase(result)) {
                    controller.setNewData();
                }
            }
            catch (Exception e) {}
        }
    }
}
