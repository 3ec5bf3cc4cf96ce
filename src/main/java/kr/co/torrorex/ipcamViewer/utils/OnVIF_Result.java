package kr.co.torrorex.ipcamViewer.utils;

/**
 * result is 0 on success, else an error code (an HTTP status when the camera refused the request).
 */
public interface OnVIF_Result{
    public void onVIF_result(int result, String message);
}
