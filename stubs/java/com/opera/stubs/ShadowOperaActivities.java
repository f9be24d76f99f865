// Stand-in for the engine's media player listener behind OperaActivities.notifyMediaPlayerListener.
package com.opera.stubs;

import com.opera.OperaActivities;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(OperaActivities.class)
public class ShadowOperaActivities {
    /** What the listener received, each as {media player, result}. */
    public static final List<int[]> notified = Collections.synchronizedList(new ArrayList<int[]>());

    @Implementation
    protected static void notifyMediaPlayerListener(int mediaPlayerId, int result) {
        notified.add(new int[] {mediaPlayerId, result});
    }
}
