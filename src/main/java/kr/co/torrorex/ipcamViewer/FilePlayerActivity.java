/*
 * Plays one recorded camera clip with LibVLC, drawing into a TextureView. The clip is either a
 * local file or a file fetched over HTTP from a NAS. onCreate takes the clip from the shared
 * record list, builds its path, wires every control to this activity and, for NAS clips, starts a
 * background download of a motion sidecar. The player itself is created only once the texture
 * surface is available. MyPlayerListener turns player events into updates of the seek bar or the
 * motion progress view, and the two share the duration and position fields with the touch and seek
 * handlers. Local clips use horizon_pannel and a share/delete menu, while NAS clips use
 * motion_progress_layout and download and URL-share menus, the latter retrying through a captcha
 * login when the NAS asks for one.
 */
package kr.co.torrorex.ipcamViewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import kr.co.torrorex.ipcamViewer.utils.CaptchaDialog;
import kr.co.torrorex.ipcamViewer.utils.DownloadNASRecFile;
import kr.co.torrorex.ipcamViewer.utils.GetSecureURL;
import kr.co.torrorex.ipcamViewer.utils.NotiPopup;
import kr.co.torrorex.ipcamViewer.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.ipcamViewer.utils.OnSecureURLFinished;
import kr.co.torrorex.ipcamViewer.utils.OnURLShareExpireDuration;
import kr.co.torrorex.ipcamViewer.utils.Utils;
import kr.co.torrorex.ipcamViewer.utils.secureURLDialog;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Acts as its own VLC video-output callback, texture listener and click listener for every
 * control. It also receives the results of the expiry picker, the captcha login and the secure URL
 * task, which together form the URL-share chain.
 */
public class FilePlayerActivity extends Activity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener,
        TextureView.SurfaceTextureListener, View.OnClickListener, OnURLShareExpireDuration, OnCaptchaLoginFinished, OnSecureURLFinished {
    /**
     * Last known video size in pixels. onNewVideoLayout and onSurfaceTextureSizeChanged write it,
     * and releasePlayer sets it to zero. setSize reads it when called with -1.
     */
    private int mVideoWidth, mVideoHeight;
    /**
     * Short and long sides of the display, fixed once in onCreate whatever the orientation.
     * setSize uses them as the texture size in landscape.
     */
    private int mScreenHeight, mScreenWidth;
    LinearLayout root;
    LinearLayout horizon_pannel;
    LinearLayout motion_show_layout;
    LinearLayout motion_progress_layout;
    SeekBar play_seekbar;
    TextView file_name;
    TextView play_time;
    TextView elapsed_time;
    TextView motion_elapsed_time, motion_total_time;
    LinearLayout title_layout;
    TextView title_ic_back_label;
    MotionProgressView motion_view;
    ImageButton btn_do_menu;
    ImageButton motion_playpause_btn;
    private ImageButton zoom_btn;
    private ImageButton play_pause_btn;
    ImageView motion_show_img;
    ImageView zoom_top_btn;
    /**
     * Clip length in ms, read from the player on the first Playing event. It stays -1 until then,
     * and the motion touch handler ignores touches while it is not positive.
     */
    private int total_duration = -1;
    /**
     * Position in ms from the last TimeChanged event, reset to -1 at the end of the clip.
     * onSurfaceTextureAvailable resumes from here, or from 0 when it is negative.
     */
    private int currentTime = -1;
    /**
     * Position that last refreshed the time labels. Setting it to -1 after a seek or restart makes
     * the next TimeChanged event redraw at once instead of waiting for the next whole second.
     */
    private int prevTime = -1;
    private TextureView mTexture = null;
    private View popupView;
    private PopupWindow mPopupWindow;
    private LibVLC libvlc = null;
    private MediaPlayer mMediaPlayer = null;
    private ProgressDialog progress;
    /**
     * Index of the played clip in mCamFileList, taken from the intent.
     */
    private int selectedIndex;
    public String mFilePath;
    public String mCamName;
    private NASRecordedFile recordedFile;
    /**
     * Holds the same list object as RecordedFileActivity.record_list, so both activities see the
     * same entries.
     */
    public static ArrayList<NASRecordedFile> mCamFileList;
    /**
     * True from the first Playing event until EndReached. The seek bar seeks only while it is
     * true, and an EndReached that arrives while it is false is treated as a clip that could not
     * be opened.
     */
    boolean mbFirstPlayStarted = false;
    boolean mbIsDefaultView = true;
    private boolean mbIsNasFiles;
    /**
     * Becomes true only after the motion sidecar parses with a positive maximum. Only then does
     * landscape mode offer the compact/full toggle.
     */
    boolean mbEnableMotionProgress = false;
    private ipCAM_Obj mCamObj;
    protected NotiPopup mNotiPopup;

    /**
     * Dismisses any dialog still showing before building a new one, so only the latest dialog is
     * referenced. A null message falls back to the default loading text. The dialog cannot be
     * cancelled, so it stays until hideProgress runs on the first Playing event or on finishing.
     */
    public void showProgress(String msg) {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
        if (msg == null) {
            msg = getString(R.string.loading_massage);
        }
        progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progress.setTitle("");
        progress.setMessage(msg);
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Does nothing when no dialog was ever created or it is already gone.
     */
    public void hideProgress() {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 세로 모드
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // Portrait NAS mode forces the expanded motion view, so the compact/full toggle is
            // hidden.
            if (mbIsNasFiles) {
                motion_view.setCompactMode(false);
                if (mbEnableMotionProgress) {
                    motion_show_layout.setVisibility(View.GONE);
                }
                zoom_top_btn.setImageResource(R.drawable.zoom_in);
            } else {
                zoom_btn.setImageResource(R.drawable.zoom_in); //세로 모드
            }
        } else {
            // 가로 모드
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Full Screen
            if (mbIsNasFiles) {
                // With motion data, landscape shows the toggle, and its icon names the mode a tap
                // would switch to. Without data the view is simply forced to compact.
                if (mbEnableMotionProgress) {
                    motion_show_layout.setVisibility(View.VISIBLE);
                    if (motion_view.getCompactMode()) {
                        motion_show_img.setImageResource(R.drawable.motion_full);
                    } else {
                        motion_show_img.setImageResource(R.drawable.motion_compact);
                    }
                } else {
                    motion_view.setCompactMode(true);
                }
                zoom_top_btn.setImageResource(R.drawable.zoom_out);
            } else {
                zoom_btn.setImageResource(R.drawable.zoom_out); //가로 모드
            }
        }
        if (mTexture != null) {
            // Passing -1 keeps the stored video size and only recomputes the fit for the rotated
            // window.
            setSize(-1, -1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry a camObj and a selected_idx inside
        // RecordedFileActivity.record_list, because both are used below without checks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_player_layout);

        Intent intent = getIntent();
        mCamObj = (ipCAM_Obj) intent.getSerializableExtra("camObj");
        mbIsNasFiles = intent.getBooleanExtra("isNASFiles", false);

        selectedIndex = intent.getIntExtra("selected_idx", 0);
        mCamFileList = RecordedFileActivity.record_list;
        recordedFile = mCamFileList.get(selectedIndex);

        if (mbIsNasFiles) {
            // The NAS base URL is built once and stored on the camera object, so the motion fetch
            // and the share URL reuse it. An nas_inputtype of 0 builds a DDNS host name from
            // nas_addr; any other value uses nas_addr as a plain address.
            if (mCamObj.NasURL == null) {
                if (mCamObj.nas_inputtype == 0) { //DDNS
                    mCamObj.NasURL = String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
                } else { //IP Address
                    mCamObj.NasURL = String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
                }
            }
            String camName;
            // URLEncoder form-encodes a space as "+", which is why "+" is then turned into "%20"
            // for use in a path. For example "Front Door" becomes "Front+Door" and then
            // "Front%20Door". If encoding throws, the raw name is used.
            try {
                camName = URLEncoder.encode(mCamObj.internalName, "utf-8");
            } catch (Exception e) {
                camName = mCamObj.internalName;
            }
            camName = camName.replace("+", "%20");
            // The resulting URL is NasURL/ipcam-<encoded name>/<filename>, where filename may
            // itself hold a subfolder. GetAndParseMotionData relies on that subfolder.
            mFilePath = mCamObj.NasURL + "/ipcam-" + camName + "/" + recordedFile.filename;
            // The views are looked up later in this method, but onPostExecute is posted to the UI
            // thread, so it cannot run before onCreate returns and the motion views are already
            // set.
            new GetAndParseMotionData().execute();
        } else {
            mFilePath = recordedFile.fullPath;
        }
        mCamName = mCamObj.mCamName;
        root = (LinearLayout) findViewById(R.id.root);
        title_layout = (LinearLayout) findViewById(R.id.title_layout);
        title_ic_back_label = (TextView) findViewById(R.id.title_ic_back_label);
        title_ic_back_label.setOnClickListener(this);
        file_name = (TextView) findViewById(R.id.file_name);

        // Title text is date, two spaces, then time. For NAS clips with a positive rec_duration a
        // two-digit minutes suffix is added, so rec_duration 5 gives " (05분)".
        StringBuilder sb = new StringBuilder();
        sb.append(recordedFile.mDate);
        sb.append("  ");
        sb.append(recordedFile.mTime);
        if (mbIsNasFiles) {
            if (recordedFile.rec_duration > 0) {
                sb.append(String.format(" (%02d분)", recordedFile.rec_duration));
            }
        }
        file_name.setText(sb.toString());
        root.setOnClickListener(this);
        zoom_btn = (ImageButton) findViewById(R.id.zoom_btn);
        play_pause_btn = (ImageButton) findViewById(R.id.play_pause_btn);
        horizon_pannel = (LinearLayout) findViewById(R.id.horizon_pannel);
        btn_do_menu = (ImageButton) findViewById(R.id.btn_do_menu);
        zoom_btn.setOnClickListener(this);
        play_pause_btn.setOnClickListener(this);
        btn_do_menu.setOnClickListener(this);
        play_seekbar = (SeekBar) findViewById(R.id.play_seekbar);
        elapsed_time = (TextView) findViewById(R.id.elapsed_time);
        play_time = (TextView) findViewById(R.id.play_time);
        motion_show_layout = (LinearLayout) findViewById(R.id.motion_show_layout);
        motion_show_layout.setOnClickListener(this);
        motion_show_img = (ImageView) findViewById(R.id.motion_show_img);
        zoom_top_btn = (ImageView) findViewById(R.id.zoom_top_btn);
        zoom_top_btn.setOnClickListener(this);
        motion_progress_layout = (LinearLayout) findViewById(R.id.motion_progress_layout);
        motion_view = (MotionProgressView) findViewById(R.id.motion_view);
        motion_playpause_btn = (ImageButton) findViewById(R.id.motion_playpause_btn);
        motion_elapsed_time = (TextView) findViewById(R.id.motion_elapsed_time);
        motion_total_time = (TextView) findViewById(R.id.motion_total_time);
        motion_playpause_btn.setOnClickListener(this);
        motion_playpause_btn.setAlpha(0.8f);
        mbIsDefaultView = true;
        mbEnableMotionProgress = false;

        DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
        // Taking the min and max makes these the short and long display sides no matter which way
        // the device is held.
        mScreenWidth = (dm.widthPixels < dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
        mScreenHeight = (dm.widthPixels < dm.heightPixels) ? dm.heightPixels : dm.widthPixels;

        motion_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
                    if (total_duration <= 0) {
                        return true;
                    }
                    float currentX = event.getX();
                    int viewWidth = motion_view.getWidth();
                    // The touch x is mapped linearly onto the duration. For example, x=300 on a
                    // 600 px view with 120000 ms gives 60000 ms. currentX is a float, so the
                    // product does not overflow int. A touch beyond either edge is held to 0 or
                    // the duration.
                    int time = (int) (currentX * total_duration / viewWidth);
                    time = Math.max(0, Math.min(time, total_duration));
                    // DOWN marks the touch and previews the position, MOVE follows only while that
                    // mark is set, and only UP moves the player. Setting prevTime to -1 after the
                    // seek makes the time label redraw on the next tick.
                    switch (action) {
                        // A cancelled gesture neither seeks nor clears the touch-down mark.
                        case MotionEvent.ACTION_CANCEL:
                            break;
                        case MotionEvent.ACTION_DOWN: {
                            motion_view.setActionDown(true);
                            motion_view.setProgress(time, true);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (motion_view.isTouchDown()) {
                                motion_view.setProgress(time, true);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            motion_view.setActionDown(false);
                            motion_view.setProgress(time, true);
                            mMediaPlayer.setTime(time);
                            prevTime = -1;
                            break;
                    }
                }
                return true;
            }
        });

       // In compact mode this layout passes touches on to motion_view. A DOWN is accepted only at
       // or below the top of motion_elapsed_time; returning false for higher touches leaves them
       // to other views. Outside compact mode motion_view handles its own touches.
       motion_progress_layout.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
               if (motion_view.getCompactMode()) {
                   // Once a DOWN has been accepted, the rest of the gesture reaches this listener
                   // and is forwarded without the height test.
                   if (event.getAction() != MotionEvent.ACTION_DOWN) {
                       motion_view.dispatchTouchEvent(event);
                       return true;
                   } else {
                       if (event.getY() >= motion_elapsed_time.getTop()) {
                           motion_view.dispatchTouchEvent(event);
                           return true;
                       } else {
                           return false;
                       }
                   }
               } else {
                   return false;
               }
           }
       });


        // Starts from a clean state. The Playing event later fills in the real length.
        play_seekbar.setProgress(0);
        elapsed_time.setText("00:00");
        play_time.setText("00:00");
        motion_elapsed_time.setText("00:00");
        motion_total_time.setText("00:00");
        total_duration = -1;
        currentTime = -1;
        prevTime = -1;
        mbFirstPlayStarted = false;
        // Seeks only for user drags, and only after the first Playing event has set the bar's max
        // to the clip length, so progress equals milliseconds. Updates from the player listener
        // arrive with fromUser false and do not feed back into setTime.
        play_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (mbFirstPlayStarted) {
                        mMediaPlayer.setTime(progress);
                        prevTime = -1;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            } //Slding Start~~~

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }  //Sliding End~~~~
        });
        // The listener keeps the activity in a WeakReference.
        mPlayerListener = new MyPlayerListener(this);

        // The player is not created here. onSurfaceTextureAvailable creates it once the
        // TextureView has a surface for the video output.
        mTexture = (TextureView) findViewById(R.id.surface);
        mTexture.setKeepScreenOn(true);
        mTexture.setSurfaceTextureListener(this);

        showProgress("영상을 준비 중 입니다");
        init_TopRight_menu();
        // Each mode shows only its own control strip: the seek bar panel for local files, the
        // motion bar for NAS files.
        horizon_pannel.setVisibility(mbIsNasFiles ? View.INVISIBLE : View.VISIBLE);
        motion_progress_layout.setVisibility(mbIsNasFiles ? View.VISIBLE : View.INVISIBLE);

        // Applies the same window flags and icon choices as onConfigurationChanged, for the
        // orientation the activity starts in.
        int mode = getResources().getConfiguration().orientation;
        boolean is_Potrait = (mode == Configuration.ORIENTATION_PORTRAIT) ? true : false;
        if(is_Potrait) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Full Screen
        }
        // NAS mode starts expanded in portrait and compact in landscape. The toggle stays hidden
        // until motion data arrives.
        if (mbIsNasFiles) {
            if (is_Potrait) {
                motion_view.setCompactMode(false);
            } else {
                motion_view.setCompactMode(true);
            }
            motion_show_layout.setVisibility(View.GONE);
            file_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            file_name.setPadding(15, 0,0,0);
            zoom_top_btn.setImageResource((is_Potrait) ? R.drawable.zoom_in : R.drawable.zoom_out);
        } else {
            // Local mode hides the title zoom button and uses zoom_btn instead.
            zoom_btn.setImageResource((is_Potrait) ? R.drawable.zoom_in : R.drawable.zoom_out);
            file_name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            zoom_top_btn.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the menu view once. The PopupWindow that shows it is created on the first tap of
     * btn_do_menu. Item 1 is share in both modes. Item 2 is URL share for NAS and delete for local
     * files.
     */
    private void init_TopRight_menu() {
        popupView = getLayoutInflater().inflate(R.layout.record_file_menu_two, null);
        LinearLayout rec_menu_1 = (LinearLayout) popupView.findViewById(R.id.rec_menu_1);
        LinearLayout rec_menu_2 = (LinearLayout) popupView.findViewById(R.id.rec_menu_2);
        rec_menu_1.setOnClickListener(this);
        rec_menu_2.setOnClickListener(this);
        ImageView rec_icon_1 = (ImageView) popupView.findViewById(R.id.rec_icon_1);
        ImageView rec_icon_2 = (ImageView) popupView.findViewById(R.id.rec_icon_2);
        TextView tv_rec_menu_1 = (TextView) popupView.findViewById(R.id.rec_text_1);
        TextView tv_rec_menu_2 = (TextView) popupView.findViewById(R.id.rec_text_2);

        if (mbIsNasFiles) {
            rec_icon_1.setImageResource(R.drawable.ic_menu_share);
            tv_rec_menu_1.setText(R.string.menu_share);
            // URL sharing is hidden when the NAS is reached by IP address, which matches the
            // DDNS-only check in onClick.
            if (mCamObj.nas_inputtype == 1) { //IP Address
                rec_menu_2.setVisibility(View.GONE);
            }
            rec_icon_2.setImageResource(R.drawable.ic_menu_share);
            tv_rec_menu_2.setText(R.string.menu_url_share);
        } else {
            rec_icon_1.setImageResource(R.drawable.ic_menu_share);
            tv_rec_menu_1.setText(R.string.menu_share_local);
            rec_icon_2.setImageResource(R.drawable.ic_menu_delete);
            tv_rec_menu_2.setText(R.string.menu_delete);
        }
        popupView.setAlpha(0.7f);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Tapping the video area flips the title and the current mode's control strip
            // together. Both take their new state from the title's visibility, so they stay in
            // step.
            case R.id.root:
            case R.id.textureview_layout: {
                int visibility = (title_layout.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
                title_layout.setVisibility(visibility);
                if (mbIsNasFiles) {
                    motion_progress_layout.setVisibility(visibility);
                } else {
                    horizon_pannel.setVisibility(visibility);
                }
            }
                break;
            case R.id.title_ic_back_label: {
                finish();
            }
            break;
            // Requests the opposite orientation, and onConfigurationChanged then updates the
            // icons. The request also locks the orientation, so turning the device does not undo
            // it.
            case R.id.zoom_top_btn:
            case R.id.zoom_btn: {
                int mode = getResources().getConfiguration().orientation;
                if (mode == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            break;
            // Only toggles playback. The icon changes come later from the Playing and Paused
            // events. After EndReached the player is stopped with its media kept, so play() starts
            // the clip over and is treated as a first start.
            case R.id.play_pause_btn:
            case R.id.motion_playpause_btn: {
                if (mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    } else {
                        mMediaPlayer.play();
                    }
                }
            }
            break;
            case R.id.btn_do_menu: {
                // The same PopupWindow is reused on every open. Its touch interceptor consumes
                // ACTION_OUTSIDE events and passes every other event through.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    // 메뉴가 열려 있으면 창을 닫습니다.
                    mPopupWindow.dismiss();
                } else {
                    // 메뉴가 열려 있지 않으면 창을 엽니다.
                    if (mPopupWindow == null) {
                        // 최초 1회만 window 생성 및 Touch Listener를 등록
                        mPopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        mPopupWindow.setFocusable(true);
                        mPopupWindow.setOutsideTouchable(true);
                        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                    // 메뉴 붙이는 부분 ----------------------------------------------------------------------------
                    mPopupWindow.showAsDropDown(btn_do_menu);
                }
            }
            break;
            // Flips the motion view between compact and full. The icon shows the mode the next tap
            // would select.
            case R.id.motion_show_layout: {
                boolean bcompact = motion_view.getCompactMode();
                motion_view.setCompactMode(!bcompact);
                if (bcompact) {
                    motion_show_img.setImageResource(R.drawable.motion_compact);
                } else {
                    motion_show_img.setImageResource(R.drawable.motion_full);
                }
            }
            break;

            // Menu items are only reachable from the open popup, so mPopupWindow is set here. NAS
            // clips open the download dialog; local clips go to the share helper with the file
            // path.
            case R.id.rec_menu_1:
                if (mbIsNasFiles) {
                    new DownloadNASRecFile(this, mCamObj, recordedFile).show();
                } else {
                    Utils.runFileShare(this, new File(recordedFile.fullPath));
                }
                mPopupWindow.dismiss();
                break;
            // For NAS clips in DDNS mode this starts the URL-share chain, with this activity as
            // the callback. For local clips, after confirmation the activity finishes with result
            // code -1024; the file itself is not touched here.
            case R.id.rec_menu_2:
                if (mbIsNasFiles) {
                    if (mCamObj.nas_inputtype == 0) { //ddns mode
                        new secureURLDialog(this, mCamObj, recordedFile, this).show();
                    }
                } else {
                    noti_popup(getString(R.string.notification), "파일을 삭제하시겠습니까?", NotiPopup.TYPE_YESNO, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mNotiPopup.dismiss();
                            setResult(-1024);
                            finish();
                        }
                    });
                }
                mPopupWindow.dismiss();
                break;
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width * height == 0)
            return;
        mVideoWidth = width;
        mVideoHeight = height;
        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mMediaPlayer == null) {
            createPlayer(mFilePath);
        } else {
            if (mMediaPlayer.getMedia() != null) {
                final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                // The output is detached from the old surface before the texture is set again and
                // reattached.
                vlcVout.detachViews();
                vlcVout.setVideoView(mTexture);
                vlcVout.addCallback(this);
                vlcVout.attachViews(this);
                mMediaPlayer.setTime((currentTime < 0) ? (long) 0 : currentTime);
                mMediaPlayer.play();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * A width of -1 keeps the stored size. The size check skips zero or unknown sizes and avoids
     * dividing by zero. In portrait the video is fitted inside the window with its aspect ratio
     * kept; in landscape the texture takes the full long by short display size.
     */
    private void setSize(int width, int height) {
        if (width != -1) {
            mVideoWidth = width;
            mVideoHeight = height;
        }
        if (mVideoWidth * mVideoHeight <= 1)
            return;
        if (mTexture == null)
            return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        int mode = getResources().getConfiguration().orientation;
        boolean is_Potrait = (mode == Configuration.ORIENTATION_PORTRAIT) ? true : false;
        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        if ((w > h && is_Potrait) || (w < h && !is_Potrait)) {
            int i = w;
            w = h;
            h = i;
        }
        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // Fits to whichever side limits first. For a 1080x1920 portrait window (ratio 0.5625) and
        // a 1920x1080 video (ratio about 1.778), the screen ratio is smaller, so h = 1080 / 1.778
        // = 607 and the texture becomes 1080x607.
        if (screenAR < videoAR) {
            h = (int) (w / videoAR);
        } else {
            w = (int) (h * videoAR);
        }

        ViewGroup.LayoutParams lp = mTexture.getLayoutParams();
        if (is_Potrait) {
            lp.width = w;
            lp.height = h;
        } else {
            lp.width = mScreenHeight;
            lp.height = mScreenWidth;
        }
        mTexture.setLayoutParams(lp);
        mTexture.invalidate();
    }

    /**
     * Created in onCreate before any player exists, and attached to each new MediaPlayer in
     * createPlayer.
     */
    private MediaPlayer.EventListener mPlayerListener;

    /**
     * Maps LibVLC events to UI and state changes. It uses the activity from the weak reference and
     * also reaches the activity's fields directly.
     */
    private class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<FilePlayerActivity> mOwner;

        private MyPlayerListener(FilePlayerActivity owner) {
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            String timeStr;
            FilePlayerActivity player = mOwner.get();
            switch (event.type) {
                case MediaPlayer.Event.TimeChanged:
                    // Updates are throttled to once per whole second of playback. With prevTime
                    // 4200, a currentTime of 4700 is in the same second and returns early, while
                    // 5050 updates the labels. A prevTime of -1 always lets the event through.
                    currentTime = (int) player.mMediaPlayer.getTime();
                    if (prevTime == -1) {
                        prevTime = currentTime;
                    } else {
                        if ((currentTime / 1000) != (prevTime / 1000)) { //1초마다
                            prevTime = currentTime;
                        } else {
                            return;
                        }
                    }
                    timeStr = getFormattedTime(currentTime).toString();
                    if (mbIsNasFiles) {
                        player.motion_view.setProgress(currentTime, false);
                        player.motion_elapsed_time.setText(timeStr);
                    } else {
                        player.play_seekbar.setProgress(currentTime);
                        player.elapsed_time.setText(timeStr);
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    // Reaching the end before any Playing event means the clip never opened, so
                    // the player is torn down and the activity closes.
                    if (!mbFirstPlayStarted) {
                        player.releasePlayer();
                        Toast.makeText(player, "영상을 재생할 수 없습니다", Toast.LENGTH_LONG).show();
                        player.finish();
                        return;
                    }
                    // A normal end shows the full length. The player is then stopped and the flags
                    // reset, so the next play() is handled as a fresh start that rereads the
                    // length.
                    timeStr = getFormattedTime(total_duration).toString();
                    if (!mbIsNasFiles) {
                        player.elapsed_time.setText(timeStr);
                        play_seekbar.setProgress(total_duration);
                    } else {
                        player.motion_elapsed_time.setText(timeStr);
                        player.motion_view.setProgress(total_duration, false);
                    }
                    mbFirstPlayStarted = false;
                    mMediaPlayer.stop();
                    currentTime = -1;
                    prevTime = -1;
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Toast.makeText(player, "영상을 재생할 수 없습니다", Toast.LENGTH_LONG).show();
                    player.finish();
                    break;
                // Stopped, Paused and Opening all show the play icon; only Playing shows the pause
                // icon.
                case MediaPlayer.Event.Stopped:
                    if (mbIsNasFiles) {
                        motion_playpause_btn.setImageResource(R.drawable.motion_live_play);
                    } else {
                        play_pause_btn.setImageResource(R.drawable.live_play);
                    }
                    break;
                case MediaPlayer.Event.Playing:           //Play시
                    // On the first Playing event the clip length in ms becomes the max of the seek
                    // bar or motion view, so progress values map one-to-one to milliseconds. The
                    // progress dialog is hidden on every Playing event.
                    if (!mbFirstPlayStarted) {
                        total_duration = (int) player.mMediaPlayer.getLength();
                        currentTime = -1;
                        prevTime = -1;
                        String max_time = getFormattedTime(total_duration).toString();
                        if (mbIsNasFiles) {
                            player.motion_elapsed_time.setText("00:00");
                            player.motion_view.setProgress(0, false);
                            player.motion_view.setMax(total_duration);
                            player.motion_total_time.setText(max_time);
                        } else {
                            player.play_seekbar.setProgress(0);
                            player.elapsed_time.setText("00:00");
                            player.play_seekbar.setMax(total_duration);
                            player.play_time.setText(max_time);
                        }
                        mbFirstPlayStarted = true;
                    }
                    player.hideProgress();
                    if (mbIsNasFiles) {
                        motion_playpause_btn.setImageResource(R.drawable.motion_live_pause);
                    } else {
                        play_pause_btn.setImageResource(R.drawable.live_pause);
                    }
                    break;
                case MediaPlayer.Event.Paused:            //일시 정지시
                    if (mbIsNasFiles) {
                        motion_playpause_btn.setImageResource(R.drawable.motion_live_play);
                    } else {
                        play_pause_btn.setImageResource(R.drawable.live_play);
                    }
                    break;
                case MediaPlayer.Event.Opening:            //개방시
                    if (mbIsNasFiles) {
                        motion_playpause_btn.setImageResource(R.drawable.motion_live_play);
                    } else {
                        play_pause_btn.setImageResource(R.drawable.live_play);
                    }
                    break;
            }
        }
    }

    private void createPlayer(String media) {
        // releasePlayer leaves both libvlc and mMediaPlayer null, so each call builds a new LibVLC
        // and MediaPlayer.
        releasePlayer();
        try {
            if (libvlc == null) {
                final ArrayList<String> args = new ArrayList<>();
                args.add("--audio-time-stretch"); // time stretching
                args.add("--vout=android_display");
                libvlc = new LibVLC(this, args);
            }
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer(libvlc);
                mMediaPlayer.setEventListener(mPlayerListener);
            }
            // The output is bound to the texture, with this activity as its layout callback,
            // before playback starts, so onNewVideoLayout can size the view.
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mTexture);
            vout.addCallback(this);
            vout.attachViews(this);

            Media m;
            if (mMediaPlayer.getMedia() == null) {
                // A NAS clip is an HTTP URL and is passed as a Uri; a local clip is passed as a
                // file path string.
                if (mbIsNasFiles) {
                    m = new Media(libvlc, Uri.parse(media));
                } else {
                    m = new Media(libvlc, media);
                }
                mMediaPlayer.setMedia(m);
            }
            mMediaPlayer.play();
        } catch (Exception e) {
            Toast.makeText(this, "영상을 재생할 수 없습니다", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    //destroy vlc instance and media player instance
    private void releasePlayer() {
        // Stops playback, detaches the output and releases the player and library only if they are
        // not already released. Both fields end up null, so this can run on finishing pause and
        // again in onDestroy. Zeroing the video size makes setSize return early until a new layout
        // arrives.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            if (!mMediaPlayer.isReleased()) {
                mMediaPlayer.release();
            }
        }
        mMediaPlayer = null;
        if (libvlc != null) {
            if (!libvlc.isReleased()) {
                libvlc.release();
            }
        }
        libvlc = null;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set in onCreate, so this normally takes the else branch. That branch
        // resumes a player paused by onPause. On the first resume there is no player yet, so
        // nothing starts here.
        if (mTexture.getSurfaceTextureListener() == null) {
            mTexture.setSurfaceTextureListener(this);
        } else {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.getMedia() != null) {
                    mMediaPlayer.play();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any background move pauses playback. Only when the activity is finishing is the player
        // also released and the dialog hidden.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        if (isFinishing()) {
            hideProgress();
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss from one hour up. For 3725000 ms: hour = 1,
     * remainder 125000, min = 2, sec = 5, giving "01:02:05". 65000 gives "01:05". The -1
     * placeholder duration gives "00:00", because Java division truncates toward zero.
     */
    private StringBuffer getFormattedTime(int dur) {
        StringBuffer sb = new StringBuffer();
        int hour = dur / (1000 * 60 * 60);

        int remainderMs = dur % (1000 * 60 * 60);
        int min = remainderMs / (1000 * 60);

        remainderMs %= (1000 * 60);
        int sec = remainderMs / 1000;
        if (hour > 0) {
            sb.append(String.format("%02d", hour));
            sb.append(":");
        }
        sb.append(String.format("%02d", min));
        sb.append(":");
        sb.append(String.format("%02d", sec));
        return sb;
    }

    /**
     * Downloads the ".isevt" sidecar of a NAS clip and parses its sensitivity table into a
     * start-to-value map plus max, min and average. The result is 0 only when the table was
     * parsed, and onPostExecute applies the data to motion_view.
     */
    private class GetAndParseMotionData extends AsyncTask<Void, Void, Integer> {
        HttpURLConnection con;
        StringBuffer sb;
        private HashMap<Integer, Integer> motionMap = null;
        int max = 0;
        int min = 0;
        int average = 0;

        public GetAndParseMotionData() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String camName = null;
            int ret = -1;
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(mCamObj.NasURL);
            urlBuilder.append("/ipcam-");
            try {
                camName = URLEncoder.encode(mCamObj.internalName, "utf-8");
                camName = camName.replace("+", "%20");
                urlBuilder.append(camName);
                boolean bSidecarPathBuilt = false;
                // The filename must contain a subfolder and an extension. "d1/clip.mp4" becomes
                // <base>/ipcam-<name>/d1/ievt/clip.isevt. Without either part no request is sent
                // and the result stays -1.
                int idx = recordedFile.filename.indexOf("/");
                if (idx != -1) {
                    urlBuilder.append("/" + recordedFile.filename.substring(0, idx) + "/ievt/");
                    String filename = recordedFile.filename.substring(idx+1);
                    idx = filename.lastIndexOf(".");
                    if (idx != -1) {
                        filename = filename.substring(0, idx) + ".isevt";
                        urlBuilder.append(filename);
                        bSidecarPathBuilt = true;
                    }
                }
                if (bSidecarPathBuilt) {
                    URL url = new URL(urlBuilder.toString());
                    con = (HttpURLConnection) url.openConnection();
                    // Connect and read are each limited to 7 seconds so a NAS that does not answer
                    // ends the task.
                    con.setConnectTimeout(7000);
                    con.setReadTimeout(7000);
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setRequestMethod("GET");
                    int resp = con.getResponseCode();
                    if (resp == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        sb = new StringBuffer();
                        char[] buf = new char[1500];
                        int read = 0;
                        // Reads at most 1499 chars per call into the 1500-char buffer until the
                        // stream ends.
                        while ((read = br.read(buf, 0, 1499)) > 0) {
                            sb.append(buf, 0, read);
                        }
                        br.close();
                    }
                }
            } catch (Exception e) {
            }
            try {
                if (con != null) con.disconnect();
            } catch (Exception e) {
            }
            if (sb != null) {
                String val = sb.toString();
                // The body must begin with "filename=". Lines are split after removing "\r", and
                // the text between the brackets of a "sensitivity=" line becomes the table; a
                // later such line replaces an earlier one.
                if (val.startsWith("filename=")) {
                    String[] lines = val.replace("\r", "").split("\n");
                    String percenttbl = null;
                    if (lines != null && lines.length > 0) {
                        for (String line : lines) {
                            if (line.startsWith("sensitivity=")) {
                                int start = line.indexOf("[");
                                int end = line.indexOf("]");
                                if (start != -1 && end != -1 && end > start) {
                                    start++;
                                    percenttbl = line.substring(start, end);
                                }
                            }
                        }
                    }
                    if (percenttbl != null) {
                        motionMap = new HashMap<>();
                        try {
                            // The table is whitespace-separated "start:value" pairs. Tokens
                            // without a colon are skipped, but a non-numeric part throws, which
                            // clears the map and leaves the result at -1.
                            String[] datas = percenttbl.split("\\s+");
                            if (datas != null && datas.length > 0) {
                                max = -1;
                                min = -1;
                                int cnt = 0, idx = -1;
                                long tot = 0;
                                int start = -1, value = -1;
                                for (String data : datas) {
                                    idx = data.indexOf(":");
                                    if (idx != -1) { //reject invalid data
                                        start = Integer.parseInt(data.substring(0, idx));
                                        value = Integer.parseInt(data.substring(idx + 1));
                                        // The first valid pair sets both max and min; later values
                                        // widen them. For values 3, 9, 1: max 9, min 1, tot 13,
                                        // cnt 3, so average = 4.
                                        if (max == -1 && min == -1) {
                                            max = value;
                                            min = value;
                                        } else {
                                            if (value > max) {
                                                max = value;
                                            } else if(value < min) {
                                                min = value;
                                            }
                                        }
                                        motionMap.put(start, value);
                                        cnt++;
                                        tot += value;
                                    }
                                }
                                // The average stays 0 when the values sum to zero.
                                if (tot > 0 && cnt > 0) {
                                    average = (int) (tot / cnt);
                                }
                                // Success is set even if no token had a colon; onPostExecute then
                                // rejects the empty map.
                                ret = 0; //성공
                            }
                        } catch (Exception e) {
                            motionMap = null;
                        }
                    }
                }
            }
            return Integer.valueOf(ret);
        }

        @Override
        protected void onPostExecute(Integer result) {
            int ret = result.intValue();
            if (ret == 0) {
                if (motionMap != null && motionMap.size() > 0) {
                    if (max > 0) { //모션 데이터가 유효한 경우에만 처리
                        motion_view.setMotionData(motionMap, max, min, average);
                        mbEnableMotionProgress = true;
                        motion_view.setCompactMode(false);
                        motion_view.enableMotionDraw(true);
                        int mode = getResources().getConfiguration().orientation;
                        boolean is_Potrait = (mode == Configuration.ORIENTATION_PORTRAIT) ? true : false;
                        if (is_Potrait) {
                            motion_show_layout.setVisibility(View.GONE);
                        } else {
                            motion_show_layout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Share-URL flow: an expiry is picked, GetSecureURL runs, and onSecureURLFinished receives the
     * result. URL_NEED_CAPTCHA there leads to a captcha login and then GetSecureURL again.
     */
    @Override
    public void onURLShareExpireDuration(String exp_time, NASRecordedFile mRecFile) {
        //create url with expiry time
        mCamObj.m_expiry_time = exp_time;
        // The chosen expiry is stored on the camera object, which GetSecureURL receives.
        new GetSecureURL(mCamObj, mRecFile, this).execute();
    }

    @Override
    public void onCaptchaLoginFinished(int ret, NASRecordedFile rpFile) {
        if (ret == -1) {
            noti_popup(getString(R.string.notification), "NAS와의 통신에 실패하였습니다", NotiPopup.TYPE_CONFIRM, null);
        } else {
            //create URL
            new GetSecureURL(mCamObj, rpFile, this).execute();
        }
    }

    @Override
    public void onSecureURLFinished(int flag, String url, NASRecordedFile mFile) {
        if (flag == GetSecureURL.URL_SUCCESS) {
            if (url == null) {
                return;
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String sharedURL = mCamObj.NasURL + "/" + url;
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedURL);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.send_secure_url)));
        } else if(flag == GetSecureURL.URL_NEED_CAPTCHA) {
            new CaptchaDialog(this, mCamObj, mFile, this).show();
        } else {
            noti_popup(getString(R.string.notification), "NAS와의 통신에 실패하였습니다", NotiPopup.TYPE_CONFIRM, null);
        }
    }

    /**
     * Replaces the stored popup reference. A confirm listener is attached only for TYPE_YESNO and only
     * when one is given.
     */
    protected void noti_popup(String title, String message, int mode, View.OnClickListener listener) {
        mNotiPopup = new NotiPopup(this, title, message, mode);
        if (mode == NotiPopup.TYPE_YESNO && listener != null) {
            mNotiPopup.setConfirmClickListener(listener);
        }
        mNotiPopup.show();
    }
}
