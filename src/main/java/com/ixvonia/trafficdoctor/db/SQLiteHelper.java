/*
 * Owns the traffic database. It creates four tables and writes per-app samples from AppModel lists
 * into TrafficDetail and TrafficData, one transaction per list. Device totals go into the two
 * Total tables from ContentValues, one row per call. Reads go through queryTraffic, which maps
 * whatever columns a query returns onto AppModels, or through queryTrafficTotalDetail, which hands
 * back a raw Cursor. Callers share one instance through getInstance.
 */
package com.ixvonia.trafficdoctor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvonia.trafficdoctor.model.AppModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The traffic database. Times are stored as "yyyy-MM-dd HH:mm:ss" strings, byte counts as integers.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "traffic.db";
    private static final int DB_VERSION = 1;

    /**
     * Shared by every caller of getInstance and only replaced under the class lock that
     * getInstance holds.
     */
    private static SQLiteHelper instance = null;
    private final Context context;

    private SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * One helper per application context: a new application gets its own.
     */
    public static synchronized SQLiteHelper getInstance(Context context) {
        // The helper keeps the application context, never an activity; a different application
        // object gets a fresh helper instead of one tied to the old context.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new SQLiteHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // TrafficDetail keeps one traffic count per app sample together with SIM and device
        // identifiers, while TrafficData splits each app's count into mobile and wifi.
        db.execSQL("create table TrafficDetail (time text, appName text, package text, netType text, subType text, operator text, iccid text, imsi text, imei text, traffic integer)");
        db.execSQL("create table TrafficData (time text, appName text, package text, netType text, subType text, iccid text, mobile integer, wifi integer)");
        // Both total tables share the same three columns, so queryTraffic can read either one into
        // AppModels with time, mobile and wifi set.
        db.execSQL("create table TrafficTotalDetail (time text, mobile integer, wifi integer)");
        db.execSQL("create table TrafficTotalData (time text, mobile integer, wifi integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Rows of a traffic table as AppModels, each filled from the columns asked for.
     */
    public List<AppModel> queryTraffic(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        List<AppModel> models = new ArrayList<>();
        // Arguments pass straight to SQLiteDatabase.query, so null columns returns every column
        // and a null selection returns every row.
        Cursor cursor = getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        try {
            while (cursor.moveToNext()) {
                AppModel model = new AppModel();
                // Matching on column names lets one loop serve every table and any subset of
                // columns. A name outside the switch, such as an unaliased sum(mobile), is
                // skipped, and its field stays null or 0.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getColumnName(i)) {
                        case "time": model.setTime(cursor.getString(i)); break;
                        case "appName": model.setAppName(cursor.getString(i)); break;
                        case "package": model.setPackageName(cursor.getString(i)); break;
                        case "netType": model.setNetType(cursor.getString(i)); break;
                        case "subType": model.setSubType(cursor.getString(i)); break;
                        case "operator": model.setOperator(cursor.getString(i)); break;
                        case "iccid": model.setICCID(cursor.getString(i)); break;
                        case "imsi": model.setImsi(cursor.getString(i)); break;
                        case "imei": model.setImei(cursor.getString(i)); break;
                        case "traffic": model.setTraffic(cursor.getLong(i)); break;
                        case "mobile": model.setMobile(cursor.getLong(i)); break;
                        case "wifi": model.setWIFI(cursor.getLong(i)); break;
                    }
                }
                models.add(model);
            }
        } finally {
            // Closing in finally releases the cursor even when a setter throws partway through.
            cursor.close();
        }
        return models;
    }

    public void insertTrafficDetail(List<AppModel> models) {
        List<ContentValues> rows = new ArrayList<>();
        for (AppModel model : models) {
            // appValues fills the six shared columns, and the lines below add the ones only
            // TrafficDetail has.
            ContentValues values = appValues(model);
            values.put("operator", model.getOperator());
            values.put("imsi", model.getImsi());
            values.put("imei", model.getImei());
            values.put("traffic", model.getTraffic());
            rows.add(values);
        }
        insertAll("TrafficDetail", rows);
    }

    public void insertTrafficData(List<AppModel> models) {
        List<ContentValues> rows = new ArrayList<>();
        for (AppModel model : models) {
            ContentValues values = appValues(model);
            values.put("mobile", model.getMobile());
            values.put("wifi", model.getWIFI());
            rows.add(values);
        }
        insertAll("TrafficData", rows);
    }

    /**
     * The columns that TrafficDetail and TrafficData share.
     */
    private static ContentValues appValues(AppModel model) {
        ContentValues values = new ContentValues();
        values.put("time", model.getTime());
        values.put("appName", model.getAppName());
        values.put("package", model.getPackageName());
        values.put("netType", model.getNetType());
        values.put("subType", model.getSubType());
        values.put("iccid", model.getICCID());
        return values;
    }

    /**
     * If an exception comes before setTransactionSuccessful, endTransaction rolls back the rows
     * inserted so far; otherwise it commits them together. An empty list commits an empty
     * transaction.
     */
    private void insertAll(String table, List<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : rows) {
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The values go in as given, so their keys must be among time, mobile and wifi.
     */
    public void insertTrafficTotalDetail(ContentValues values) {
        getWritableDatabase().insert("TrafficTotalDetail", null, values);
    }

    public void insertTrafficTotalData(ContentValues values) {
        getWritableDatabase().insert("TrafficTotalData", null, values);
    }

    public Cursor queryTrafficTotalDetail(String time) {
        // Returns an open Cursor that the caller must close. time is compared with =, so it must
        // equal the stored string exactly.
        return getReadableDatabase().query("TrafficTotalDetail", new String[]{"mobile", "wifi"}, "time=?", new String[]{time}, null, null, null);
    }
}
