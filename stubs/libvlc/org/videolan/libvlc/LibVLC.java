/*
 * Stand-in for libVLC's LibVLC (org.videolan.libvlc). The real libVLC is a native renderer that
 * runs only on Android devices, so the app is built here against this plain-Java stand-in instead.
 *
 * A LibVLC is the instance that media and players are made from; a player can't be made from a
 * released one. The stand-in decodes nothing, so the decoder and output options the app passes
 * (--rtsp-tcp, --vout=..., --audio-time-stretch) are accepted and have nothing to change: it
 * reaches RTSP media over TCP in any case.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    private boolean mReleased = false;

    public LibVLC(Context context, List<String> options) {
    }

    public synchronized boolean isReleased() {
        return mReleased;
    }

    public synchronized void release() {
        mReleased = true;
    }
}
