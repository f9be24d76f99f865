/*
 * Binds DBWrapper to the widgets table for WidgetInfo rows. Its overrides only add a log line
 * before delegating to the base class. updatePersistentIdBy is a shortcut for rewriting the
 * WIDGET_ID column of matching rows.
 */
package com.opera.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.opera.Log;
import com.opera.R;

public class WidgetDBWrapper extends DBWrapper<WidgetInfo> {
    private static final String TAG = "WidgetDBWrapper";

    public WidgetDBWrapper(Context context) {
        super(context, R.string.opera_widgets_table_name);
        Log.d(TAG, "WidgetDBWrapper()");
    };

    /**
     * Update single persistentId attribute by where value
     */
    public <T> void updatePersistentIdBy(WidgetInfo.Attr attr, T whereValue, String id)
                                              throws SQLException {
        Log.d(TAG, "updatePersistentIdBy");
        // Rewrites WIDGET_ID as id on every row whose attr column equals whereValue's string form.
        // For example, attr WIDGET_TOKEN with whereValue 5 changes the id of every row whose token
        // is 5.
        updateAttrBy(WidgetInfo.Attr.WIDGET_ID, id, attr, whereValue);
    }

    @Override
    public long add(WidgetInfo info) throws SQLException {
        Log.d(TAG,"add");
        return super.add(info);
    }

    @Override
    public <T> void removeBy(Attribute attr, T whereValue) throws SQLException {
        Log.d(TAG, "removeBy");
        super.removeBy(attr, whereValue);
    }

    @Override
    public <UpdateT, T> void updateAttrBy(Attribute updateAttr, UpdateT newValue, Attribute attr,
                                          T whereValue) throws SQLException {
        Log.d(TAG, "updateAttrBy");
        super.updateAttrBy(updateAttr, newValue, attr, whereValue);
    }

    @Override
    public <UpdateT, T> void updateBy(ContentValues values, Attribute whererAttr, T whereValue)
                                              throws SQLException {
        Log.d(TAG, "updateBy");
        super.updateBy(values, whererAttr, whereValue);
    }

    protected String[] getSQLColumns() {
        // Returns the array built once in WidgetInfo's static initializer, so every query shares
        // the same column order.
        return WidgetInfo.getSqlColumns();
    }

    protected WidgetInfo valueOf(Cursor c) {
        return WidgetInfo.valueOf(c);
    }
}
