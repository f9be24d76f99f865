package com.opera.pi.mediaplayer;

/** Player calls that MediaPlayerManager makes to MediaPlayerService, by player id. */
interface IMediaPlayerService {
    int createPlayer();
    boolean play(int id);
    boolean pause(int id);
    void stop(int id);
    double getPosition(int id);
    void setPosition(int id, double value);
    double getDuration(int id);
    void setPlaybackRate(int id, double value);
    void setVolume(int id, double value);
    boolean load(int id, String fileStr);
    boolean setUrl(int id, String urlStr);
    boolean release(int id);
    boolean prepare(int id);
    boolean prepareAsync(int id);
}
