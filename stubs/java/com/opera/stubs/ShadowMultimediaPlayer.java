// Stand-in for the engine's media player event handlers (MultimediaPlayer natives): keeps each
// event with the player that reported it.
package com.opera.stubs;

import com.opera.pi.mediaplayer.MultimediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(MultimediaPlayer.class)
public class ShadowMultimediaPlayer {
    /** Each as {player, event}, the event being bufferingUpdate, completion, error, prepared or seekComplete. */
    public static final List<Object[]> received = Collections.synchronizedList(new ArrayList<Object[]>());

    @RealObject
    private MultimediaPlayer player;

    /** The events the given player reported, in order. */
    public static List<String> events(MultimediaPlayer player) {
        List<String> out = new ArrayList<String>();
        synchronized (received) {
            for (Object[] e : received) {
                if (e[0] == player) {
                    out.add((String) e[1]);
                }
            }
        }
        return out;
    }

    @Implementation
    protected void mediaPlayerBufferingUpdate() {
        received.add(new Object[] {player, "bufferingUpdate"});
    }

    @Implementation
    protected void mediaPlayerCompletion() {
        received.add(new Object[] {player, "completion"});
    }

    @Implementation
    protected void mediaPlayerError() {
        received.add(new Object[] {player, "error"});
    }

    @Implementation
    protected void mediaPlayerPrepared() {
        received.add(new Object[] {player, "prepared"});
    }

    @Implementation
    protected void mediaPlayerSeekComplete() {
        received.add(new Object[] {player, "seekComplete"});
    }

    @Resetter
    public static void reset() {
        received.clear();
    }
}
