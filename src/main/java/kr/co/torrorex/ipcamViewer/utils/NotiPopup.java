/*
 * Shows a dimmed, cancelable dialog with a title, a message and one or two buttons. The type given
 * to the constructor decides the buttons: TYPE_CONFIRM hides cancel, and TYPE_YESNO can route OK
 * to a listener set through setConfirmClickListener. Every other button click dismisses the
 * dialog.
 */
package kr.co.torrorex.ipcamViewer.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import kr.co.torrorex.ipcamViewer.R;

public class NotiPopup extends Dialog implements View.OnClickListener {
    TextView noti_title, noti_message;
    Button ok_btn, cancel_btn;
    private String mTitle;
    private String mMessage;
    private int mType;
    private View.OnClickListener mListener;

    public final static int TYPE_CONFIRM = 0;
    public final static int TYPE_YESNO = 1;

    public NotiPopup(Context context, String title, String message, int type) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        setCancelable(true);
        mTitle = title;
        mMessage = message;
        mType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        // The fresh LayoutParams replace the window attributes and dim the content behind to half.
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.noti_popup_layout);
        noti_title = (TextView)findViewById(R.id.noti_title);
        noti_message = (TextView)findViewById(R.id.noti_message);
        ok_btn = (Button)findViewById(R.id.ok_btn);
        cancel_btn = (Button)findViewById(R.id.cancel_btn);

        noti_title.setText(mTitle);
        noti_message.setText(mMessage);

        // mListener is read only here, so setConfirmClickListener must be called before the dialog
        // is first shown. With a custom listener, OK no longer dismisses through onClick.
        if (mType == TYPE_YESNO && mListener != null)
            ok_btn.setOnClickListener(mListener);
        else
            ok_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);

        if (mType == TYPE_CONFIRM) cancel_btn.setVisibility(View.GONE);
    }

    public void setConfirmClickListener(View.OnClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.cancel_btn:
            case R.id.ok_btn:
                dismiss();
        }
    }
}
