/*
 * Persists the HTTP client's cookies in the SQLite table cookies, one row per cookie holding
 * domain, name, path, value and expiry. The expiry is kept in epoch milliseconds, or null for a
 * session cookie. The client calls addCookie as replies set cookies and getCookies when building
 * requests. A new store first purges rows that have expired or have no expiry.
 */
package com.zalvinor.android.client;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinor.android.util.Database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class ZalvinorCookieStore implements CookieStore {

    private static final String COOKIE_TABLE = "cookies";

    /**
     * Purging here removes every session cookie left from an earlier run, along with expired ones.
     */
    public ZalvinorCookieStore() {
        Date now = new Date(System.currentTimeMillis());
        clearExpired(now);
    }

    @Override
    public void addCookie(Cookie cookie) {
        // Each call inserts a new row; no check is made for a stored cookie with the same name.
        SQLiteDatabase database = Database.getWriteable();

        Date date = cookie.getExpiryDate();

        ContentValues values = new ContentValues();
        // Without an expiry date, expired_at stays null, which marks a session cookie.
        if (date != null) {
            values.put("expired_at", date.getTime());
        }
        values.put("domain", cookie.getDomain());
        values.put("name", cookie.getName());
        values.put("path", cookie.getPath());
        values.put("value", cookie.getValue());

        database.insert(COOKIE_TABLE, null, values);
    }

    @Override
    public void clear() {
        SQLiteDatabase database = Database.getWriteable();
        database.delete(COOKIE_TABLE, null, null);
    }

    @Override
    public boolean clearExpired(Date date) {
        SQLiteDatabase database = Database.getWriteable();
        String time = String.valueOf(date.getTime());
        // Rows with null expiry match too, so session cookies go as well; for a date of 1000 ms,
        // rows expiring at 1000 or earlier are deleted. Returns true when at least one row was
        // deleted.
        int count = database.delete(COOKIE_TABLE, "expired_at <= ? OR expired_at IS NULL", new String[] {time});

        return count > 0;
    }

    @Override
    public List<Cookie> getCookies() {
        SQLiteDatabase database = Database.getReadable();
        // Returns every stored row, including any that expired since the last purge.
        Cursor cursor = database.query(COOKIE_TABLE, null, null, null, null, null, null);

        List<Cookie> cookies = new ArrayList<Cookie>(cursor.getCount());
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String value = cursor.getString(cursor.getColumnIndex("value"));
            String path = cursor.getString(cursor.getColumnIndex("path"));
            String domain = cursor.getString(cursor.getColumnIndex("domain"));
            long t = cursor.getLong(cursor.getColumnIndex("expired_at"));
            Date time = new Date(t);

            BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setDomain(domain);
            cookie.setPath(path);
            // A session cookie is stored without expiry and stays without one.
            if (!cursor.isNull(cursor.getColumnIndex("expired_at"))) {
                cookie.setExpiryDate(time);
            }
            cookies.add(cookie);
        }
        cursor.close();

        return cookies;
    }

}
