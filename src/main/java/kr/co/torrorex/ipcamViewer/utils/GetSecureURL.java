/*
 * Asks the NAS for a secure URL to one recorded file on a background thread, then reports the
 * result code and URL to an OnSecureURLFinished delegate. doInBackground first builds the encoded
 * path of the file under the camera's record folder. It then calls requestURL, which POSTs that
 * path with the camera's expiry setting, a timestamp and the session cookie, and re-encodes the
 * returned path. If that fails, it checks the login type and, for types 1 and 2, logs in again,
 * stores the new session on the camera object and asks once more.
 */
package kr.co.torrorex.ipcamViewer.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import kr.co.torrorex.ipcamViewer.EFMNas;
import kr.co.torrorex.ipcamViewer.HttpConnection;
import kr.co.torrorex.ipcamViewer.MainActivity;
import kr.co.torrorex.ipcamViewer.NASRecordedFile;
import kr.co.torrorex.ipcamViewer.ipCAM_Obj;

public class GetSecureURL extends AsyncTask<Void, Void, Integer> {
    private ipCAM_Obj mCamObj;
    private NASRecordedFile mFile;
    private OnSecureURLFinished mDelegate;
    private int result;

    private String mFileName;
    /**
     * Codes passed to the delegate; doInBackground may also return -1 when a re-login fails.
     */
    public static final int URL_SUCCESS = 0;
    public static final int URL_NEED_CAPTCHA = 1;
    public static final int URL_SESSION_TIMEOUT = 2;
    public static final int URL_COMMUNICATION_FAIL = 3;

    private String m_targetFilePath;
    private String m_secure_url;

    EFMNas nasDevice;

    public GetSecureURL(ipCAM_Obj camObj, NASRecordedFile file, OnSecureURLFinished callbk) {
        mCamObj = camObj;
        mFile = file;
        mDelegate = callbk;
        // Same cached NAS base URL as the record listing: input type 0 builds a host under a fixed
        // domain, and other types use nas_addr directly.
        if (mCamObj.NasURL == null)
            mCamObj.NasURL = mCamObj.nas_inputtype == 0 ? String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port) : String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
    }

    /**
     * Only a non-null reply without the timeout marker succeeds. Its '/'-separated segments are
     * encoded one by one and empty ones dropped, so "/a b/c.mp4" becomes "a%20b/c.mp4". A reply
     * made only of slashes, or any exception, leaves URL_COMMUNICATION_FAIL.
     */
    int requestURL() {
        int res = URL_COMMUNICATION_FAIL;
        try {
            String results = sendViaUrlConnection();
            if (results != null) {
                if (results.contains("//session_timeout")) {
                    return URL_SESSION_TIMEOUT;
                } else {
                    StringBuilder url = new StringBuilder();
                    String[] paths = results.split("/");
                    if (paths != null && paths.length > 0) {
                        for (int i = 0; i < paths.length; i++) {
                            if (paths[i].length() > 0) {
                                // URLEncoder writes spaces as '+', which a path would read
                                // literally, so they become %20.
                                url.append(URLEncoder.encode(paths[i], "utf-8").replace("+", "%20"));
                                if (i != paths.length - 1) url.append("/");
                            }
                        }
                        m_secure_url = url.toString();
                        res = URL_SUCCESS;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return res;
    }

    /**
     * Returns the body lines joined without newlines, or null for any non-200 status or exception.
     * m_targetFilePath must be set before the call.
     */
    private String sendViaUrlConnection() {
        HttpURLConnection con = null;
        StringBuffer msg = null;
        String url = mCamObj.NasURL + "/cgi/advanced/exp_filelist_iframe_get_secureurl.cgi";
        try {
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            Calendar calendar = Calendar.getInstance();
            long timestamp = calendar.getTimeInMillis();
            // fname is prefixed with /mnt/ and carries the already-encoded path; ts is the current
            // time in milliseconds.
            String payload = String.format("fname=/mnt/%s&expiration=%s&ts=%d", m_targetFilePath, mCamObj.m_expiry_time, timestamp);
            String session_param = "efm_session_id=" + mCamObj.m_session_id;

            con.setRequestProperty("Cookie", session_param);

            OutputStream os = con.getOutputStream();
            os.write(payload.getBytes("utf-8"));
            os.flush();
            os.close();

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                msg = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    msg.append(inputLine);
                }
            }

            return msg != null ? msg.toString() : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) {
                // Disconnecting in finally frees the connection on both the normal and the error
                // return.
                con.disconnect();
            }
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int urlResult;
        StringBuilder fullPath = new StringBuilder();
        // Each non-empty segment is encoded and followed by '/', then the file name is appended as
        // is, so "/x y/cam" and "f.mp4" give "x%20y/cam/f.mp4".
        String origin = mCamObj.recordAbsolutePath + "/" + mCamObj.internalName;
        try {
            String[] paths = origin.split("/");
            for (String each: paths) {
                if (each.length() == 0) continue;
                fullPath.append(URLEncoder.encode(each, "utf-8").replace("+", "%20"));
                fullPath.append("/");
            }
            fullPath.append(mFile.filename);
        } catch (Exception ignored) {}
        m_targetFilePath = fullPath.toString();

        mCamObj.m_session_id = MainActivity.getSetNASSession(0, mCamObj, null);
        if (mCamObj.m_session_id != null) {
            urlResult = requestURL();
            // Only success returns here; a timeout, communication failure or missing session all
            // fall through to the login check.
            if (urlResult == URL_SUCCESS) return urlResult;
        } else {
            urlResult = URL_COMMUNICATION_FAIL;
        }

        int loginType = HttpConnection.getLoginType(mCamObj.NasURL, mCamObj.nas_usrid);
        // For login types outside 1-4 no re-login is tried and the earlier result is returned.
        if(loginType >= 1 && loginType <= 4) {
            if(loginType == 3 || loginType == 4) {
                return URL_NEED_CAPTCHA;//캡차요구
            }

            boolean bRetry = false;
            EFMNas nas = new EFMNas();
            nas.m_loginType = loginType;
            nas.NasURL = mCamObj.NasURL;
            nas.nas_usrid = mCamObj.nas_usrid;
            nas.nas_usrpw = mCamObj.nas_usrpw;
            String session_id = HttpConnection.doLogin(nas);
            if (session_id != null && !session_id.contains("//session_timeout")) {
                mCamObj.m_session_id = session_id;
                MainActivity.getSetNASSession(1, mCamObj, session_id);
                urlResult = requestURL();
                bRetry = true;
            }
            // After a successful login the second requestURL result is returned, whatever it is.
            if (!bRetry) return -1;
        }
        return urlResult;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // m_secure_url stays null unless requestURL succeeded in this task.
        mDelegate.onSecureURLFinished(result, m_secure_url, mFile);
    }
}
