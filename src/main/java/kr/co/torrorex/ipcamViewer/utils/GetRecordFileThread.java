/*
 * Builds the list of recordings for one camera on a background thread and hands it to a delegate
 * on the UI thread. The recordings come either from a NAS over HTTP or from the device's record
 * folder. doInBackground picks the source from mbIsNASFiles and parses each filename's
 * fixed-position timestamp into NASRecordedFile fields. It sorts the list with Utils.fileSort when
 * there are two or more entries and returns a status code. On a session timeout the NAS path logs
 * in once, stores the new id on the shared camera object and repeats the request. onPostExecute
 * passes that code and reclist to the NAS or local callback.
 */
package kr.co.torrorex.ipcamViewer.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.co.torrorex.ipcamViewer.EFMNas;
import kr.co.torrorex.ipcamViewer.HttpConnection;
import kr.co.torrorex.ipcamViewer.MainActivity;
import kr.co.torrorex.ipcamViewer.NASRecordedFile;
import kr.co.torrorex.ipcamViewer.ipCAM_Obj;

public class GetRecordFileThread extends AsyncTask<Void, Void, Integer> {
    private ipCAM_Obj mCamObj;
    /**
     * Sort order passed straight to Utils.fileSort; this class does not interpret it.
     */
    private int mSortType;
    /**
     * Selects both the source read in doInBackground and which delegate method onPostExecute
     * calls.
     */
    private boolean mbIsNASFiles;
    private Context mContext;
    private OnNASRecordFileRetrieved mDelegate;
    /**
     * Each task keeps its own list. Failure paths leave it null, or as this run set it.
     */
    private ArrayList<NASRecordedFile> reclist;

    public GetRecordFileThread(ipCAM_Obj camObj, Context ctx, OnNASRecordFileRetrieved delegate, int sortType, boolean isNAS) {
        mCamObj = camObj;
        mContext = ctx;
        mDelegate = delegate;
        mSortType = sortType;
        mbIsNASFiles = isNAS;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // -1 is returned for a null NAS reply, an unsupported login type or a failed re-login; the
        // NAS path can also return -5 or -2, while the local path always returns 0.
        Integer res = -1;

        if (mbIsNASFiles) {
            // Built once and cached on the shared camera object. Input type 0 turns nas_addr into
            // a host under a fixed domain, and any other type uses nas_addr as the host; both
            // append nas_http_port.
            if (mCamObj.NasURL == null) {
                mCamObj.NasURL = mCamObj.nas_inputtype == 0 ? String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port) : String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
            }

            String url = mCamObj.NasURL + "/cgi/advanced/ipcam_status.cgi?act=record_files&name=" + URLEncoder.encode(mCamObj.internalName) + "&userid=" + URLEncoder.encode(mCamObj.nas_usrid);

            // Mode 0 with a null id supplies the current session, which is written to the camera
            // object before the request sends it.
            mCamObj.m_session_id = MainActivity.getSetNASSession(0, mCamObj, null);
            String utf8_data = HttpConnection.sendViaHttpURLConnection(url, 10000, mCamObj.m_session_id);
            if (utf8_data != null) {
                // Recovery is tried once: after a successful login the same URL is fetched again
                // and its body replaces utf8_data. A second timeout marker or a null body returns
                // -1.
                if (utf8_data.contains("//session_timeout")) {//세션만료를 확인했다면..
                    boolean bReLogin = false;
                    int loginType = HttpConnection.getLoginType(mCamObj.NasURL, mCamObj.nas_usrid);
                    // Only login types 1 and 2 get a re-login here; 3 and 4 return -5 to the
                    // caller, and anything else returns -1.
                    if(loginType < 1 || loginType > 4) {
                        return res;
                    }
                    else if(loginType == 3 || loginType == 4) {
                        return -5;//캡차요구
                    }
                    EFMNas nas = new EFMNas();
                    nas.m_loginType = loginType;
                    nas.NasURL = mCamObj.NasURL;
                    nas.nas_usrid = mCamObj.nas_usrid;
                    nas.nas_usrpw = mCamObj.nas_usrpw;
                    String session_id = HttpConnection.doLogin(nas);
                    if (session_id != null && session_id.contains("//session_timeout") == false) {
                        mCamObj.m_session_id = session_id;
                        // Mode 1 is handed the new id, so later requests start from it.
                        MainActivity.getSetNASSession(1, mCamObj, session_id);

                        utf8_data = HttpConnection.sendViaHttpURLConnection(url, 10000, mCamObj.m_session_id);
                        if (utf8_data != null) {
                            if (utf8_data.contains("//session_timeout") == false)
                                bReLogin = true;
                        }
                    }
                    if (!bReLogin) return res;
                }

                // Each line is one file name. A blank body still splits into one empty line, so it
                // ends with an empty list and -2 rather than -1.
                String[] nas_lines = utf8_data.split("\n");
                if (nas_lines != null && nas_lines.length > 0) {
                    reclist = new ArrayList<NASRecordedFile>();

                    for (String aline : nas_lines) {

                        if (aline.length() > 0) {
                            if (aline.contains("recording") == true)//현재 녹화중인 파일은 제외
                                continue;
                            NASRecordedFile recfile = new NASRecordedFile();
                            recfile.filename = aline;
                            int year = 0, month = 0, day = 0, hour = 0, min = 0, sec = 0;

                            // Expected layout: digits 0-3 year, 4-5 month, 6-7 day, 9-10 hour,
                            // 12-13 minute, 15-16 second; characters 8, 11 and 14 are never
                            // checked. A line too short or with non-digits in those spots is
                            // skipped.
                            try {
                                year = Integer.parseInt(aline.substring(0, 4));
                                month = Integer.parseInt(aline.substring(4, 6));
                                day = Integer.parseInt(aline.substring(6, 8));
                                hour = Integer.parseInt(aline.substring(9, 11));
                                min = Integer.parseInt(aline.substring(12, 14));
                                sec = Integer.parseInt(aline.substring(15, 17));
                            }
                            catch(Exception ignored) {
                                continue;
                            }

                            try {
                                // The zero-padded text is parsed back to an int, so year 1, month
                                // 2, day 3 gives "00010203" and nDate 10203. The fixed width keeps
                                // numeric order equal to time order. nTime works the same way,
                                // with 9:05:07 giving 90507.
                                recfile.nDate = Integer.parseInt(String.format("%04d%02d%02d", year, month, day));
                                recfile.nTime = Integer.parseInt(String.format("%02d%02d%02d", hour, min, sec));
                                recfile.mDate = String.format("%04d.%02d.%02d", year, month, day);
                                recfile.mTime = String.format("%02d:%02d:%02d", hour, min, sec);
                                recfile.rec_duration = -1;
                            }
                            catch (Exception ignored) {
                                continue;
                            }

                            try {
                                // The two digits at positions 19-20 are the duration; a shorter
                                // line or non-digits leave it at -1.
                                recfile.rec_duration = Integer.parseInt(aline.substring(19, 21));
                            } catch (Exception ignored) {
                            }//녹화길이를 읽지 못하면 -1로 둔다.
                            reclist.add(recfile);
                        }
                    }
                    if (reclist.size() >= 2) {
                        reclist = Utils.fileSort(reclist, mSortType);
                    }
                    // 0 when at least one line parsed, -2 when the reply had no usable lines.
                    res = (reclist.size() > 0) ? 0 : -2;
                }
            }
        } else {/// 로컬 파일을 가지고 온다
            // Unlike the NAS path, the local path always creates the list, so its callback gets a
            // list even when nothing matched.
            reclist = new ArrayList<>();
            String directoryPath = Utils.getRecordPath(mContext);

            directoryPath += "/" + mCamObj.serial;
            File dir = new File(directoryPath);
            // Creates the per-serial folder on first use; an empty folder then yields an empty
            // list.
            if (dir.exists() == false) dir.mkdirs();

            // listFiles returns null if the folder cannot be read, and that case is handled like
            // an empty folder.
            File[] fileList = dir.listFiles();
            if (fileList != null && fileList.length > 0) {
                for (File file : fileList) {
                    String fullPath = file.getAbsolutePath();
                    String filename = file.getName();
                    int mediaType = -1;
                    boolean bIsValidFile = false;
                    // Only ".mp4" (a video) and ".jpg" (an image) are kept, and the match
                    // is case-sensitive.
                    int extpos = filename.lastIndexOf(".");
                    if (extpos != -1) {
                        String ext = filename.substring(extpos + 1, filename.length());
                        if (ext != null && (ext.equals("mp4") || ext.equals("jpg"))) {
                            mediaType = ext.equals("mp4") ? NASRecordedFile.MEDIA_TYPE_VIDEO : NASRecordedFile.MEDIA_TYPE_IMAGE;
                            bIsValidFile = true;
                        }
                    }
                    if (bIsValidFile) {
                        int year = 0, month = 0, day = 0, hour = 0, min = 0, sec = 0;

                        try {
                            // Local names have no separators in the time: digits 0-3 year, 4-5
                            // month, 6-7 day, 9-10 hour, 11-12 minute, 13-14 second. A name that
                            // does not fit is skipped.
                            year = Integer.parseInt(filename.substring(0, 4));
                            month = Integer.parseInt(filename.substring(4, 6));
                            day = Integer.parseInt(filename.substring(6, 8));
                            hour = Integer.parseInt(filename.substring(9, 11));
                            min = Integer.parseInt(filename.substring(11, 13));
                            sec = Integer.parseInt(filename.substring(13, 15));
                        }
                        catch (Exception ignored) {
                            continue;
                        }

                        NASRecordedFile eachFile = new NASRecordedFile();
                        eachFile.hour = hour;
                        eachFile.min = min;
                        eachFile.sec = sec;

                        try {
                            eachFile.nDate = Integer.parseInt(String.format("%04d%02d%02d", year, month, day));
                            eachFile.nTime = Integer.parseInt(String.format("%02d%02d%02d", hour, min, sec));
                            eachFile.mDate = String.format("%04d.%02d.%02d", year, month, day);
                            // 12-hour display. Hours from 12 up get the afternoon prefix, and 12
                            // is subtracted only above 12, so 12 shows as 12 and 13 as 01. Hour 0
                            // shows as 00 with the morning prefix.
                            if (hour >= 12)
                                eachFile.mTime = String.format("오후 %02d:%02d:%02d", (hour > 12 ? hour - 12 : hour), min, sec);
                            else
                                eachFile.mTime = String.format("오전 %02d:%02d:%02d", hour, min, sec);
                        }
                        catch (Exception ignored) {
                            continue;
                        }

                        eachFile.mMediaType = mediaType;
                        eachFile.fileSize = file.length();
                        eachFile.fullPath = fullPath;
                        eachFile.filename = filename;
                        if (mediaType == NASRecordedFile.MEDIA_TYPE_VIDEO) {
                            MediaMetadataRetriever media = new MediaMetadataRetriever();
                            // Duration metadata is in milliseconds: 3,725,000 ms gives 1 h, the
                            // remaining 125,000 ms gives 2 min, and the last 5,000 ms gives 5 s,
                            // shown as 01:02:05. A missing or unreadable value leaves mPlayTime
                            // unset.
                            try {
                                media.setDataSource(eachFile.fullPath);
                                int milliSeconds = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                if (milliSeconds > 0) {
                                    int converted_Hour = milliSeconds / (1000 * 60 * 60);
                                    int converted_Min = (milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
                                    int converted_Sec = ((milliSeconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
                                    eachFile.mPlayTime = String.format("(녹화시간: %02d:%02d:%02d)", converted_Hour, converted_Min, converted_Sec);
                                }
                            }
                            catch (Exception ignored) {}
                            finally {
                                // release runs in finally so the retriever is freed even when
                                // reading the metadata throws.
                                try { media.release(); } catch (Exception ignored) {}
                            }
                        }
                        reclist.add(eachFile);
                    }
                }
            }
            if (reclist.size() >= 2) {
                reclist = Utils.fileSort(reclist, mSortType);
            }

            // The local listing reports success even when no file matched.
            res = 0;
        }

        return res;
    }

    @Override
    protected void onPostExecute(Integer res) {
        // Runs on the UI thread and passes the code from doInBackground unchanged.
        if (mbIsNASFiles)
            mDelegate.OnNASRecordFileRetrieved_finished(res, reclist, mCamObj);
        else
            mDelegate.OnLocalRecordFileRetrieved_finished(res, reclist, mCamObj);
    }
}
