package kr.co.torrorex.ipcamViewer.utils;

/**
 * Recording start state is reported first; success and the recorded length in ms come later.
 */
public interface OnRecordInterface {
    void onRecordStart(boolean bStart);
    void onRecordResult(boolean bSuccessful, String duration);
}
