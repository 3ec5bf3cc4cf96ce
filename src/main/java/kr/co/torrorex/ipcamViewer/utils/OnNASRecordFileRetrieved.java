/*
 * Receives GetRecordFileThread results: one method for the NAS listing, one for local files, each
 * with a code, a list and a camera.
 */
package kr.co.torrorex.ipcamViewer.utils;

import java.util.ArrayList;

import kr.co.torrorex.ipcamViewer.NASRecordedFile;
import kr.co.torrorex.ipcamViewer.ipCAM_Obj;

public interface OnNASRecordFileRetrieved {
    void OnNASRecordFileRetrieved_finished(int res, ArrayList<NASRecordedFile> list, ipCAM_Obj camObj);
    void OnLocalRecordFileRetrieved_finished(int res, ArrayList<NASRecordedFile> list, ipCAM_Obj camObj);
}
