package com.dorsavia.android.driver.db;

import android.database.Cursor;

/**
 * Owns one query's cursor; close() releases it (an already closed cursor is fine).
 */
public class CursorHelper {

    private final Cursor cursor;

    public CursorHelper(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void close() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
