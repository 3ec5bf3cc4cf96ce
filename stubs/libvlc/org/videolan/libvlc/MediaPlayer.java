/*
 * Stand-in for libVLC's MediaPlayer (org.videolan.libvlc). The real libVLC is a native renderer
 * that runs only on Android devices, so the app is built here against this plain-Java stand-in
 * instead.
 *
 * It plays a Media the way the app sees a player: play() sends Opening, then reaches the media off
 * the main thread (Media.reach: the file, the HTTP answer, or the RTSP stream up to its first frame)
 * and sends Playing, or EncounteredError when it can't. While playing it keeps a clock (getTime/setTime) on the
 * device's uptime clock and sends TimeChanged every 250 ms; once the clock passes the length read
 * from the media it sends EndReached (a live stream has length 0 and never ends). pause() sends
 * Paused and stop() Stopped. Every event is delivered on the main thread. No frame is decoded or
 * drawn: the video output only reports the video size read from the media.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final long TICK_MS = 250;

    private static final int IDLE = 0, OPENING = 1, PLAYING = 2, PAUSED = 3, ENDED = 4, ERROR = 5;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput mVout = new VideoOutput();
    private EventListener mListener;
    private Media mMedia;
    private int mState = IDLE;
    /** Bumped by stop and release, so a reach still running for an older play() is dropped. */
    private int mSession = 0;
    private boolean mReleased = false;
    private long mLength = 0;
    /** Play position at mClockStart; the clock runs from there while playing. */
    private long mTimeBase = 0;
    private long mClockStart = 0;
    private int mVolume = 100;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            boolean ended;
            synchronized (MediaPlayer.this) {
                if (mState != PLAYING)
                    return;
                long time = getTime();
                ended = mLength > 0 && time >= mLength;
                if (ended) {
                    mTimeBase = mLength;
                    mState = ENDED;
                } else {
                    mHandler.postDelayed(this, TICK_MS);
                }
            }
            send(Event.TimeChanged);
            if (ended)
                send(Event.EndReached);
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC.isReleased())
            throw new IllegalStateException("LibVLC is released");
    }

    public synchronized void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public synchronized void setMedia(Media media) {
        mMedia = media;
        mLength = 0;
    }

    public synchronized Media getMedia() {
        return mMedia;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public synchronized void play() {
        if (mReleased || mMedia == null)
            return;
        switch (mState) {
            case OPENING:
            case PLAYING:
                return;
            case PAUSED:
                startClock();
                send(Event.Playing);
                return;
            default:
                break;
        }
        mState = OPENING;
        mTimeBase = 0;
        final int session = ++mSession;
        final Media media = mMedia;
        send(Event.Opening);
        Thread opener = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean reached = media.reach();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        opened(session, media, reached);
                    }
                });
            }
        }, "libvlc-stand-in-open");
        opener.setDaemon(true);
        opener.start();
    }

    /** On the main thread, once the media was reached or not. */
    private void opened(int session, Media media, boolean reached) {
        synchronized (this) {
            if (mReleased || session != mSession || mState != OPENING)
                return;
            if (!reached) {
                mState = ERROR;
            } else {
                mLength = media.mLength;
                startClock();
            }
        }
        if (!reached) {
            send(Event.EncounteredError);
            return;
        }
        send(Event.Playing);
        mVout.setVideoSize(media.mVideoWidth, media.mVideoHeight);
    }

    private void startClock() {
        mState = PLAYING;
        mClockStart = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    public synchronized void pause() {
        if (mState != PLAYING)
            return;
        mTimeBase = getTime();
        mState = PAUSED;
        mHandler.removeCallbacks(mTick);
        send(Event.Paused);
    }

    public synchronized void stop() {
        if (mReleased || mState == IDLE)
            return;
        mSession++;
        mHandler.removeCallbacks(mTick);
        mState = IDLE;
        mTimeBase = 0;
        send(Event.Stopped);
    }

    public synchronized boolean isPlaying() {
        return mState == PLAYING;
    }

    /** The play position in ms. */
    public synchronized long getTime() {
        if (mState == PLAYING)
            return mTimeBase + (SystemClock.uptimeMillis() - mClockStart);
        return mTimeBase;
    }

    /** Seeks while playing or paused; with no media open there is nothing to seek in. */
    public synchronized void setTime(long time) {
        if (mState != PLAYING && mState != PAUSED)
            return;
        if (time < 0)
            time = 0;
        if (mLength > 0 && time > mLength)
            time = mLength;
        mTimeBase = time;
        mClockStart = SystemClock.uptimeMillis();
        send(Event.TimeChanged);
    }

    /** The length in ms read from the media when it was opened; 0 when unknown or live. */
    public synchronized long getLength() {
        return mLength;
    }

    public synchronized int getVolume() {
        return mVolume;
    }

    /** Volume in percent, 0 to 200; returns 0, or -1 for a value out of range. */
    public synchronized int setVolume(int volume) {
        if (volume < 0 || volume > 200)
            return -1;
        mVolume = volume;
        return 0;
    }

    public synchronized boolean isReleased() {
        return mReleased;
    }

    /** Stops at once and delivers no further events. */
    public synchronized void release() {
        if (mReleased)
            return;
        mReleased = true;
        mSession++;
        mHandler.removeCallbacks(mTick);
        mState = IDLE;
        mListener = null;
    }

    /** Delivers the event on the main thread, unless the player was released by then. */
    private void send(final int type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener;
                synchronized (MediaPlayer.this) {
                    listener = mReleased ? null : mListener;
                }
                if (listener != null)
                    listener.onEvent(new Event(type));
            }
        });
    }

    /** The player's video output: the view, the window size and the listeners of IVLCVout. */
    private class VideoOutput implements IVLCVout {
        private final CopyOnWriteArrayList<Callback> mCallbacks = new CopyOnWriteArrayList<>();
        private TextureView mView;
        private boolean mAttached = false;
        private OnNewVideoLayoutListener mLayoutListener;
        /** The window a renderer would fit the video into; the stand-in draws nothing in it. */
        private int mWindowWidth, mWindowHeight;
        private int mVideoWidth, mVideoHeight;

        @Override
        public void setVideoView(TextureView videoTextureView) {
            mView = videoTextureView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            if (mView == null)
                throw new IllegalStateException("setVideoView was not called");
            mAttached = true;
            mLayoutListener = onNewVideoLayoutListener;
            for (Callback callback : mCallbacks)
                callback.onSurfacesCreated(this);
            postLayout();
        }

        @Override
        public void detachViews() {
            if (!mAttached)
                return;
            mAttached = false;
            mLayoutListener = null;
            for (Callback callback : mCallbacks)
                callback.onSurfacesDestroyed(this);
        }

        @Override
        public void addCallback(Callback callback) {
            mCallbacks.addIfAbsent(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
            mWindowWidth = width;
            mWindowHeight = height;
        }

        void setVideoSize(int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            postLayout();
        }

        /** Tells the attached listener the video size, only once the media gave one. */
        private void postLayout() {
            if (mVideoWidth <= 0 || mVideoHeight <= 0)
                return;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnNewVideoLayoutListener listener = mLayoutListener;
                    if (mAttached && listener != null && !isReleased())
                        listener.onNewVideoLayout(VideoOutput.this, mVideoWidth, mVideoHeight,
                                mVideoWidth, mVideoHeight, 1, 1);
                }
            });
        }
    }
}
