/*
 * States that MultimediaPlayerSDK4 tracks to decide which calls to pass on.
 */
package com.opera.pi.mediaplayer;

enum STATE { ERROR, IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACKCOMPLETED, EX_PAUSED};
