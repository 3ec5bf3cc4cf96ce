/*
 * GetSecureURL reports its result code, the built URL and the file.
 */
package kr.co.torrorex.ipcamViewer.utils;

import kr.co.torrorex.ipcamViewer.NASRecordedFile;

public interface OnSecureURLFinished {
    void onSecureURLFinished(int retVal, String url, NASRecordedFile mFile);
}
