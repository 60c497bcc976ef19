/*
 * Cursor exposing exactly one row with one column named "value". getString returns the stored
 * string for any column index, and every numeric getter returns 0. Closing it drops the string, so
 * isNull then reports true.
 */
package com.cylara.mobiaudit.quotas;

import android.database.AbstractCursor;

public class SingleValueCursor extends AbstractCursor {
    private String value;

    public SingleValueCursor(String value) {
        this.value = value;
    }

    @Override
    public void close() {
        value = null;
        super.close();
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"value"};
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public double getDouble(int i) {
        return 0;
    }

    @Override
    public float getFloat(int i) {
        return 0;
    }

    @Override
    public int getInt(int i) {
        return 0;
    }

    @Override
    public long getLong(int i) {
        return 0;
    }

    @Override
    public short getShort(int i) {
        return 0;
    }

    @Override
    public String getString(int i) {
        return value;
    }

    @Override
    public boolean isNull(int i) {
        return value == null;
    }
}
