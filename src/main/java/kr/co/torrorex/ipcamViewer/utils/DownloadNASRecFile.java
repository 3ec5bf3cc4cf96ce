/*
 * show works out the recording's NAS URL, the local target file in the camera's folder under the
 * record path and the session cookie, then opens the progress dialog and starts DownloadTask. The
 * task streams into a .part file beside the target, reports each new whole percent to the dialog,
 * and renames the part onto the target only when the byte count checks out. The dialog's cancel
 * button and the back key both call cancelDownload, which sets a flag the loop reads and closes
 * the connection. onPostExecute closes the dialog and then shares the file on success or shows a
 * notice otherwise.
 */
package kr.co.torrorex.ipcamViewer.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import kr.co.torrorex.ipcamViewer.MainActivity;
import kr.co.torrorex.ipcamViewer.NASRecordedFile;
import kr.co.torrorex.ipcamViewer.R;
import kr.co.torrorex.ipcamViewer.ipCAM_Obj;

/**
 * Downloads one NAS recording into the camera's local archive folder, showing the progress in a
 * cancellable dialog, then offers the saved file for sharing. The file is written under a part
 * name first, so a failed or cancelled download leaves nothing the local list would show.
 */
public class DownloadNASRecFile {
    /**
     * Results the task hands from doInBackground to onPostExecute.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_CANCELLED = 1;
    private static final int RESULT_FAILED = -1;

    private Context mContext;
    private ipCAM_Obj mCamObj;
    private NASRecordedFile mFile;
    /**
     * Created in show and closed in onPostExecute; onProgressUpdate moves its bar.
     */
    private ProgressDialog mProgress;
    private DownloadTask mTask;

    public DownloadNASRecFile(Context ctx, ipCAM_Obj camObj, NASRecordedFile file) {
        mContext = ctx;
        mCamObj = camObj;
        mFile = file;
    }

    public void show() {
        // Null when there is no record storage; a notice is shown and no task starts.
        String recordPath = Utils.getRecordPath(mContext);
        if (recordPath == null) {
            notice("저장소를 사용할 수 없습니다");
            return;
        }

        // Same NAS base URL and file URL as FilePlayerActivity plays.
        if (mCamObj.NasURL == null)
            mCamObj.NasURL = mCamObj.nas_inputtype == 0 ? String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port) : String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
        String camName;
        try {
            // URLEncoder turns a space into "+", which means a space only in a query, so it is
            // rewritten for the path: "Front Door" gives "Front%20Door".
            camName = URLEncoder.encode(mCamObj.internalName, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            camName = mCamObj.internalName;
        }
        String url = mCamObj.NasURL + "/ipcam-" + camName + "/" + mFile.filename;

        // The local list reads yyyyMMdd, one separator, then HHmmss from the name.
        File dir = new File(recordPath + "/" + mCamObj.serial);
        // %08d and %06d zero-pad the fields, e.g. nTime 93005 gives "093005", so the fields keep
        // their widths.
        File target = new File(dir, String.format("%08d_%06d_nas.mp4", mFile.nDate, mFile.nTime));

        String session = null;
        // The shared session map is asked only when it exists; with no session there, the camera's
        // own m_session_id is used.
        if (MainActivity.mMap_NAS_Session != null)
            session = MainActivity.getSetNASSession(0, mCamObj, null);
        if (session == null)
            session = mCamObj.m_session_id;

        // The task exists before the dialog so both cancel listeners can reach mTask.
        mTask = new DownloadTask(url, session, dir, target);

        mProgress = new ProgressDialog(mContext);
        mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgress.setTitle("");
        mProgress.setMessage("NAS 녹화파일을 내려받고 있습니다");
        mProgress.setMax(100);
        // The bar spins until the first percent arrives and keeps spinning when the NAS sends no
        // length.
        mProgress.setIndeterminate(true);
        // A touch outside doesn't cancel, but the back key still does, through the cancel listener
        // below.
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTask.cancelDownload();
            }
        });
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mTask.cancelDownload();
            }
        });
        mProgress.show();

        mTask.execute();
    }

    private void notice(String message) {
        NotiPopup popup = new NotiPopup(mContext, mContext.getString(R.string.notification), message, NotiPopup.TYPE_CONFIRM);
        popup.show();
    }

    private class DownloadTask extends AsyncTask<Void, Integer, Integer> {
        private final String mUrl;
        private final String mSession;
        private final File mDir;
        private final File mTarget;
        /**
         * Set on the main thread by cancelDownload and read by the worker loop.
         */
        private volatile boolean mbCancelled = false;
        /**
         * Set by the worker and read by cancelDownload on the main thread.
         */
        private volatile HttpURLConnection mConn;

        DownloadTask(String url, String session, File dir, File target) {
            mUrl = url;
            mSession = session;
            mDir = dir;
            mTarget = target;
        }

        void cancelDownload() {
            mbCancelled = true;
            // closing the connection ends a read that is waiting for data
            final HttpURLConnection conn = mConn;
            if (conn != null) {
                // disconnect runs on its own thread so the main thread that calls this does no
                // network work.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            conn.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                }).start();
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The part sits in the target's folder, so renameTo stays within one filesystem.
            File part = new File(mDir, mTarget.getName() + ".part");
            int result = RESULT_FAILED;
            OutputStream out = null;
            InputStream in = null;
            try {
                if (!mDir.exists() && !mDir.mkdirs())
                    return RESULT_FAILED;

                HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                // Published before connecting, so a cancel during the connect can close it.
                mConn = conn;
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                if (mSession != null)
                    conn.setRequestProperty("Cookie", "efm_session_id=" + mSession);
                // A cancel that came before the request returns before getResponseCode connects.
                if (mbCancelled)
                    return RESULT_CANCELLED;
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return RESULT_FAILED;

                // -1 when the NAS sends no length; no percent is then published, and only the
                // empty-body check below applies.
                long total = conn.getContentLengthLong();
                long done = 0;
                int lastPercent = -1;
                in = conn.getInputStream();
                out = new FileOutputStream(part);
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (mbCancelled)
                        return RESULT_CANCELLED;
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // With total 3,000,000 and done 1,500,000 this gives 50; a percent is
                        // published only when it changes, so the bar gets at most 101 updates.
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress(percent);
                        }
                    }
                }
                // Closed before the rename so every byte is on disk; nulling it stops finally from
                // closing it again.
                out.close();
                out = null;
                if (mbCancelled)
                    return RESULT_CANCELLED;
                // a connection that ended early is a failure, not a shorter recording
                if (done == 0 || (total > 0 && done != total))
                    return RESULT_FAILED;

                // A target left by an earlier download of the same recording is deleted so the
                // rename can take its name.
                if (mTarget.exists())
                    mTarget.delete();
                if (part.renameTo(mTarget))
                    result = RESULT_OK;
            } catch (Exception e) {
                // An exception after a cancel, such as a read ended by disconnect, is reported as
                // a cancel and not as a failure.
                result = mbCancelled ? RESULT_CANCELLED : RESULT_FAILED;
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ignored) {
                }
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {
                }
                if (mConn != null) mConn.disconnect();
                // Any result but RESULT_OK removes the part file, so the folder is left without a
                // half file.
                if (result != RESULT_OK) part.delete();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The first percent switches the bar from spinning to a filled bar.
            if (mProgress.isIndeterminate())
                mProgress.setIndeterminate(false);
            mProgress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog may be gone already, as after a back-key cancel.
            if (mProgress.isShowing())
                mProgress.dismiss();

            if (result == RESULT_OK) {
                Toast.makeText(mContext, "녹화파일을 로컬 보관함에 저장하였습니다", Toast.LENGTH_SHORT).show();
                // Only a renamed, complete target is offered for sharing.
                Utils.runFileShare(mContext, mTarget);
            } else if (result == RESULT_CANCELLED) {
                notice("다운로드를 취소하였습니다");
            } else {
                notice("NAS 녹화파일을 내려받지 못하였습니다");
            }
        }
    }
}
