/*
 * Samples Android's per-app and device-wide traffic counters, stores them in SQLite through
 * SQLiteHelper, and reads them back as JSON for reporting and for the React Native bridge. Each
 * sampling tick should call processAppTrafficByMinute and then processAppTrafficTotalByMinute on
 * the same instance. The first method sets currentTime and, through getConnectedType, the isMobile
 * flag. The second stamps its totals with that currentTime and then advances lastTime, so the next
 * tick compares against this snapshot. Raw cumulative counters go to the detail tables and
 * per-interval differences go to the data tables, which the static query methods aggregate over
 * time-string windows. Static helpers for SIM and network state, time boundaries, size formatting
 * and JSON-to-bridge conversion support this work.
 */
package com.ixvonia.trafficdoctor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.ixvonia.bitmall.ReactivePackages.UserInfoInterface;
import com.ixvonia.trafficdoctor.db.SQLiteHelper;
import com.ixvonia.trafficdoctor.model.AppModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes stateless static helpers with instance state used by the sampling pair. The instance
 * methods keep their previous snapshot in fields, so a caller must reuse one instance across ticks
 * rather than create a new one each time.
 */
public class TrafficUtils {

    private static final String TAG = "TrafficDoctor";

    /**
     * The SIM_* strings serve only as the JSON keys that getSIMObject(Context, int) writes under;
     * nothing in this class reassigns them.
     */
    private static String SIM_DATA_STATE = "";
    private static String SIM_DEVICE_ID = "";
    private static String SIM_PHONE_NUMBER = "";
    private static String SIM_NETWORK_MCC = "";
    private static String SIM_SPN = "";
    private static String SIM_ICCID = "";
    private static String SIM_IMSI = "";
    private static String SIM_NETWORK_SPN = "";
    private static String SIM_NETWORK_TYPE = "";
    private static String SIM_NETWORK_ROAMING = "";
    private static String SIM_STATE = "";

    /**
     * Holds the end of the last window that the server accepted with HTTP 200. reportTrafficData
     * sets it, and it stays unchanged when a report fails.
     */
    public static String lastReportEndTime = "";

    /**
     * These three fields supply the JSON keys that the instance getAppInfo uses for the package
     * name, the label and the icon.
     */
    private String PACKAGE_NAME = "com.ixvonia.trafficdoctor";
    private String APP_NAME = "流量医生";
    private String APP_ICON = "";

    /**
     * Holds the time string of the previous sample. processAppTrafficByMinute reads it, and only
     * processAppTrafficTotalByMinute advances it. While it is empty, neither method has a previous
     * snapshot to diff against.
     */
    private String lastTime = "";
    /**
     * Set by processAppTrafficByMinute and read by processAppTrafficTotalByMinute, so every row
     * one tick writes to any table carries the same time key.
     */
    private String currentTime = "";
    /**
     * Stays empty until the first tick finishes. processAppTrafficByMinute uses it to suppress
     * deltas on the first run, when no baseline exists yet.
     */
    private String lastType = "";
    /**
     * Set as a side effect of getConnectedType when the active network is mobile.
     * processAppTrafficByMinute clears it after it has tagged the tick's rows.
     */
    private boolean isMobile = false;


    /**
     * Returns true only when the SIM reports SIM_STATE_READY. Any exception while reading the
     * state, such as a missing telephony service, yields false.
     */
    public boolean isSimAvailable(Context context) {
        boolean result = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telephonyManager.getSimState();
            if (TelephonyManager.SIM_STATE_READY == simState) {//有SIM卡
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false for a null context or when there is no active network. Otherwise the result is
     * the active network's availability flag.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Returns the SSID on Wi-Fi, "2g", "3g", "4g" or "unknown" on mobile, and "unknown" when no
     * network is available. For example, an LTE subtype returns "4g". A null context, a network
     * type other than Wi-Fi or mobile, or a mobile subtype outside these lists returns null.
     */
    public String getConnectedType(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                if(mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    return wifiInfo.getSSID();
                }
                else if(mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    // This side effect is the only way isMobile becomes true, so
                    // processAppTrafficByMinute calls this method before it tags rows as mobile or
                    // wifi.
                    isMobile = true;
                    int child_type = mNetworkInfo.getSubtype();
                    if(child_type == TelephonyManager.NETWORK_TYPE_UNKNOWN)
                    {
                        return "unknown";
                    }
                    else if(child_type == TelephonyManager.NETWORK_TYPE_CDMA ||
                            child_type == TelephonyManager.NETWORK_TYPE_1xRTT ||
                            child_type == TelephonyManager.NETWORK_TYPE_GPRS ||
                            child_type == TelephonyManager.NETWORK_TYPE_IDEN ||
                            child_type == TelephonyManager.NETWORK_TYPE_EDGE)
                    {
                        return "2g";
                    }
                    else if(child_type == TelephonyManager.NETWORK_TYPE_UMTS ||
                            child_type == TelephonyManager.NETWORK_TYPE_HSDPA ||
                            child_type == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                            child_type == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                            child_type == TelephonyManager.NETWORK_TYPE_HSUPA ||
                            child_type == TelephonyManager.NETWORK_TYPE_HSPA ||
                            child_type == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                            child_type == TelephonyManager.NETWORK_TYPE_EHRPD ||
                            child_type == TelephonyManager.NETWORK_TYPE_HSPAP)
                    {
                        return "3g";
                    }
                    else if(child_type == TelephonyManager.NETWORK_TYPE_LTE)
                    {
                        return "4g";
                    }
                }
            } else {
                return "unknown";
            }
        }
        return null;
    }

    /**
     * Looks up an installed package and returns its icon drawable, label and package name under
     * the three field keys. PackageManager throws NameNotFoundException for a package that is not
     * installed, so callers must handle that instead of expecting null.
     */
    public JSONObject getAppInfo(Context context, String bundleID) throws PackageManager.NameNotFoundException, JSONException {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = packageManager.getApplicationInfo(bundleID, 0);
        if (appInfo == null) {
            return null;
        }

        Drawable drawableIcon = appInfo.loadIcon(packageManager);
        String appName = appInfo.loadLabel(packageManager).toString();
        String appPackage = appInfo.packageName;

        JSONObject jsonObject = new JSONObject();
        // The Drawable object itself goes into the JSON, not a serialized image, so this object is
        // meant for in-process use.
        jsonObject.put(APP_ICON, drawableIcon);
        jsonObject.put(APP_NAME, appName);
        jsonObject.put(PACKAGE_NAME, appPackage);
        return jsonObject;

    }

    /**
     * Collects SIM and network details into a JSONObject keyed by the SIM_* fields. When no
     * TelephonyManager is available, the values keep their defaults: 0 for the ints, null for the
     * strings and false for roaming.
     */
    public static JSONObject getSIMObject(Context context, int simSlot) {
        JSONObject jsonObject = new JSONObject();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int data_state = 0;
        String device_id = null;
        String phoneNumber = null;
        String network_mcc = null;
        String sim_spn = null;
        String sim_iccid = null;
        String sim_imsi = null;
        String network_spn = null;
        int network_type = 0;
        boolean isNetworkRoaming = false;
        int sim_state = 0;
        if (telephonyManager != null) {
            data_state = telephonyManager.getDataState();
            device_id = telephonyManager.getDeviceId();
            phoneNumber = telephonyManager.getLine1Number();
            network_mcc = telephonyManager.getNetworkCountryIso();
            sim_spn = telephonyManager.getSimOperatorName();
            sim_iccid = telephonyManager.getSimSerialNumber();
            sim_imsi = telephonyManager.getSubscriberId();
            network_spn = telephonyManager.getNetworkOperatorName();
            network_type = telephonyManager.getNetworkType();
            isNetworkRoaming = telephonyManager.isNetworkRoaming();
            sim_state = telephonyManager.getSimState();
        }

        // A JSONException is logged and not rethrown, so the caller still receives whatever keys
        // were written before the failure.
        try {
            jsonObject.put(SIM_DATA_STATE, data_state);
            jsonObject.put(SIM_DEVICE_ID, device_id);
            jsonObject.put(SIM_PHONE_NUMBER, phoneNumber);
            jsonObject.put(SIM_NETWORK_MCC, network_mcc);
            jsonObject.put(SIM_SPN, sim_spn);
            jsonObject.put(SIM_ICCID, sim_iccid);
            jsonObject.put(SIM_IMSI, sim_imsi);
            jsonObject.put(SIM_NETWORK_SPN, network_spn);
            jsonObject.put(SIM_NETWORK_TYPE, network_type);
            jsonObject.put(SIM_NETWORK_ROAMING, isNetworkRoaming);
            jsonObject.put(SIM_STATE, sim_state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Returns SIM and network details under fixed label keys, with every value converted to a
     * string. For example, roaming becomes "true" or "false", and the network type becomes its
     * integer code as text. Without a TelephonyManager the map is empty.
     */
    public static HashMap<String, String> getSIMObject(Context context) {
        HashMap<String, String> simInfo = new HashMap<String, String>();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String device_id = telephonyManager.getDeviceId();
            String phoneNumber = telephonyManager.getLine1Number();
            String network_mcc = telephonyManager.getNetworkCountryIso();
            String sim_spn = telephonyManager.getSimOperatorName();
            String sim_imsi = telephonyManager.getSubscriberId();
            String sim_iccid = telephonyManager.getSimSerialNumber();
            String network_spn = telephonyManager.getNetworkOperatorName();
            int network_type = telephonyManager.getNetworkType();
            boolean isNetworkRoaming = telephonyManager.isNetworkRoaming();
            int sim_state = telephonyManager.getSimState();
            simInfo.put("IMEI", device_id);
            simInfo.put("手机号", phoneNumber);
            simInfo.put("网络提供商国家码", network_mcc);
            simInfo.put("SIM卡供应商", sim_spn);
            simInfo.put("IMSI", sim_imsi);
            simInfo.put("ICCID", sim_iccid);
            simInfo.put("网络运营商", network_spn);
            simInfo.put("移动网络类型", String.valueOf(network_type));
            simInfo.put("手机漫游状况", String.valueOf(isNetworkRoaming));
            simInfo.put("SIM卡状态", String.valueOf(sim_state));
        }
        return simInfo;
    }


    /**
     * Converts bytes to the largest unit that is still at least 1, using 1024 steps. Anything
     * under 1 KB, including negative values, returns the "未使用" label. For example, 1536 gives 1.5
     * KB, which rounds half-up to "2KB". 5,242,880 gives "5.00MB". 3,221,225,472 gives "3.00GB".
     */
    public static String getFormatTrafficSize(long size) {
        String formatSize = "";
        double kiloByte = size / 1024.0;
        if (kiloByte < 1) {
            return "未使用";
        }

        double megaByte = kiloByte / 1024.0;
        if (megaByte < 1) {
            // Going through Double.toString makes BigDecimal round the printed decimal value
            // rather than the binary expansion of the double.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            formatSize = result1.setScale(0, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
            return formatSize;
        }

        double gigaByte = megaByte / 1024.0;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            formatSize = result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
            return formatSize;
        }

        double teraBytes = gigaByte / 1024.0;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            formatSize = result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
            return formatSize;
        }
        // Unlike the branches above, this one builds the BigDecimal from the double directly, so
        // rounding applies to its exact binary value.
        BigDecimal result4 = new BigDecimal(teraBytes);
        formatSize = result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB";
        return formatSize;
    }

    /**
     * Returns a new array holding a's elements followed by b's. For example, a of length 2 and b
     * of length 3 give length 5, with b starting at index 2. If either input is null, the result
     * is null.
     */
    public static String[] mergeArray(String[] a, String[] b) {
        String[] c = null;
        if (a != null && b != null) {
            c = new String[a.length + b.length];
            System.arraycopy(a, 0, c, 0, a.length);
            System.arraycopy(b, 0, c, a.length, b.length);
        }
        return c;
    }


    /**
     * Formats epoch milliseconds in the device's default time zone. The time windows passed to the
     * query methods are built from strings in this form.
     */
    public static String getFormatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date(time);
        return sdf.format(date);
    }

    /**
     * Returns local midnight today in epoch milliseconds. For example, at 14:30 it returns today
     * 00:00:00.000.
     */
    public static long getTodayStartTime() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(new Date());
        gregorianCalendar.setTimeZone(TimeZone.getDefault());
        gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gregorianCalendar.set(GregorianCalendar.MINUTE, 0);
        gregorianCalendar.set(GregorianCalendar.SECOND, 0);
        gregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);
        return gregorianCalendar.getTimeInMillis();
    }

    /**
     * Returns today at 23:59:59.000 local time, so the window reaches the last whole second of the
     * day.
     */
    public static long getTodayEndTime() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(new Date());
        gregorianCalendar.setTimeZone(TimeZone.getDefault());
        gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        gregorianCalendar.set(GregorianCalendar.MINUTE, 59);
        gregorianCalendar.set(GregorianCalendar.SECOND, 59);
        gregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);
        return gregorianCalendar.getTimeInMillis();
    }

    /**
     * Subtracts the days before zeroing the clock, so the result is local midnight that many days
     * back. For example, getPreTime(7) on the 10th returns the 3rd at 00:00. Calendar rolls over
     * month boundaries, so the same call on the 2nd lands in the previous month.
     */
    public static long getPreTime(int day){
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(new Date());
        gregorianCalendar.setTimeZone(TimeZone.getDefault());
        gregorianCalendar.add(Calendar.DAY_OF_MONTH, -day);
        gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gregorianCalendar.set(GregorianCalendar.MINUTE, 0);
        gregorianCalendar.set(GregorianCalendar.SECOND, 0);
        gregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);
        return gregorianCalendar.getTimeInMillis();
    }

    /**
     * Returns local midnight at the start of yesterday, which is the same as getPreTime(1).
     */
    public static long getYesterdayStartTime() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(new Date());
        gregorianCalendar.setTimeZone(TimeZone.getDefault());
        gregorianCalendar.add(Calendar.DAY_OF_MONTH, -1);
        gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gregorianCalendar.set(GregorianCalendar.MINUTE, 0);
        gregorianCalendar.set(GregorianCalendar.SECOND, 0);
        gregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);
        return gregorianCalendar.getTimeInMillis();
    }

    /**
     * Returns yesterday at 23:59:59.000 local time. Subtracting the day first keeps the result
     * correct across month and year boundaries.
     */
    public static long getYesterdayEndTime() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(new Date());
        gregorianCalendar.setTimeZone(TimeZone.getDefault());
        gregorianCalendar.add(Calendar.DAY_OF_MONTH, -1);
        gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        gregorianCalendar.set(GregorianCalendar.MINUTE, 59);
        gregorianCalendar.set(GregorianCalendar.SECOND, 59);
        gregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);
        return gregorianCalendar.getTimeInMillis();
    }

    /**
     * Returns 00:00:00.000 local time on the 1st of the current month.
     */
    public static long getCurrentMonthStartTime() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(new Date());
        gregorianCalendar.setTimeZone(TimeZone.getDefault());
        gregorianCalendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
        gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gregorianCalendar.set(GregorianCalendar.MINUTE, 0);
        gregorianCalendar.set(GregorianCalendar.SECOND, 0);
        gregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);
        return gregorianCalendar.getTimeInMillis();
    }

    /**
     * getActualMaximum gives this month's real length, so for a non-leap February the day becomes
     * 28 before the clock is set to 23:59:59.
     */
    public static long getCurrentMonthEndTime() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(new Date());
        gregorianCalendar.setTimeZone(TimeZone.getDefault());
        gregorianCalendar.set(GregorianCalendar.DAY_OF_MONTH, gregorianCalendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
        gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        gregorianCalendar.set(GregorianCalendar.MINUTE, 59);
        gregorianCalendar.set(GregorianCalendar.SECOND, 59);
        gregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);
        return gregorianCalendar.getTimeInMillis();
    }

    /**
     * Takes one per-app snapshot. Each app's cumulative bytes go to TrafficDetail, and the
     * difference from the previous tick goes to TrafficData, attributed to mobile or wifi by the
     * current connection. Apps whose counter reads 0 are skipped.
     */
    public void processAppTrafficByMinute(Context context) {
        // Must run before the rows are built, because this call sets isMobile, which then decides
        // every row's net type.
        String net_type = getConnectedType(context);
        String operator = "";
        String iccid = "";
        String imsi = "";
        String imei = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Operator, ICCID, IMSI and IMEI are read only when the SIM is ready. Otherwise they stay
        // as empty strings in the stored rows.
        int simState = telephonyManager.getSimState();
        if (TelephonyManager.SIM_STATE_READY == simState) {
            operator = telephonyManager.getSimOperatorName();
            iccid = telephonyManager.getSimSerialNumber();
            imsi = telephonyManager.getSubscriberId();
            imei = telephonyManager.getDeviceId();
        }

        PackageManager pm = context.getPackageManager();
        List<AppModel> lastAppsDetails = new ArrayList<>();
        List<AppModel> currentAppsDetails = new ArrayList<>();
        List<AppModel> currentAppsData = new ArrayList<>();

        // The previous tick's cumulative values are keyed by lastTime. On the first run, or when
        // the query fails, the list stays empty and every app's previous value counts as 0.
        if (lastTime != null && lastTime.length() != 0) {
            try {
                lastAppsDetails = SQLiteHelper.getInstance(context).queryTraffic("TrafficDetail", new String[]{"time", "package", "netType", "traffic"},
                        "time=?", new String[]{lastTime}, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This value also becomes the time key for processAppTrafficTotalByMinute, which reads
        // currentTime without setting it.
        currentTime = CommonUtils.getCurrent24HourModeTime(System.currentTimeMillis());
        Map<String, Long> lastAppsTrafficMap = new HashMap<String, Long>();


        // Indexes the previous snapshot by package. If a package appears twice, the later row
        // wins.
        for (int ii = 0; ii < lastAppsDetails.size(); ii++) {
            String mLastPackage = lastAppsDetails.get(ii).packageName;
            long mLastTraffic = lastAppsDetails.get(ii).getTraffic();
            lastAppsTrafficMap.put(mLastPackage, mLastTraffic);
        }

        // Return a List of all applications that are installed on the device.
        List<ApplicationInfo> packageInfos = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packageInfos) {
            int uid = packageInfo.uid;
            // TrafficStats counters are cumulative since boot, so this is a running total and not
            // the traffic of this interval.
            long tx = TrafficStats.getUidTxBytes(uid);
            long rx = TrafficStats.getUidRxBytes(uid);
            long traffic = tx + rx;
            if (traffic != 0) {
                String appName = packageInfo.loadLabel(pm).toString();
                String packageName = packageInfo.packageName;

                AppModel modelDetail = new AppModel();
                modelDetail.setTime(currentTime);
                modelDetail.setAppName(appName);
                modelDetail.setPackageName(packageName);
                if (isMobile) {
                    modelDetail.setNetType("mobile");
                } else {
                    modelDetail.setNetType("wifi");
                }
                modelDetail.setSubType(net_type);
                modelDetail.setOperator(operator);
                modelDetail.setICCID(iccid);
                modelDetail.setImsi(imsi);
                modelDetail.setImei(imei);
                modelDetail.setTraffic(traffic);
                currentAppsDetails.add(modelDetail);

                long lastTraffic = 0;
                long diffTraffic = 0;

                AppModel modelData = new AppModel();
                // While lastType is empty, on the first tick of this instance, diffTraffic stays
                // 0, because a running total has no baseline to subtract.
                if (lastType != null && lastType.length() != 0) {
                    if (lastAppsTrafficMap.containsKey(packageName)) {
                        lastTraffic = lastAppsTrafficMap.get(packageName);
                    }
                    // A reading smaller than the last one is treated as a counter that restarted,
                    // so the whole current value counts as new. For example, 10,000 then 12,500
                    // gives 2,500, while 10,000 then 800 gives 800.
                    if (traffic >= lastTraffic) {
                        diffTraffic = traffic - lastTraffic;
                    } else {
                        diffTraffic = traffic;
                    }
                }
                modelData.setTime(currentTime);
                modelData.setAppName(appName);
                modelData.setPackageName(packageName);
                modelData.setSubType(net_type);
                modelData.setICCID(iccid);
                // The interval's entire delta goes to the current connection type. Traffic made on
                // the other network since the last tick is booked here too.
                if (isMobile) {
                    modelData.setNetType("mobile");
                    modelData.setMobile(diffTraffic);
                    modelData.setWIFI(0L);
                } else {
                    modelData.setNetType("wifi");
                    modelData.setMobile(0L);
                    modelData.setWIFI(diffTraffic);
                }
                currentAppsData.add(modelData);
            }
        }
        // Only the mobile branch clears isMobile, so the next call to getConnectedType starts from
        // false.
        if (isMobile) {
            lastType = "mobile";
            isMobile = false;
        } else {
            lastType = "wifi";
        }
        // The detail rows must be stored under currentTime, because the next tick looks them up
        // with lastTime once that has advanced to this value.
        SQLiteHelper.getInstance(context).insertTrafficDetail(currentAppsDetails);
        SQLiteHelper.getInstance(context).insertTrafficData(currentAppsData);
    }

    /**
     * Takes the device-wide snapshot for the same tick. It stores cumulative mobile and Wi-Fi
     * totals in TrafficTotalDetail and their difference from the previous tick in
     * TrafficTotalData, then moves lastTime forward. Call it after processAppTrafficByMinute,
     * whose currentTime it reuses.
     */
    public void processAppTrafficTotalByMinute(Context context) {

        long currentTotalMobile = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
        // Wi-Fi is derived as all traffic minus mobile traffic, so every non-mobile interface is
        // counted as Wi-Fi.
        long currentTotalWifi = TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes() - currentTotalMobile;

        ContentValues valuesTotalDetail = new ContentValues();
        valuesTotalDetail.put("time", currentTime);
        valuesTotalDetail.put("mobile", currentTotalMobile);
        valuesTotalDetail.put("wifi", currentTotalWifi);
        SQLiteHelper.getInstance(context).insertTrafficTotalDetail(valuesTotalDetail);

        long lastTotalMobile = 0;
        long lastTotalWifi = 0;
        long diffTotalMobile = 0;
        long diffTotalWifi = 0;

        Cursor cursor = null;
        // An empty result makes moveToFirst fail and getLong throw. The exception is caught, and
        // the last totals stay 0, so the full counter value becomes the delta.
        if (lastTime != null && lastTime.length() != 0) {
            try {
                cursor = SQLiteHelper.getInstance(context).queryTrafficTotalDetail(lastTime);
                if (cursor != null) {
                    cursor.moveToFirst();
                    lastTotalMobile = cursor.getLong(cursor.getColumnIndex("mobile"));
                    lastTotalWifi = cursor.getLong(cursor.getColumnIndex("wifi"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Log.i(TAG, "currentTotalMobile is:" + currentTotalMobile + " lastTotalMobile is:" + lastTotalMobile + " currentTotalWifi is:" + currentTotalWifi + " lastTotalWifi is:" + lastTotalWifi);

        // Same restart rule as the per-app deltas. For example, a last value of 10,000 and a
        // current value of 800 gives 800, not a negative number.
        if (currentTotalMobile >= lastTotalMobile) {
            diffTotalMobile = currentTotalMobile - lastTotalMobile;
        } else {
            diffTotalMobile = currentTotalMobile;
        }

        if (currentTotalWifi >= lastTotalWifi) {
            diffTotalWifi = currentTotalWifi - lastTotalWifi;
        } else {
            diffTotalWifi = currentTotalWifi;
        }

        ContentValues valuesTotalData = new ContentValues();
        valuesTotalData.put("time", currentTime);
        valuesTotalData.put("mobile", diffTotalMobile);
        valuesTotalData.put("wifi", diffTotalWifi);
        SQLiteHelper.getInstance(context).insertTrafficTotalData(valuesTotalData);

        // Advancing lastTime here, after both methods have used it, is what makes the next tick's
        // per-app and total queries find this tick's rows.
        lastTime = currentTime;

    }


    /**
     * Reads TrafficData rows in the time window and groups them by package into one JSON object
     * each. Each object carries a list of per-tick entries with that row's mobile or wifi byte
     * count. Any exception returns null rather than a partial array.
     */
    public static JSONArray getAppInfo(Context context, String startTime, String endTime, String removeBundle) {
        JSONArray jsonArray = null;
        try {
            List<AppModel> models = SQLiteHelper.getInstance(context).queryTraffic("TrafficData", new String[]{"time", "appName", "package", "netType", "subType", "iccid", "mobile", "wifi"},
                    "time>=? and time<=?", new String[]{startTime, endTime}, "package", null, null);
            HashMap<String, List<AppModel>> appMap = new HashMap<>();
            HashMap<String, String> appNameMap = new HashMap<>();
            HashMap<String, String> lastCheckTimeMap = new HashMap<>();
            Log.d(TAG, "models size is " + models.size());
            for (int i = 0; i < models.size(); i++) {
                String bundleId = models.get(i).getPackageName();
                Log.d(TAG, "models size is " + models.size() + " isContains " + appMap.containsKey(bundleId));
                // The first row seen for a package decides its appName. Later rows only add
                // entries to its list.
                if (appMap.containsKey(bundleId)) {
                    appMap.get(bundleId).add(models.get(i));
                } else {
                    List<AppModel> modelList = new ArrayList<>();
                    modelList.add(models.get(i));
                    appMap.put(bundleId, modelList);
                    appNameMap.put(bundleId, models.get(i).getAppName());
                    lastCheckTimeMap.put(bundleId, models.get(i).getTime());
                }
            }
            Iterator<Map.Entry<String, List<AppModel>>> iterator = appMap.entrySet().iterator();
            if (iterator == null) {
                return null;
            }
            jsonArray = new JSONArray();
            // Every object in the array shares one report timestamp, taken once before the loop.
            String checkTime = getTimeStr();
            while (iterator.hasNext()) {
                Map.Entry<String, List<AppModel>> temp = iterator.next();
                String bundleId = temp.getKey();
                List<AppModel> model = temp.getValue();
                JSONObject jsonObject = new JSONObject();
                JSONArray checkList = new JSONArray();
                jsonObject.put("lastCheckTimeStamp", checkTime);
                jsonObject.put("bundleId", bundleId);
                jsonObject.put("appName", appNameMap.get(bundleId));
                for (AppModel appModel : model) {
                    JSONObject info = new JSONObject();
                    info.put("checkTimeStamp", appModel.getTime());
                    // A row whose net type is neither "mobile" nor "wifi" gets an entry with no
                    // flowCount key.
                    if (appModel.getNetType().equals("mobile")) {
                        info.put("flowCount", appModel.getMobile());
                    } else if (appModel.getNetType().equals("wifi")) {
                        info.put("flowCount", appModel.getWIFI());
                    }
                    info.put("iccid", appModel.getICCID());
                    info.put("type", appModel.getNetType());
                    info.put("subType", appModel.getSubType());
                    if (checkList != null) {
                        checkList.put(info);
                    }
                }
                jsonObject.put("checkList", checkList);
                jsonArray.put(jsonObject);
            }

        } catch (Exception e) {
            Log.i(TAG, "getAppInfo Exception:" + e);
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * Returns the summed mobile bytes in TrafficData for the window, plus the first
     * TrafficTotalData sample time in seconds. Both stay 0 when there are no rows, and any
     * exception, such as an unparsable time, returns null.
     */
    public static JSONObject getTotalFlowInfo(Context context, String startTime, String endTime){
        JSONObject jsonObject = null;
        try {
            double mobileTotalCount = 0;
            double firstDate = 0;
            SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
            // The window uses string comparison on time. This is chronological only because the
            // fixed-width yyyy-MM-dd HH:mm:ss text sorts in time order.
            Cursor cursor = db.rawQuery("select sum(mobile) from TrafficData where time>=? and time<=? ;", new String[]{startTime, endTime});
            if(cursor != null){
                if(cursor.moveToFirst()){
                    mobileTotalCount = cursor.getDouble(0);
                }
            }
            cursor.close();

            Cursor time = db.rawQuery("select time from TrafficTotalData where time>=? and time<=? order by time asc limit 0,1 ;", new String[]{startTime, endTime});
            if(time.moveToFirst()){
                String firstTime = time.getString(0);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date mTime = sdf.parse(firstTime);
                // getTime() is in milliseconds and long division drops the remainder before
                // widening to double. For example, 1,700,000,000,999 ms gives 1,700,000,000.
                firstDate = mTime.getTime() / 1000;
            }
            time.close();

            jsonObject = new JSONObject();
            jsonObject.put("count", mobileTotalCount);
            jsonObject.put("timestamp", firstDate);
        }catch (Exception e){
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Builds a top-15 list of apps with mobile traffic today, ranked by today's mobile bytes. Each
     * entry has the all-time total, the seven-day total and a seven-day sample time in seconds.
     * The window is computed from the current time, not from the arguments, and any exception
     * returns null.
     */
    public static JSONArray getAppFlowInfo(Context context, String startTime, String endTime){
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            String todayStartTime = getFormatTime(getTodayStartTime());
            String todayEndTime = getFormatTime(getTodayEndTime());
            String dayBefore = getFormatTime(getPreTime(7));

            SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
            // Parameters bind in order: the first pair to C (seven days ago to end of today), the
            // second pair to D, and the last pair to E (today). The inner joins keep only packages
            // that have rows in both windows.
            Cursor cursor1 = db.rawQuery("select a.package as package,a.appName as appName,B.flow as allCount,C.flow as weekCount,D.time as weekFirstDate, E.flow as todayCount from TrafficData as a  \n" +
                            "join \n" +
                            "(select sum(mobile) as flow, package,appName from TrafficData group by package order by time asc) as B\n" +
                            "JOIN\n" +
                            "(select sum(mobile) as flow, package,appName from TrafficData where time > ? and time < ? group by package order by time asc) as C\n" +
                            "join\n" +
                            "(select package,time from (select package,time from TrafficData where time > ? and time < ? order by time desc) group by package) as D\n" +
                            "join\n" +
                            "(select sum(mobile) as flow, package,appName from TrafficData where time > ? and time < ? group by package order by time asc) as E\n" +
                            "on a.package=B.package and a.package=C.package and a.package=D.package and a.package=E.package\n" +
                            " where todayCount > 0\n" +
                            " group by a.package\n" +
                            " order by todayCount desc\n" +
                            " limit 0,15 \n" +
                            " ;",
                    new String[]{dayBefore, todayEndTime, dayBefore, todayEndTime, todayStartTime, todayEndTime});
            if(cursor1 != null){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                cursor1.moveToFirst();
                while (!cursor1.isAfterLast()){
                    JSONObject info = new JSONObject();
                    info.put("package", cursor1.getString(0));
                    info.put("appName", cursor1.getString(1));
                    info.put("allCount", cursor1.getDouble(2));
                    double weekCount = cursor1.getDouble(3);
                    String weekFirstTime = cursor1.getString(4);
                    // A null or unparsable weekFirstDate throws, which drops the whole result to
                    // null rather than skipping the row.
                    Date mWeekTime = sdf.parse(weekFirstTime);
                    double weekTime = mWeekTime.getTime() / 1000;
                    info.put("weekCount", weekCount);
                    info.put("weekFirstDate", weekTime);
                    info.put("todayCount", cursor1.getDouble(5));

                    jsonArray.put(info);
                    cursor1.moveToNext();
                }
            }
            cursor1.close();

        }catch (Exception e){
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * Turns each TrafficTotalData interval row in the window into an object with its mobile and
     * Wi-Fi deltas. All objects share one report timestamp. Any exception returns null.
     */
    public static JSONArray getTotalInfo(Context context, String startTime, String endTime) {
        JSONArray jsonArray = null;
        try {
            List<AppModel> models = SQLiteHelper.getInstance(context).queryTraffic("TrafficTotalData", new String[]{"time", "mobile", "wifi"},
                    "time>=? and time<=?", new String[]{startTime, endTime}, null, null, null);
            jsonArray = new JSONArray();
            String checkTime = getTimeStr();
            for (int i = 0; i < models.size(); i++) {
                Log.i(TAG, "mobile is " + models.get(i).getMobile() + " wifi is " + models.get(i).getWIFI());

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lastCheckTimeStamp", checkTime);
                jsonObject.put("wifi", models.get(i).getWIFI());
                jsonObject.put("mobile", models.get(i).getMobile());
                jsonArray.put(i, jsonObject);
            }
        } catch (Exception e) {
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * Returns the current moment in the same yyyy-MM-dd HH:mm:ss form as
     * getFormatTime(System.currentTimeMillis()).
     */
    public static String getTimeStr(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return sdf.format(date);
    }


    /**
     * Posts the window's totals and per-app lists, wrapped in a fixed request envelope, to the URL
     * stored under TRAFFIC_REPORT_URL. Errors are only logged. Only a 200 response advances
     * lastReportEndTime, so a caller can resend from the old end time after a failure.
     */
    public static void reportTrafficData(Context context, String startTime, String endTime) {
        String sim_report_url = CommonUtils.readValueByKey(context, CommonUtils.configFile, "TRAFFIC_REPORT_URL");
        Log.i(TAG, "Today start time is:" + startTime + "  Today end time is:" + endTime);
        try {
            // 发送流量日志
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost request = new HttpPost(sim_report_url);
            String userId = UserInfoInterface.getUserId(context);
            JSONObject para = new JSONObject();
            para.put("userId", userId);
            para.put("deviceId", getSimDeviceId(context));
            para.put("platform", "android");
            // Either list becomes null when its query throws. The report is still sent in that
            // case.
            para.put("totalList", getTotalInfo(context, startTime, endTime));
            para.put("dataList", getAppInfo(context, startTime, endTime, ""));

            JSONObject mInterface = new JSONObject();
            mInterface.put("interfaceName", "FlowDoctor_ReportMonitorRecord");
            mInterface.put("para", para);

            JSONObject trafficJson = new JSONObject();
            trafficJson.put("version", "v1.0");
            trafficJson.put("caller", "moa");
            trafficJson.put("password", "<PASSWORD>");
            trafficJson.put("callee", "moa");
            trafficJson.put("eventId", "100");
            trafficJson.put("timestamp", "1451905298");
            trafficJson.put("interface", mInterface);
            Log.i(TAG, trafficJson.toString());
            // The body is the JSON text encoded as UTF-8, sent in a single request that is not
            // compressed.
            StringEntity params = new StringEntity(trafficJson.toString(), HTTP.UTF_8);
            // 设置请求头
            request.addHeader("content-type", "application/x-www-form-urlencoded");
            request.setEntity(params);
            HttpResponse response = httpclient.execute(request);
            Log.i(TAG, "reportTraffic response: " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseBody = EntityUtils.toString(response.getEntity());
                Log.i(TAG, "reportTraffic back: " + responseBody);
                lastReportEndTime = endTime;
            }
            // The client is created for each call, and its connections are released here after the
            // response is read.
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            Log.i(TAG, Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }


    public static String compressData(String srcData)throws IOException {
        if (srcData == null||srcData.length()==0) {
            return srcData;
        }

        // The stream is closed before reading out so the GZIP trailer is written. Null or empty
        // input is returned unchanged without compressing. The bytes are read out as ISO-8859-1,
        // one char per byte, so getBytes("ISO-8859-1") gives them back.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        // getBytes() uses the platform's default charset, which on Android is UTF-8.
        gzip.write(srcData.getBytes());
        if (gzip!=null){
            gzip.close();
        }
        return out.toString("ISO-8859-1");
    }


    /**
     * Lists every installed app with its label, package and formatted cumulative traffic, each map
     * turned into text and the list joined as one string. Unlike the sampling method, apps with no
     * traffic are kept. A counter of 0 formats as "未使用".
     */
    public static String getSingleAppTraffic(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> list_app = new ArrayList<String>();


        List<ApplicationInfo> packageInfos = pm
                .getInstalledApplications(0);

        String appName;
        String packageName;
        int uid;
        long tx;
        long rx;
        long total;
        for (ApplicationInfo packageInfo : packageInfos) {
            appName = packageInfo.loadLabel(pm).toString();

            packageName = packageInfo.packageName;

            uid = packageInfo.uid;
            tx = TrafficStats.getUidTxBytes(uid);
            rx = TrafficStats.getUidRxBytes(uid);
            total = tx + rx;

            Log.d("traffic_dev", "total traffic is " + total);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("应用名", appName);
            map.put("包名", packageName);
            map.put("流量消耗", getFormatTrafficSize(total));

            list_app.add(map.toString());

        }
        return list_app.toString();
    }

    /**
     * Formats all bytes sent and received on every interface since boot.
     */
    public static String getTotalTraffic() {
        long totalTraffic = TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes();
        return getFormatTrafficSize(totalTraffic);
    }

    /**
     * Formats the mobile-interface bytes sent and received since boot.
     */
    public static String getMobileTraffic() {
        long mobileTraffic = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
        return getFormatTrafficSize(mobileTraffic);
    }

    /**
     * Wi-Fi is taken as total minus mobile, matching the split that processAppTrafficTotalByMinute
     * stores.
     */
    public static String getWifiTraffic() {
        long wifiTraffic = TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes() - (TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes());
        return getFormatTrafficSize(wifiTraffic);
    }

    /**
     * Returns the telephony device id, or the empty string when the service is missing or the call
     * throws, for example without phone-state permission.
     */
    public static String getSimDeviceId(Context context) {
        String deviceId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
        }
        return deviceId;
    }

    /**
     * Recursively copies a JSONObject into a React Native WritableMap, descending into nested
     * objects and arrays. Boolean, Integer, Double and String map directly. Any other value, such
     * as a Long or JSONObject.NULL, is stored as its toString() text, so a long becomes its
     * decimal string and NULL becomes "null".
     */
    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Converts a JSONArray element by element in index order, with the same type rules as
     * convertJsonToMap, so values in nested arrays and maps get the same handling.
     */
    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }
}
