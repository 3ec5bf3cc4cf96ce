package kr.co.torrorex.ipcamViewer.utils;

/**
 * Despite its b prefix, bResult is an int code, not a boolean flag.
 */
public interface OnVIF_Result{
    public void onVIF_result(int bResult, String message);
}
