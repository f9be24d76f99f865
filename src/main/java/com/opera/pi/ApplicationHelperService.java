/*
 * A one-shot started service: for the maximize action it starts the Opera activity, reordering an
 * existing instance to the front. For any other intent, or a null one, it does nothing but stop
 * itself.
 */
package com.opera.pi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.opera.Opera;
import com.opera.R;

/**
 * Started by ApplicationHelper.raiseApplicationWindow. On action_maximize_wm it brings the main
 * activity to the front; it then stops itself.
 */
public class ApplicationHelperService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && getString(R.string.action_maximize_wm).equals(intent.getAction())) {
            Intent raise = new Intent(this, Opera.class);
            raise.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(raise);
        }
        // Stops only if startId is the latest start request, so a start that arrived meanwhile
        // still gets handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
