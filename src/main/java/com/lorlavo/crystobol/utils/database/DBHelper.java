/*
 * insertService adds rows and getServices reads them back as JSON objects. The two delete methods
 * remove rows either by row id or by a service id and api code pair. SQLiteOpenHelper calls
 * onCreate when the file is first opened and onUpgrade when DATABASE_VERSION is raised. Each
 * method fetches the database again through getWritableDatabase or getReadableDatabase.
 */
package com.lorlavo.crystobol.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Local store of the service notifications received by FCM, one row per message. The constructor
 * only records the Context; the database is opened on first use.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "services.db";
    /**
     * Raising this number runs onUpgrade, which throws away every stored row.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_SERVICES = "services";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id is TEXT, so amounts and dates are stored and returned as strings.
        // AUTOINCREMENT keeps row ids from being reused after deletes.
        db.execSQL("CREATE TABLE " + TABLE_SERVICES + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "service_title TEXT, "
                + "service_id TEXT, "
                + "service_body TEXT, "
                + "api_code TEXT, "
                + "service_amount_pay TEXT, "
                + "service_pay_channel TEXT, "
                + "service_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and rebuilt empty, so no rows survive a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICES);
        onCreate(db);
    }

    /**
     * No uniqueness is enforced: inserting the same service twice gives two rows with different
     * ids.
     */
    public void insertService(String title, String serviceId, String body, String apiCode, String amountToPay, String paymentChannel, String date) {
        ContentValues values = new ContentValues();
        values.put("service_title", title);
        values.put("service_id", serviceId);
        values.put("service_body", body);
        values.put("api_code", apiCode);
        values.put("service_amount_pay", amountToPay);
        values.put("service_pay_channel", paymentChannel);
        values.put("service_date", date);
        getWritableDatabase().insert(TABLE_SERVICES, null, values);
    }

    public void deleteServiceByIdAndCode(String serviceId, String apiCode) {
        // Removes every row whose service id and api code both match, which may be several rows or
        // none.
        getWritableDatabase().delete(TABLE_SERVICES, "service_id = ? AND api_code = ?", new String[]{serviceId, apiCode});
    }

    /**
     * Every row for "all", otherwise the rows of that service id, each as a JSONObject keyed by
     * column name.
     */
    public ArrayList getServices(String serviceId) {
        ArrayList services = new ArrayList();
        Cursor cursor;
        if ("all".equals(serviceId)) {
            cursor = getReadableDatabase().query(TABLE_SERVICES, null, null, null, null, null, null);
        } else {
            cursor = getReadableDatabase().query(TABLE_SERVICES, null, "service_id = ?", new String[]{serviceId}, null, null, null);
        }
        try {
            while (cursor.moveToNext()) {
                JSONObject service = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString returns every column as text, id included, so id 3 becomes "3". A
                    // NULL column passes null to put, which leaves that key out of the object.
                    service.put(cursor.getColumnName(i), cursor.getString(i));
                }
                services.add(service);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            cursor.close();
        }
        return services;
    }

    public void deleteService(String id) {
        getWritableDatabase().delete(TABLE_SERVICES, "id = ?", new String[]{id});
    }
}
