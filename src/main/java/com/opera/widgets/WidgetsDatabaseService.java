/*
 * Runs as a started, unbound service that applies widget insert, delete and update requests to the
 * widgets database and keeps each widget's PNG icon file in step with its row. onStartCommand
 * routes each intent by its action to a handler. The handler reads the extras and changes the
 * database through the WidgetDBWrapper opened in onCreate and closed in onDestroy, then
 * rebroadcasts the request without its icon bytes. Delete and update act only when the widget id
 * matches exactly one row, and database failures are logged and dropped.
 */
package com.opera.widgets;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import com.opera.R;
import com.opera.database.WidgetDBWrapper;
import com.opera.database.WidgetInfo;
import com.opera.widgets.Installer.WidgetActionParams;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WidgetsDatabaseService extends Service {

    private static final String TAG = WidgetsDatabaseService.class.getName();

    /**
     * Opened once per service instance in onCreate; every handler uses it, and onDestroy closes
     * it.
     */
    private WidgetDBWrapper mWidgets;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so requests arrive only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, String.format("service created. [%s]", this.toString()));
        super.onCreate();

        mWidgets = new WidgetDBWrapper(getBaseContext());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Routes the older start callback through onStartCommand, so both callbacks handle intents
        // the same way.
        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, String.format("service started with action: %s.",
                intent.getAction()));
        processIntent(intent, getResources());
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Compares the intent action with each resource action string in turn; an action that matches
     * none of them is ignored and nothing is broadcast.
     */
    private void processIntent(Intent intent, Resources r) {
        if (r.getString(R.string.action_widget_db_insert).equals(
                intent.getAction())) { // insert into database

            onDBInsertRequest(intent);

        } else if (r.getString(R.string.action_widget_db_delete).equals(
                intent.getAction())) { // delete from database
            onDBDeleteRequest(intent);

        } else if (r.getString(R.string.action_widget_db_update).equals(
                intent.getAction())) { // update database
            onDBUpdateRequest(intent);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "service is going to be destoryed.");
        super.onDestroy();
        mWidgets.close();
    }

    private void onDBInsertRequest(Intent intent) {
        // Missing extras fall back to width and height -1 and bpp 0. Bitmap creation rejects the
        // -1 sizes, so the icon is skipped and the row is stored without an icon path.
        insertWidgetIntoDB(
                intent.getStringExtra(WidgetActionParams.WIDGET_ID),
                intent.getStringExtra(WidgetActionParams.WIDGET_NAME),
                intent.getLongExtra(WidgetActionParams.WIDGET_TOKEN, 0),
                intent.getIntExtra(WidgetActionParams.WIDGET_ICON_WIDTH, -1),
                intent.getIntExtra(WidgetActionParams.WIDGET_ICON_HEIGHT, -1),
                intent.getIntExtra(WidgetActionParams.WIDGET_ICON_BPP, 0),
                intent.getByteArrayExtra(WidgetActionParams.WIDGET_ICON_DATA));
        // The broadcast is sent even if the insert failed, because insertWidgetIntoDB swallows
        // SQLException.
        sendBroadcast(intent);
    }

    private void onDBDeleteRequest(Intent intent) {
        String wgtId = intent.getStringExtra(WidgetActionParams.WIDGET_ID);
        deleteWidgetFromDB(wgtId);
        sendBroadcast(intent);
    }

    private void onDBUpdateRequest(Intent intent) {
        String wgtId = intent.getStringExtra(WidgetActionParams.WIDGET_ID);
        ArrayList<WidgetInfo> infos = mWidgets.findBy(
                WidgetInfo.Attr.WIDGET_ID, wgtId);
        // check if requested wgtId is unique key
        if (!checkExistsAndUnique(infos)) {
            Log.d(TAG, String.format(
                    "Unconsistent state in db while searching for wgtId = %s",
                    wgtId));
        } else {
            // Exactly one row matched, so index 0 is the widget's current record.
            WidgetInfo currentInfo = infos.get(0);
            // Rows are still matched by the old wgtId below, so the new id appears only in the
            // written values.
            String newWgtId = intent
                    .getStringExtra(WidgetActionParams.WIDGET_NEW_ID);
            String newWgtName = intent
                    .getStringExtra(WidgetActionParams.WIDGET_NAME);
            // Keeps the old path when no new icon can be written, so the row still finds its icon
            // file (as on insert, the row never holds a null path).
            String newWgtIcon = currentInfo.getWidgetIconPath();
            long newWgtToken = intent.getLongExtra(
                    WidgetActionParams.WIDGET_TOKEN, 0);
            // Sizes and pixel format come from the intent rather than the stored row, so an update
            // must resend all of them for the icon to be rewritten.
            int iconWidth = intent.getIntExtra(
                    WidgetActionParams.WIDGET_ICON_WIDTH, -1);
            int iconHeight = intent.getIntExtra(
                    WidgetActionParams.WIDGET_ICON_HEIGHT, -1);
            int iconBpp = intent
                    .getIntExtra(WidgetActionParams.WIDGET_ICON_BPP, 0);
            byte[] iconData = intent
                    .getByteArrayExtra(WidgetActionParams.WIDGET_ICON_DATA);
            // open old icon file and overwrite it with new one
            if (createIconFile(currentInfo.getWidgetIconPath(), iconWidth,
                    iconHeight, iconBpp, iconData))
                newWgtIcon = currentInfo.getWidgetIconPath(); // path does not change
            // sizes and colors might have been changed here
            WidgetInfo updateInfo = new WidgetInfo(newWgtId, newWgtToken,
                    newWgtName, newWgtIcon);
            updateWidgetInDB(wgtId, updateInfo); // update db wrapper data
            // The broadcast is sent only when the row was found; an inconsistent lookup sends
            // nothing.
            sendBroadcast(intent);
        }
    }

    /**
     * Replaces the matched row's values with those of newWidgetInfo. An SQLException is logged and
     * dropped, so callers cannot tell that the update failed.
     */
    private void updateWidgetInDB(String wgtId, WidgetInfo newWidgetInfo) {
        Log.i(TAG, "updateWidgetInDB");
        Log.d(TAG, String.format("\t id: %s", wgtId));
        Log.d(TAG, String.format("\t winfo: %s", newWidgetInfo.toString()));
        try {
            mWidgets.updateBy(newWidgetInfo.asContentValues(),
                    WidgetInfo.Attr.WIDGET_ID, wgtId);
        } catch (SQLException e) {
            Log.d(TAG, String.format("Failed to update entry for %s ", wgtId));
        }
    }

    private void deleteWidgetFromDB(String wgtId) {
        Log.i(TAG, "deleteWidgetFromDB");
        Log.d(TAG, String.format("\t id: %s", wgtId));
        ArrayList<WidgetInfo> infos = mWidgets.findBy(
                WidgetInfo.Attr.WIDGET_ID, wgtId);
        // check if requested wgtId is unique key
        if (!checkExistsAndUnique(infos)) {
            // Zero or several matching rows stop the delete, so neither the icon file nor any row
            // is removed.
            Log.d(TAG, String.format(
                    "Cowardly refusing to delete widget with id = %s", wgtId));
        } else {
            // The icon file is removed before the row. A failed file delete is only logged, and
            // the row is still removed.
            File icon = new File(infos.get(0).getWidgetIconPath());
            if (icon.exists()) {
                Log.d(TAG, String.format("Deleting icon %s", wgtId));
                boolean deleted = icon.delete();
                Log.d(TAG,
                        String.format("Delete %s",
                                (deleted == true ? "succeed" : "failed")));
            }
            try {
                mWidgets.removeBy(WidgetInfo.Attr.WIDGET_ID, wgtId);
            } catch (SQLException e) {
                Log.d(TAG, String.format("Failed to delete entry for %s ", wgtId));
            }
        }
    }

    private void insertWidgetIntoDB(String wgtId, String wgtName, long wgtToken, int iconWidth,
            int iconHeight, int iconBpp, byte[] iconData) {
        // Store entry in WidgetDBWrapper
        Log.i(TAG, "insertWidgetIntoDB");
        Log.d(TAG, String.format("\t id: %s", wgtId));
        Log.d(TAG, String.format("\t name: %s", wgtName));
        Log.d(TAG, String.format("\t token: %s", wgtToken));
        // The row is first stored with an empty icon path, because the icon file name is built
        // from the value that add returns.
        WidgetInfo info = new WidgetInfo(wgtId, wgtToken, wgtName, "");
        try {
            // wuid is formatted into the icon name pattern below, which gives each added row its
            // own file name inside the icons directory.
            long wuid = mWidgets.add(info);
            // Store icon file
            File iconsDir = getDir(getResources().getString(R.string.opera_widgets_icon_dir),
                    MODE_WORLD_READABLE);
            StringBuffer buffer = new StringBuffer();
            buffer.append(iconsDir.getAbsolutePath());
            buffer.append(File.separator);
            buffer.append(String.format(
                    getResources().getString(R.string.opera_widgets_icon_name_pattern),
                    wuid));
            Log.d(TAG, String.format("\t icon_path: %s", buffer.toString()));
            // The path is written to the row only when the PNG was saved; otherwise the row keeps
            // the empty path.
            if (createIconFile(buffer.toString(), iconWidth, iconHeight, iconBpp, iconData))
                mWidgets.updateAttrBy(WidgetInfo.Attr.WIDGET_ICON_PATH, buffer.toString(),
                        WidgetInfo.Attr.WIDGET_ID,
                        wgtId);
        } catch (SQLException e) {
            Log.d(TAG, String.format("Failed to insert entry for %s ", wgtId));
        }
    }

    /**
     * Turns raw pixel bytes into a PNG at iconPath and reports success. Any exception while
     * creating, copying or writing yields false instead of propagating.
     */
    private boolean createIconFile(String iconPath, int iconWidth, int iconHeight,
            int iconBpp, byte[] iconData) {
        Bitmap.Config pixelFormat = null;
        // A bpp of 2 selects 16-bit RGB_565, and any other value, including the default 0, is read
        // as 32-bit ARGB_8888. For example, a 16x16 icon needs 16*16*2 = 512 bytes at bpp 2 and
        // 1024 otherwise; a shorter array makes the copy throw, so the method returns false.
        if (iconBpp == 2) pixelFormat = Bitmap.Config.RGB_565;
        else pixelFormat = Bitmap.Config.ARGB_8888; // default format
        boolean created = true;
        try {
            final Bitmap icon = Bitmap.createBitmap(iconWidth, iconHeight, pixelFormat);
            icon.copyPixelsFromBuffer(ByteBuffer.wrap(iconData));
            File f = new File(iconPath);
            // An existing file at the path is deleted first. The result is logged, but a failed
            // delete does not stop the write.
            if (f.exists()) {
                Log.w(TAG, String.format(
                        "Icon file already exists! %s will be deleted"
                        , f.getAbsolutePath()));
                boolean deleted = f.delete();
                Log.i(TAG, String.format("%s deleted? %b", f.getAbsolutePath(), deleted));
            }
            Log.i(TAG, String.format("canWrite %s: %b", f.getAbsoluteFile() ,f.canWrite()));
            FileOutputStream out = new FileOutputStream(f); // can throw
                                                            // FileNotFoundEx
            Log.i(TAG, String.format("Storing icon %s", f.getAbsolutePath()));
            // PNG is lossless, so the quality argument 0 does not affect the output.
            icon.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.close();
        } catch (Exception e) {
            Log.i(TAG, e.getMessage() + e.toString());
            Log.i(TAG, "Ignoring given icon");
            created = false;
        }
        return created;
    }

    private boolean checkExistsAndUnique(ArrayList<WidgetInfo> infos) {
        boolean unique = true;
        // True only when exactly one row matched: zero means the id is unknown, and two or more
        // mean the id is not a unique key.
        if (infos.size() != 1) {
            Log.d(TAG, "Key does not exists or not unique");
            unique = false;
        }
        return unique;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Copies the action and every extra into a fresh intent, then overwrites the icon-data key
        // with null so the pixel bytes are not carried in the broadcast.
        Intent broadcastIntent = new Intent(intent.getAction());
        broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(WidgetActionParams.WIDGET_ICON_DATA, (String) null);
        broadcastIntent.setPackage(getPackageName());
        super.sendBroadcast(broadcastIntent);
    }
}
