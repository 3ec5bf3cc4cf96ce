/*
 * Builds and shows an AlertDialog of four expiry choices for one NAS recording, titled from the
 * camera name and the recording's date and time where these are set. A tap passes the matching
 * expiry key, together with the same file object it was given, to the delegate.
 */
package kr.co.torrorex.ipcamViewer.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kr.co.torrorex.ipcamViewer.NASRecordedFile;
import kr.co.torrorex.ipcamViewer.ipCAM_Obj;

/**
 * Asks how long a shared link to a NAS recording stays valid. The chosen key is what GetSecureURL
 * sends to the NAS as "expiration": a count followed by h (hours) or d (days).
 */
public class secureURLDialog {
    /**
     * Parallel to EXPIRY_LABELS: the list row index selects the label shown and the key sent, so
     * both arrays must keep the same length and order.
     */
    private static final String[] EXPIRY_KEYS = {"1h", "1d", "7d", "30d"};
    private static final String[] EXPIRY_LABELS = {"1시간", "1일", "7일", "30일"};

    private Context mContext;
    private ipCAM_Obj mCamObj;
    private NASRecordedFile mFile;
    private OnURLShareExpireDuration mDelegate;

    public secureURLDialog(Context ctx, ipCAM_Obj camObj, NASRecordedFile file, OnURLShareExpireDuration delegate) {
        mContext = ctx;
        mCamObj = camObj;
        mFile = file;
        mDelegate = delegate;
    }

    public void show() {
        // Each part is skipped when its source is null, so with no camera name and no file the
        // title is the fixed label alone.
        StringBuilder title = new StringBuilder();
        if (mCamObj != null && mCamObj.mCamName != null)
            title.append(mCamObj.mCamName).append(" ");
        title.append("링크 유효기간");
        if (mFile != null && mFile.mDate != null) {
            title.append(" (").append(mFile.mDate);
            if (mFile.mTime != null)
                title.append(" ").append(mFile.mTime);
            title.append(")");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title.toString());
        builder.setItems(EXPIRY_LABELS, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With no delegate, a tap only closes the dialog; the bounds check keeps which
                // inside EXPIRY_KEYS.
                if (mDelegate != null && which >= 0 && which < EXPIRY_KEYS.length)
                    mDelegate.onURLShareExpireDuration(EXPIRY_KEYS[which], mFile);
            }
        });
        // A null listener makes this button close the dialog without any callback.
        builder.setNegativeButton("취소", null);
        builder.show();
    }
}
