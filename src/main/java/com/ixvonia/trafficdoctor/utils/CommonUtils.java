package com.ixvonia.trafficdoctor.utils;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class CommonUtils {

    /**
     * The properties file in the app's assets that holds the service URLs.
     */
    public static final String configFile = "config.properties";

    /**
     * The same "yyyy-MM-dd HH:mm:ss" layout that TrafficUtils.getFormatTime gives and the queries compare.
     */
    public static String getCurrent24HourModeTime(long time) {
        return TrafficUtils.getFormatTime(time);
    }

    /**
     * The value of key in the properties file among the app's assets, or null when the file or the key is missing.
     */
    public static String readValueByKey(Context context, String file, String key) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("CommonUtils", "readValueByKey " + file + ": " + e);
        }
        return properties.getProperty(key);
    }
}
