/*
 * Runs a captcha-based NAS login in a dialog that the back key cannot close, and reports the
 * outcome to an OnCaptchaLoginFinished delegate together with the NAS file it was given. onCreate
 * builds the views and an EFMNas set for login type 4, then reloadCaptcha starts a CaptchaThread
 * in mode 0, which asks the NAS for a new captcha name and downloads its GIF off the UI thread.
 * The OK button stores the typed code and starts mode 1, which calls HttpConnection.doLogin and
 * maps its reply to a result code. mResult is the shared state: the background step writes it and
 * onPostExecute reads it to choose what the UI does. A rejected code loads a fresh captcha;
 * success or any other failure closes the dialog.
 */
package kr.co.torrorex.ipcamViewer.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.torrorex.ipcamViewer.EFMNas;
import kr.co.torrorex.ipcamViewer.HttpConnection;
import kr.co.torrorex.ipcamViewer.MainActivity;
import kr.co.torrorex.ipcamViewer.NASRecordedFile;
import kr.co.torrorex.ipcamViewer.R;
import kr.co.torrorex.ipcamViewer.ipCAM_Obj;

public class CaptchaDialog extends Dialog implements View.OnClickListener
{
    Context mContext = null;
    /**
     * -1 means failure; the HTTP helpers set 0 only on success, and the login step may set other
     * codes.
     */
    int mResult = -1;
    private Button ok_btn;
    private Button cancel_btn;
    private ProgressDialog progress;
    ipCAM_Obj mCamObj = null;
    NASRecordedFile mFile = null;

    /**
     * Captcha image decoded in the background; recycled by releaseBitmap before a new one is
     * loaded or the dialog closes.
     */
    Bitmap bitmap;
    EditText refresh_captcha_code;
    ImageView refresh_captcha_image;
    Button  refresh_captcha_refresh_btn;

    InputMethodManager inputManager;
    TextView captcha_status;
    ProgressBar waiting;

    OnCaptchaLoginFinished mDelegate = null;
    /**
     * Carries URL, credentials, captcha name and code, and the new session between the two
     * CaptchaThread modes.
     */
    EFMNas mNasDevice;

    public CaptchaDialog(Context context, ipCAM_Obj camObj, NASRecordedFile file, OnCaptchaLoginFinished delegate)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The back key cannot close the dialog; it ends only by dismiss from the cancel button or
        // from a login result.
        setCancelable(false);

        mContext = context;
        mCamObj = camObj;
        mDelegate = delegate;
        mFile = file;

        // input type 0: NAS given by its DDNS name
        if(mCamObj.NasURL == null)
            mCamObj.NasURL = (mCamObj.nas_inputtype == 0 ? String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port) : String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port));

    }

    public void showProgress() {
        // Any progress dialog still showing is dismissed first so only one stays on screen.
        if (progress != null &&progress.isShowing()) {
            progress.dismiss();

        }
        progress = new ProgressDialog(mContext,
                ProgressDialog.THEME_HOLO_LIGHT);
        progress.setTitle("");
        progress.setMessage("NAS에 로그인 중 입니다");
        progress.setCancelable(false);
        progress.show();
    }

    public void hideProgress() {
        if (progress != null && progress.isShowing())
            progress.dismiss();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // 다이얼로그 뒤 배경을 어둡게 처리.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.captcha_layout);

        refresh_captcha_code = (EditText)findViewById(R.id.refresh_captcha_code);
        refresh_captcha_image = (ImageView)findViewById(R.id.refresh_captcha_image);
        refresh_captcha_refresh_btn = (Button)findViewById(R.id.refresh_captcha_refresh_btn);
        captcha_status = (TextView)findViewById(R.id.captcha_status);
        waiting = (ProgressBar)findViewById(R.id.waiting);

        waiting.setVisibility(View.INVISIBLE);

        refresh_captcha_refresh_btn.setOnClickListener(this);

        captcha_status.setVisibility(View.INVISIBLE);

        ok_btn = (Button)findViewById(R.id.ok_btn);
        cancel_btn = (Button)findViewById(R.id.cancel_btn);

        ok_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);

        // 소프트키보드가 나타나면 레이아웃을 리사이징하고, 처음에는 키보드를 숨긴다.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        mNasDevice = new EFMNas();

        // captcha login
        mNasDevice.m_loginType = 4;
        // Credentials and URL are copied from the camera; the captcha name and typed code are
        // added later.
        mNasDevice.nas_usrid = mCamObj.nas_usrid;
        mNasDevice.nas_usrpw = mCamObj.nas_usrpw;
        mNasDevice.NasURL = mCamObj.NasURL;

        // The first captcha is loaded as soon as the views exist.
        reloadCaptcha();
    }

    void releaseBitmap(){

        // The view drops its reference before the bitmap is recycled, since drawing a recycled
        // bitmap fails.
        refresh_captcha_image.setImageBitmap(null);

        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    }

    void hideSoftKeyboard(){

        // The manager is looked up again when the field is null, so the keyboard can be hidden
        // whatever state the field is in.
        if(inputManager == null){
            inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        if(inputManager != null){
            inputManager.hideSoftInputFromWindow(refresh_captcha_code.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    void reloadCaptcha(){
        // Clears the old code and image so an entry for the previous captcha cannot be sent with
        // the new one.
        refresh_captcha_code.setText("");

        releaseBitmap();

        // All three buttons stay disabled while loading so no second load or login can start;
        // showUI enables them again.
        refresh_captcha_refresh_btn.setEnabled(false);
        ok_btn.setEnabled(false);
        cancel_btn.setEnabled(false);
        refresh_captcha_image.setVisibility(View.INVISIBLE);
        waiting.setVisibility(View.VISIBLE);

        new CaptchaThread(0).execute();
    }

    // mode 0: load a new captcha image, mode 1: log in with the entered code
    class CaptchaThread extends AsyncTask<Void, Void, Integer>
    {
        /**
         * 0 loads a captcha, 1 logs in; fixed for the life of the task.
         */
        int mMode = 0;

        public CaptchaThread(int mode){
            mMode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the login shows the blocking progress dialog; loading uses the inline spinner
            // instead.
            if(mMode == 1)
                showProgress();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Reset at the start so a result from an earlier task cannot carry over into this one.
            mResult = -1;

            if(mMode == 0){
                getCaptchaImageFileName();

                if(mResult == 0)
                {
                    // Reset again so that a 0 after getCaptchaBitmap means the image step itself
                    // succeeded.
                    mResult = -1;

                    getCaptchaBitmap();
                }
            }
            else{
                // A null reply matches neither check below and leaves mResult at -1, which closes
                // the dialog as a failure.
                String session_id = HttpConnection.doLogin(mNasDevice);
                // An empty reply becomes code 8, which onPostExecute treats as a wrong captcha.
                if (session_id != null && session_id.equals(""))
                    mResult = 8;

                if (session_id != null && session_id.length() > 0) {

                    if (!session_id.contains("error")) {
                        mResult = 0;
                        mNasDevice.m_session_id = session_id;
                        // The session is kept in mNasDevice here and copied to the camera object
                        // in onPostExecute on the UI thread.
                        MainActivity.getSetNASSession(1, mCamObj, session_id);
                    } else {
                        try {
                            // The code is the single character at index 6: a reply such as
                            // "error=3" gives 3, while a shorter reply or a non-digit there leaves
                            // -1.
                            mResult = Integer.parseInt(session_id.substring(6, 7));
                        } catch (Exception e) {
                            mResult = -1;
                        }
                    }
                }
            }
            return mResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mMode == 0) {
                // showUI runs whether or not loading worked and decides from mResult and the
                // bitmap.
                showUI();
            } else {
                hideProgress();
                // Switches on the field, which holds the same value as result.
                switch (mResult) {
                    case 0: {
                        // On success the camera keeps the new session before the delegate is told,
                        // then the dialog closes.
                        mCamObj.m_session_id = mNasDevice.m_session_id;
                        mDelegate.onCaptchaLoginFinished(mResult, mFile);
                        releaseBitmap();
                        hideSoftKeyboard();
                        dismiss();
                    }
                    break;
                    // Codes 8, 3 and 9 count as a wrong captcha: the dialog stays open, shows a
                    // message and loads a new image.
                    case 8:
                    case 3:
                    case 9: {
                        captcha_status.setVisibility(View.VISIBLE);
                        captcha_status.setText("보안문자가 틀립니다");
                        reloadCaptcha();
                    }
                    break;
                    default: {
                        // Every other code, including -1, is reported to the delegate as -1 and
                        // closes the dialog.
                        mDelegate.onCaptchaLoginFinished(-1, mFile);
                        releaseBitmap();
                        hideSoftKeyboard();
                        dismiss();
                    }
                }
            }
        }
    }

    void getCaptchaImageFileName(){
        // act=renew asks for a new captcha; the reply body is taken as its image name.
        String devPath = mNasDevice.NasURL + "/captcha.cgi?act=renew";
        BufferedReader reader = null;

        HttpURLConnection connection = null;

        try {
            URL serverAddress = new URL(devPath);

            //Set up the initial connection
            connection = (HttpURLConnection)serverAddress.openConnection();
            // Connect and read timeouts of 10 seconds each bound how long the background step can
            // wait.
            connection.setConnectTimeout(10000);		 	 
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);	 
            connection.setDoInput(true); 	 
            connection.setRequestMethod("GET");

            int result  = connection.getResponseCode();

            if (result == HttpURLConnection.HTTP_OK) {	 
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));	 
                StringBuffer buff = new StringBuffer();	 
                String line;		 
                // Lines are joined without separators, so a trailing newline cannot end up in the
                // name used in the image URL.
                while((line = reader.readLine()) != null){		 
                    buff.append(line);		 
                }	 
                // Only a 200 response counts as success; other codes and any exception leave
                // mResult at -1.
                mResult = 0;
                mNasDevice.m_captcha_image_name = buff.toString();
            }
        } catch (Exception e){

        } finally {

            //close the connection
            if (connection != null)
                connection.disconnect();
        }
    }

    void getCaptchaBitmap(){
        // With image name "abc" this requests NasURL + "/captcha/abc.gif".
        String devPath = mNasDevice.NasURL + "/captcha/" + mNasDevice.m_captcha_image_name + ".gif";
        HttpURLConnection connection = null;

        try {
            URL serverAddress = new URL(devPath);

            //Set up the initial connection
            connection = (HttpURLConnection)serverAddress.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");

            // decodeStream returns null for data it cannot decode, yet mResult still becomes 0,
            // which is why showUI checks the bitmap too.
            bitmap = BitmapFactory.decodeStream(connection.getInputStream());

            mResult = 0;
        } catch (IOException e){

        } finally {

            //close the connection
            if (connection != null)
                connection.disconnect();
        }
    }

    void showUI(){

        // Both the result and the bitmap must be good; otherwise the user is told to press the
        // refresh button.
        if(mResult == 0 && bitmap != null) {
            refresh_captcha_image.setImageBitmap(bitmap);
        }
        else {
            captcha_status.setVisibility(View.VISIBLE);
            captcha_status.setText("새로고침 버튼을 클릭하세요");
        }

        // Controls are enabled again even after a failure so refresh can retry.
        refresh_captcha_refresh_btn.setEnabled(true);
        ok_btn.setEnabled(true);
        cancel_btn.setEnabled(true);
        refresh_captcha_image.setVisibility(View.VISIBLE);
        waiting.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ok_btn:
                String codes = refresh_captcha_code.getText().toString();

                // Fewer than five characters are rejected before any request; longer input is sent
                // as typed.
                if(codes.length() < 5){
                    captcha_status.setVisibility(View.VISIBLE);
                    captcha_status.setText("보안문자 5글자를 입력하세요");
                    return;
                }

                // The code travels on mNasDevice to the login done in mode 1.
                mNasDevice.m_captcha_code = codes;

                captcha_status.setVisibility(View.INVISIBLE);
                hideSoftKeyboard();
                new CaptchaThread(1).execute();
                break;
            case R.id.cancel_btn:
                // Cancel closes the dialog without calling the delegate.
                releaseBitmap();
                hideSoftKeyboard();
            	dismiss();
            	break;
            case R.id.refresh_captcha_refresh_btn:
                reloadCaptcha();
                break;
        }
    }
}
