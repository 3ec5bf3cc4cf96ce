package kr.co.torrorex.ipcamViewer.utils;

/**
 * Recording start state is reported first; success and the saved path come later.
 */
public interface OnRecordInterface {
    void onRecordStart(boolean bStart);
    void onRecordResult(boolean bSuccessful, String fullPath);//녹화된 filepath를 알려준다.
}
