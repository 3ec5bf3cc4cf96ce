/*
 * Records a camera stream to an MP4 file on a worker thread through native recording calls, then
 * checks the file and reports the result to an OnRecordInterface. run builds a timestamped path
 * under the camera's folder and calls startRecording; the thread does not go on until that call
 * returns. It then frees the native pack and reads the file's duration with
 * MediaMetadataRetriever. Another thread can end the recording through stopRecord, which shares
 * the synchronized stop-or-free step with run.
 */
package kr.co.torrorex.ipcamViewer;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Calendar;

import kr.co.torrorex.ipcamViewer.utils.OnRecordInterface;
import kr.co.torrorex.ipcamViewer.utils.Utils;

public class RecordVideo extends Thread {
    private final static int RECORD_STOP = 0;
    private final static int RECORD_FREE = 1;

    OnRecordInterface mDelegate = null;
    Context mContext = null;
    String mStreamingURL;
    String mCamName;
    int mStatusCode;
    boolean mbRecordStarted = false;
    /**
     * Handle passed to the native stop and free calls; 0 means no pack, so a stop is skipped and a
     * free resets it to 0.
     */
    public long pRecordPack = 0;

    String mDstPath;
    String mDuration;

    public RecordVideo(Context context, String streamingURL, String dstPath, String camName, OnRecordInterface delegate) {
        mStreamingURL = streamingURL;
        mCamName = camName;
        mStatusCode = -1001;
        mDelegate = delegate;
        mContext = context;
    }

    /**
     * The thread stays alive through the blocking startRecording and the checks after it, so this
     * is true until run has reported its result.
     */
    public boolean isRecording() {
        return this.isAlive();
    }

    /**
     * Synchronized so a stop from the caller's thread and the free at the end of run never use
     * pRecordPack at the same time; after a free the handle is 0, so a later stopRecord does
     * nothing.
     */
    private synchronized void recording_stop_or_free(int mode) {
        switch (mode) {
            case RECORD_FREE:
                freeRecordPack(pRecordPack);
                pRecordPack = 0;
                break;
            case RECORD_STOP:
                if (pRecordPack != 0)
                    stopRecording(pRecordPack);
                break;
        }
    }


    public void stopRecord() {
        recording_stop_or_free(RECORD_STOP);
    }


    public void run() {
        String recordFullPath = Utils.getRecordPath(mContext);
        // Without a record folder no file can be written, so the delegate gets failure with
        // duration "0" and no recording starts.
        if (recordFullPath == null) {
            mDelegate.onRecordResult(false, "0");
            return;
        }

        String strPath = recordFullPath + "/" + mCamName;
        File fldPath = new File(strPath);

        if (!fldPath.exists()) {
            fldPath.mkdirs();
        }

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR);
        // HOUR runs from 0 to 11, so adding 12 for PM gives a 24-hour value: 3 PM becomes 15.
        if (cal.get(Calendar.AM_PM) == Calendar.PM) hour += 12;
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        int msec = cal.get(Calendar.MILLISECOND);

        // Zero-padded so file names sort by time; 15:05:09.007 gives the part "_150509_007" after
        // the yyyyMMdd date.
        String timeStr = String.format("%04d%02d%02d_%02d%02d%02d_%03d", year, month, day, hour, min, sec, msec);
        String dstPath = strPath + "/" + timeStr + ".mp4";
        mDstPath = dstPath;

        int srcType = mStreamingURL.startsWith("http://") ? 0 : 1;

        // run does not continue until this returns, and the pack is freed right after.
        startRecording(srcType, mStreamingURL, dstPath);

        recording_stop_or_free(RECORD_FREE);

        boolean bResult = true;
        File localFile;

        MediaMetadataRetriever metaData = new MediaMetadataRetriever();
        try {
            metaData.setDataSource(dstPath);

            mDuration =  metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is a millisecond count as text; a missing value counts as "0", and a
            // zero duration marks the recording as failed.
            if (mDuration == null) mDuration = "0";

            if (mDuration.equals("0")) {
                bResult = false;
            }
        }
        catch (Exception e) {
            bResult = false;
        }
        catch (Throwable e) {
            // remove the broken recording before passing the error on
            localFile = new File(mDstPath);
            if (localFile.exists())
                localFile.delete();
            mDuration = null;
            throw e;
        }
        finally {
            // Released in every case; an error while releasing is ignored so it cannot replace the
            // result already decided.
            try { metaData.release(); } catch (Exception ignored) {}
        }

        if (bResult) {
            mDelegate.onRecordResult(bResult, mDuration);
            return;
        }

        // A failed or empty recording is deleted and reported with a null duration.
        localFile = new File(mDstPath);
        if (localFile.exists())
            localFile.delete();
        mDuration = null;
        mDelegate.onRecordResult(bResult, mDuration);
    }

    public void ffmpeg_ndk_recording_started() {
        mbRecordStarted = true;
        mDelegate.onRecordStart(true);
    }

    public native int checkConnectivity(String inStreamingURL);

    public native int startRecording(int nSrcType, String inStreamingURL, String dstPath);
    public native void stopRecording(long pRecordPack);
    public native int freeRecordPack(long pRecordPack);


    static {
        System.loadLibrary("avutil-56");
        System.loadLibrary("swscale-5");
        System.loadLibrary("swresample-3");
        System.loadLibrary("avcodec-58");
        System.loadLibrary("avformat-58");
        System.loadLibrary("avfilter-7");
        System.loadLibrary("avdevice-58");

        System.loadLibrary("record-stream2");
    }
}
