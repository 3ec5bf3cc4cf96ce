/*
 * Callback passing a string key together with a recorded file.
 */
package kr.co.torrorex.ipcamViewer.utils;

import kr.co.torrorex.ipcamViewer.NASRecordedFile;

public interface OnURLShareExpireDuration {
    void onURLShareExpireDuration(String key, NASRecordedFile mFile);
}
