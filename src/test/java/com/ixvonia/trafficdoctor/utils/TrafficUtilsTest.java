/*
 * Calls TrafficUtils' static and instance helpers directly, feeding them through Robolectric's
 * traffic, telephony and connectivity shadows. It checks live totals and size formatting, SIM and
 * network facts, the start and end times of days and months, and the array, gzip and JSON-to-React
 * converters. Expected dates are built from Calendar at run time, so the time checks hold on any
 * day.
 */
package com.ixvonia.trafficdoctor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class TrafficUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void liveTrafficFigures() {
        ShadowTrafficStats.setTotalTxBytes(4 * 1024 * 1024);
        ShadowTrafficStats.setTotalRxBytes(2 * 1024 * 1024);
        ShadowTrafficStats.setMobileTxBytes(1024 * 1024);
        ShadowTrafficStats.setMobileRxBytes(512 * 1024);
        // The total is 4 MB sent plus 2 MB received, giving 6 MB.
        assertEquals("6.00MB", TrafficUtils.getTotalTraffic());
        // Mobile traffic is 1 MB plus 0.5 MB, giving 1.5 MB.
        assertEquals("1.50MB", TrafficUtils.getMobileTraffic());
        // Wi-Fi is what remains of the total after mobile: 6 minus 1.5 gives 4.5 MB.
        assertEquals("4.50MB", TrafficUtils.getWifiTraffic());
        // the device gives no per-UID counters here, so the app shows as unused
        String apps = TrafficUtils.getSingleAppTraffic(context);
        // On failure the message shows the whole text that was returned.
        assertTrue(apps, apps.contains("包名=com.ixvonia.flowshare") && apps.contains("流量消耗=未使用"));
    }

    @Test
    public void formatTrafficSizeUnits() {
        // Negative sizes and anything under 1024 bytes both read as unused.
        assertEquals("未使用", TrafficUtils.getFormatTrafficSize(-5));
        assertEquals("未使用", TrafficUtils.getFormatTrafficSize(1023));
        // 1536 bytes is 1.5 KB. KB are shown without decimals, so it rounds up to "2KB".
        assertEquals("2KB", TrafficUtils.getFormatTrafficSize(1536));
        // From MB upward the size keeps two decimals: 5242880 is 5 × 1024², 3221225472 is 3 ×
        // 1024³, and 1649267441664 is 1.5 × 1024⁴.
        assertEquals("5.00MB", TrafficUtils.getFormatTrafficSize(5242880));
        assertEquals("3.00GB", TrafficUtils.getFormatTrafficSize(3221225472L));
        assertEquals("1.50TB", TrafficUtils.getFormatTrafficSize(1649267441664L));
    }

    @Test
    public void simAndNetworkFacts() throws Exception {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("860000000000001");
        telephony.setSubscriberId("460001234567890");
        telephony.setSimSerialNumber("89860000000000000001");
        telephony.setSimOperatorName("CMCC");
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        Map<String, String> sim = TrafficUtils.getSIMObject(context);
        assertEquals("860000000000001", sim.get("IMEI"));
        assertEquals("460001234567890", sim.get("IMSI"));
        assertEquals("89860000000000000001", sim.get("ICCID"));
        assertEquals("CMCC", sim.get("SIM卡供应商"));
        // The SIM state is given as a decimal string, and SIM_STATE_READY is 5.
        assertEquals("5", sim.get("SIM卡状态"));
        assertEquals(TelephonyManager.SIM_STATE_READY, TrafficUtils.getSIMObject(context, 0).getInt(""));
        // getSimDeviceId gives the same device id as the "IMEI" entry.
        assertEquals("860000000000001", TrafficUtils.getSimDeviceId(context));

        TrafficUtils utils = new TrafficUtils();
        // The SIM counts as available when it is READY and not when it is ABSENT.
        assertTrue(utils.isSimAvailable(context));
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(utils.isSimAvailable(context));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected LTE mobile network is reported as "4g".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertTrue(utils.isNetworkConnected(context));
        assertEquals("4g", utils.getConnectedType(context));
        // With no active network, the device is not connected and the type is "unknown".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(utils.isNetworkConnected(context));
        assertEquals("unknown", utils.getConnectedType(context));

        JSONObject app = utils.getAppInfo(context, "com.ixvonia.flowshare");
        // The package name is stored under the key "com.ixvonia.trafficdoctor" and the app label
        // under "流量医生".
        assertEquals("com.ixvonia.flowshare", app.getString("com.ixvonia.trafficdoctor"));
        assertEquals("FlowShare", app.getString("流量医生"));
    }

    @Test
    public void timeRanges() {
        Calendar today = Calendar.getInstance();
        // %tF formats the Calendar as yyyy-MM-dd, which is the date part getFormatTime produces.
        String day = String.format("%tF", today);
        assertEquals(day + " 00:00:00", TrafficUtils.getFormatTime(TrafficUtils.getTodayStartTime()));
        assertEquals(day + " 23:59:59", TrafficUtils.getFormatTime(TrafficUtils.getTodayEndTime()));
        // getPreTime(n) is midnight n days back, so 0 gives today's start.
        assertEquals(TrafficUtils.getTodayStartTime(), TrafficUtils.getPreTime(0));
        Calendar weekAgo = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so the expected date is right on any day.
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        assertEquals(String.format("%tF", weekAgo) + " 00:00:00", TrafficUtils.getFormatTime(TrafficUtils.getPreTime(7)));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(String.format("%tF", yesterday) + " 00:00:00", TrafficUtils.getFormatTime(TrafficUtils.getYesterdayStartTime()));
        assertEquals(String.format("%tF", yesterday) + " 23:59:59", TrafficUtils.getFormatTime(TrafficUtils.getYesterdayEndTime()));
        String month = String.format("%tY-%<tm", today);
        assertEquals(month + "-01 00:00:00", TrafficUtils.getFormatTime(TrafficUtils.getCurrentMonthStartTime()));
        // The month's last day comes from getActualMaximum: 28 to 31, or 29 for a leap February.
        assertEquals(String.format("%s-%02d 23:59:59", month, today.getActualMaximum(Calendar.DAY_OF_MONTH)),
                TrafficUtils.getFormatTime(TrafficUtils.getCurrentMonthEndTime()));
        assertTrue(TrafficUtils.getTimeStr().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void helpers() throws Exception {
        // mergeArray concatenates the first array and then the second, and gives null when the
        // first is null.
        assertArrayEquals(new String[]{"x", "y", "z"}, TrafficUtils.mergeArray(new String[]{"x"}, new String[]{"y", "z"}));
        assertNull(TrafficUtils.mergeArray(null, new String[]{"y"}));

        assertNull(TrafficUtils.compressData(null));
        assertEquals("", TrafficUtils.compressData(""));
        // The compressed result is a String carrying one gzip byte per char. Encoding it as
        // ISO-8859-1 turns it back into those bytes, and the gunzipped text is UTF-8.
        byte[] compressed = TrafficUtils.compressData("流量 traffic").getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("流量 traffic", new String(new GZIPInputStream(new ByteArrayInputStream(compressed)).readAllBytes(), StandardCharsets.UTF_8));

        // The JSON covers each value kind: int, boolean, double, string, a long too big for an
        // int, and a nested object holding an array with another array inside it.
        JSONObject json = new JSONObject("{\"i\":1,\"b\":true,\"d\":1.5,\"s\":\"x\",\"l\":12345678901,\"o\":{\"a\":[2,\"y\",[false]]}}");
        WritableNativeMap map = (WritableNativeMap) TrafficUtils.convertJsonToMap(json);
        assertEquals(1, map.get("i"));
        assertEquals(true, map.get("b"));
        assertEquals(1.5, map.get("d"));
        assertEquals("x", map.get("s"));
        // The long 12345678901 is outside int range and arrives as its decimal string, while 1
        // stays an int and 1.5 stays a double.
        assertEquals("12345678901", map.get("l"));
        // Nested objects and arrays are converted the same way, level by level, into
        // WritableNativeMap and WritableNativeArray.
        WritableNativeArray nested = (WritableNativeArray) ((WritableNativeMap) map.get("o")).get("a");
        assertEquals(2, nested.get(0));
        assertEquals("y", nested.get(1));
        assertEquals(false, ((WritableNativeArray) nested.get(2)).get(0));
        // Every element counts, an empty object included, so the size is 3.
        assertEquals(3, TrafficUtils.convertJsonToArray(new JSONArray("[1,\"a\",{}]")).size());
    }
}
