/*
 * Plain holder for one row of any traffic table, with a field for each column that SQLiteHelper
 * reads or writes. Fields a table lacks stay null or 0. A TrafficData row, for example, leaves
 * operator, imsi, imei and traffic unset, and a total row sets only time, mobile and wifi.
 */
package com.ixvonia.trafficdoctor.model;

/**
 * One traffic row: a per-app sample (TrafficDetail, TrafficData) or a device total (TrafficTotalData).
 */
public class AppModel {
    /**
     * Read and written for the package column through getPackageName and setPackageName.
     */
    public String packageName;
    /**
     * Formatted as yyyy-MM-dd HH:mm:ss, so comparing the strings orders them as times.
     */
    private String time;
    private String appName;
    private String netType;
    private String subType;
    private String operator;
    private String ICCID;
    private String imsi;
    private String imei;
    /**
     * A byte count, filled for TrafficDetail rows.
     */
    private long traffic;
    /**
     * Byte counts for TrafficData rows and for the device totals.
     */
    private long mobile;
    private long WIFI;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getICCID() {
        return ICCID;
    }

    public void setICCID(String ICCID) {
        this.ICCID = ICCID;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public long getTraffic() {
        return traffic;
    }

    public void setTraffic(long traffic) {
        this.traffic = traffic;
    }

    public long getMobile() {
        return mobile;
    }

    public void setMobile(long mobile) {
        this.mobile = mobile;
    }

    public long getWIFI() {
        return WIFI;
    }

    public void setWIFI(long WIFI) {
        this.WIFI = WIFI;
    }
}
