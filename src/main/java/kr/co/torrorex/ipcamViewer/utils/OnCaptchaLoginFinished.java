/*
 * Reports a captcha login's result code with its recorded file.
 */
package kr.co.torrorex.ipcamViewer.utils;

import kr.co.torrorex.ipcamViewer.NASRecordedFile;

public interface OnCaptchaLoginFinished {
    void onCaptchaLoginFinished(int resultCode, NASRecordedFile file);
}
