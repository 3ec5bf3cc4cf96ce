/*
 * Stand-in for libVLC's IVLCVout (org.videolan.libvlc). The real libVLC is a native renderer that
 * runs only on Android devices, so the app is built here against this plain-Java stand-in instead.
 *
 * The video output of a MediaPlayer: the view it draws into, the window size it fits the video
 * to, and the listeners told when its surfaces are made or gone and when the video's size is
 * known. The stand-in draws no frames; it reports the size it read from the media.
 */
package org.videolan.libvlc;

import android.view.TextureView;

public interface IVLCVout {

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }

    void setVideoView(TextureView videoTextureView);

    /** Attaches the view set before; the listener hears the video size once it is known. */
    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setWindowSize(int width, int height);
}
