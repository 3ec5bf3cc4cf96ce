/*
 * Plays a camera stream from intent extras through LibVLC onto a zoomable TextureView, and drives
 * recording, snapshots, mute, play/pause, rotation and a read-only camera info panel from one
 * click handler shared by the portrait and landscape button bars. Playback begins when the
 * texture's surface becomes available: onSurfaceTextureAvailable creates the LibVLC instance and
 * MediaPlayer and attaches the view. MyPlayerListener events then update the play/pause icons,
 * close the loading dialog, or finish the activity on error, on stop, or after 30 seconds without
 * playback. Video layout callbacks and configuration changes all end in setSize, which sizes the
 * texture to the portrait frame measured at first focus or to the swapped screen size in
 * landscape. Recorder callbacks are moved to the main thread through one shared Handler, and
 * record-file lookups report back through retrieval callbacks that open RecordedFileActivity or a
 * NotiPopup.
 */
package kr.co.torrorex.ipcamViewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import kr.co.torrorex.ipcamViewer.utils.CaptchaDialog;
import kr.co.torrorex.ipcamViewer.utils.GetRecordFileThread;
import kr.co.torrorex.ipcamViewer.utils.NotiPopup;
import kr.co.torrorex.ipcamViewer.utils.NotifyTapped;
import kr.co.torrorex.ipcamViewer.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.ipcamViewer.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.ipcamViewer.utils.OnRecordInterface;
import kr.co.torrorex.ipcamViewer.utils.Utils;
import kr.co.torrorex.ipcamViewer.utils.ZoomableTextureView;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, TextureView.SurfaceTextureListener, View.OnClickListener,
        OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped {
    /**
     * player
     */
    private LibVLC libvlc = null;
    /**
     * Created together with libvlc in createPlayer and set back to null by releasePlayer; the
     * click handlers check both it and its media before acting on it.
     */
    private MediaPlayer mMediaPlayer = null;
    private ZoomableTextureView mTexture;

    // size of the video
    private int mVideoHeight;
    /**
     * Video size written by onNewVideoLayout, onSurfaceTextureSizeChanged and setSize, and reset
     * to 0 by releasePlayer; setSize uses it only as a gate, and SnapshotThread scales snapshots
     * to it.
     */
    private int mVideoWidth;
    /**
     * Stored on each layout event; within this class only width and height feed the sizing logic.
     */
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private int mVideoSarNum;
    private int mVideoSarDen;

    /**
     * Streaming URL from the "streaming_url" extra; it is the media played by createPlayer and the
     * source handed to RecordVideo.
     */
    public String mFilePath;
    public String  mCamName;
    /**
     * Deserialized from the "camObj" extra in onCreate; its location, stream-type flag, serial and
     * credentials are read throughout, so it must be set before initAndFill_CamInfo and
     * createPlayer run.
     */
    public ipCAM_Obj mCamObj;

    /**
     * screen size
     */
    private int mScreenWidth;
    /**
     * Display pixels captured once in onCreate; setSize uses them swapped in landscape, height as
     * width.
     */
    private int mScreenHeight;

    /**
     * Shared between SnapshotThread's background step and the preview runnable that recycles it
     * after display.
     */
    private Bitmap scaledBitmap;
    /**
     * Keeps snapshots one at a time: set in onPreExecute and cleared only when the preview is
     * removed or the task fails.
     */
    private boolean mbSnapshotOnProgress = false;

    /**
     * Seconds elapsed in the current recording, shown as mm:ss in rec_display and reset to 0 when
     * recording starts.
     */
    private int mRecordCounter = 0;
    /**
     * -1 marks "not yet measured"; onWindowFocusChanged replaces both values with the surface
     * frame size once.
     */
    private int portrait_width = -1;
    private int portrait_height = -1;

    /**
     * The recorder for the latest start request; a new instance is created each time recording
     * starts.
     */
    private RecordVideo recordVideo = null;
    /**
     * Keeps countRecord_Runnable rescheduling itself; cleared by recordResultRunnable.
     */
    private boolean bOnRecord = false;

    /**
     * Created during construction on the main thread, so everything posted to it runs there; it
     * carries the recorder results, the seconds ticker, the hang timer and the snapshot preview
     * timeout.
     */
    private final Handler handler = new Handler();

    RelativeLayout root;
    LinearLayout pannel;
    FrameLayout surfaceFrame;

    private ImageButton record_btn;
    private ImageButton snapshot_btn;
    private ImageButton zoom_btn;
    private ImageButton show_local_btn;
    private ImageButton show_nas_btn;
    private ImageButton vertical_sound_mute_btn, vertical_play_pause_btn, vertical_setting_btn;

    private LinearLayout rec_display_layout;
    private TextView rec_display;

    LinearLayout title_layout;
    LinearLayout caminfo_layout;
    TextView title_cam_name_label;
    TextView title_ic_back_label;


    LinearLayout horizon_pannel;

    /**
     * The single loading dialog reference; player events check whether it is showing to tell that
     * playback has not started yet.
     */
    private ProgressDialog progress;

    ImageView snapshot_img;

    LinearLayout textureview_layout;

    LinearLayout south_vertical_layout;

    LinearLayout dim_layout;

    private ImageButton hor_record_btn, hor_snapshot_btn, hor_zoom_btn, hor_show_local_btn, hor_show_nas_btn, hor_sound_mute_btn, hor_play_pause_btn;

    /**
     * Bottom margins for the recording indicator: 10dp normally, 60dp while the landscape control
     * bar is visible so the indicator sits above it.
     */
    int rec_layout_default_bottom_margin;
    int rec_layout_expanded_bottom_margin;

    TextView title;
    TextView title_nas_addr;

    EditText edit_cam_name;
    EditText edit_cam_addr;
    EditText edit_cam_port;
    EditText edit_cam_source;
    EditText edit_cam_id;
    EditText edit_cam_pw;

    ImageButton close_btn;
    Button close_under_btn;

    ImageView img_source_path;
    ImageView img_use_acount;
    ImageView img_show_password;

    LinearLayout source_use_layout;
    LinearLayout account_use_layout;
    LinearLayout password_show_layout;

    boolean bShowPassword = false;
    /**
     * True between onResume and onPause; the Stopped event finishes the activity only while this
     * is set, because onPause itself stops the player.
     */
    boolean mbIsAcitvityOnForeground = false;
    /**
     * -1 until the first mute toggle, which saves the player's volume here so unmuting can restore
     * it.
     */
    int nVolume = -1;

    boolean bMute = false;
    /**
     * Set by the first Playing event; the hang timer and the Opening handler read it to tell
     * whether anything has played yet.
     */
    boolean mbOncePlayed = false;
    /**
     * Posted 30 seconds after an Opening event that came before any playback; if no Playing event
     * has arrived by then, it shows an error toast and finishes the activity.
     */
    private final Runnable check_hang_runnable = new Runnable() {
        @Override
        public void run() {
            if (!mbOncePlayed) {
                Toast.makeText(PlayerActivity.this, "영상을 재생할 수 없습니다 - (HangTimer)", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    private boolean mbRecordSuccess = false;
    /**
     * Runs on the main thread once the recorder reports a successful start: switches both record
     * icons on, resets the counter and indicator, and starts the one-second ticker.
     */
    final Runnable recordStartedRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            record_btn.setImageResource(R.drawable.rec_on);
            hor_record_btn.setImageResource(R.drawable.rec_on);
            bOnRecord = true;
            mRecordCounter = 0;
            rec_display.setText("00:00");
            rec_display_layout.setVisibility(View.VISIBLE);
            handler.postDelayed(countRecord_Runnable, 1000);
            Toast.makeText(PlayerActivity.this, "녹화가 시작 되었습니다\n(최대 1분간 녹화가 진행됩니다)", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Posted both when a start fails and when a recording ends, so it clears the progress dialog,
     * the icons and the ticker in either case.
     */
    final Runnable recordResultRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            record_btn.setImageResource(R.drawable.rec_default);
            hor_record_btn.setImageResource(R.drawable.rec_default);

            String strMessage;

            if (mbRecordSuccess) {
                try {
                    // mRecordDuration is read as milliseconds; for "75000" the division gives 0
                    // hours, 1 minute and 15 seconds, shown as 00:01:15. A null or non-numeric
                    // string lands in the catch and shows 00:00:00.
                    int nDuration = Integer.parseInt(mRecordDuration);
                    int nHour, nMin, nSec;

                    nHour   = nDuration / (1000 * 60 * 60);
                    nMin    = (nDuration % (1000 * 60 * 60)) / (1000 * 60);
                    nSec    = ((nDuration % (1000 * 60 * 60)) % (1000 * 60)) / 1000;

                    strMessage = String.format("녹화가 완료 되었습니다 (%02d:%02d:%02d)", nHour, nMin, nSec);
                } catch (Exception e) {
                    strMessage = "녹화가 완료 되었습니다 (00:00:00)";
                }
            } else {
                strMessage = "녹화에 실패 하였습니다";
            }

            // Clearing the flag and removing queued ticks stops the seconds counter; hiding the
            // indicator ends the on-screen timer.
            bOnRecord = false;
            handler.removeCallbacks(countRecord_Runnable);
            rec_display_layout.setVisibility(View.INVISIBLE);
            Toast.makeText(PlayerActivity.this, strMessage, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Each tick adds one second and formats mm:ss, so 75 becomes "01:15"; it reposts itself only
     * while bOnRecord is set.
     */
    private final Runnable countRecord_Runnable = new Runnable() {
        @Override
        public void run() {
            mRecordCounter++;
            String strDisplay = String.format("%02d:%02d", mRecordCounter / 60, mRecordCounter % 60);
            rec_display.setText(strDisplay);
            if (bOnRecord)
                handler.postDelayed(countRecord_Runnable, 1000);
        }
    };

    /**
     * Duration string from onRecordResult, parsed by recordResultRunnable.
     */
    String mRecordDuration;

    protected NotiPopup mNotiPopup;

    /**
     * Built in onCreate before the texture listener is installed, because createPlayer hands it to
     * the new MediaPlayer.
     */
    private MediaPlayer.EventListener mPlayerListener;

    /**
     * Dismisses any dialog already showing before building a new one, so the field refers to at
     * most one visible dialog; a null message falls back to the loading string resource. The
     * dialog cannot be cancelled by the user, so only hideProgress closes it.
     */
    public void showProgress(String message) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        if (message == null)
            message = getString(R.string.loading_massage);

        progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progress.setTitle("");
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.show();
    }

    public void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Back first closes the camera info overlay when its dim layer is visible and consumes the
     * key; otherwise the default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dim_layout.getVisibility() == View.VISIBLE) {
                showCamInfo(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rearranges the screen in place on rotation: portrait shows the portrait panels without
     * fullscreen; landscape goes fullscreen, hides them, and shows the landscape bar only if the
     * title bar is currently visible, with the indicator margin matched to that state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FrameLayout.LayoutParams rec_layout_params = (FrameLayout.LayoutParams) rec_display_layout.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            pannel.setVisibility(View.VISIBLE);
            south_vertical_layout.setVisibility(View.VISIBLE);
            horizon_pannel.setVisibility(View.INVISIBLE);
            rec_layout_params.bottomMargin = rec_layout_default_bottom_margin;

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            pannel.setVisibility(View.GONE);
            south_vertical_layout.setVisibility(View.GONE);
            if (title_layout.getVisibility() == View.VISIBLE) {
                horizon_pannel.setVisibility(View.VISIBLE);
                rec_layout_params.bottomMargin = rec_layout_expanded_bottom_margin;
            } else {
                rec_layout_params.bottomMargin = rec_layout_default_bottom_margin;
            }
        }
        rec_display_layout.setLayoutParams(rec_layout_params);

        if (mTexture != null) {
           // Passing -1 keeps the stored video size and only recomputes the target area for the
           // new orientation.
           setSize(-1, -1);
        }
    }

    /**
     * Reads the extras, binds the views, registers this activity as click listener for both button
     * bars and the overlay, measures the screen and fills the camera panel. Playback itself starts
     * later, when the texture reports its surface available, and the loading dialog stays up until
     * the Playing event.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player_layout);

        final Intent intent = getIntent();
        mFilePath = intent.getStringExtra("streaming_url");
        mCamName = intent.getStringExtra("cam_name");
        mCamObj = (ipCAM_Obj) intent.getSerializableExtra("camObj");

        root = (RelativeLayout) findViewById(R.id.root);
        pannel = (LinearLayout) findViewById(R.id.pannel);

        title_layout = (LinearLayout) findViewById(R.id.title_layout);
        textureview_layout = (LinearLayout) findViewById(R.id.textureview_layout);
        surfaceFrame = (FrameLayout) findViewById(R.id.surfaceFrame);

        south_vertical_layout = (LinearLayout) findViewById(R.id.south_vertical_layout);

        dim_layout = (LinearLayout) findViewById(R.id.dim_layout);
        caminfo_layout = (LinearLayout) findViewById(R.id.caminfo_layout);

        title_cam_name_label = (TextView) findViewById(R.id.title_cam_name_label);
        title_cam_name_label.setText(mCamName);
        title_ic_back_label = (TextView) findViewById(R.id.title_ic_back_label);
        title_ic_back_label.setOnClickListener(this);

        rec_display_layout = (LinearLayout) findViewById(R.id.rec_display_layout);
        rec_display = (TextView) findViewById(R.id.rec_display);
        rec_display.setText("00:00");

        record_btn = (ImageButton) findViewById(R.id.record_btn);
        snapshot_btn = (ImageButton) findViewById(R.id.snapshot_btn);
        zoom_btn = (ImageButton) findViewById(R.id.zoom_btn);
        show_local_btn = (ImageButton) findViewById(R.id.show_local_btn);
        show_nas_btn = (ImageButton) findViewById(R.id.show_nas_btn);
        vertical_sound_mute_btn = (ImageButton) findViewById(R.id.vertical_sound_mute_btn);
        vertical_play_pause_btn = (ImageButton) findViewById(R.id.vertical_play_pause_btn);
        vertical_setting_btn= (ImageButton) findViewById(R.id.vertical_setting_btn);

        horizon_pannel = (LinearLayout) findViewById(R.id.horizon_pannel);
        hor_record_btn = (ImageButton) findViewById(R.id.hor_record_btn);
        hor_snapshot_btn = (ImageButton) findViewById(R.id.hor_snapshot_btn);
        hor_zoom_btn = (ImageButton) findViewById(R.id.hor_zoom_btn);
        hor_show_local_btn = (ImageButton) findViewById(R.id.hor_show_local_btn);
        hor_show_nas_btn = (ImageButton) findViewById(R.id.hor_show_nas_btn);
        hor_sound_mute_btn = (ImageButton) findViewById(R.id.hor_sound_mute_btn);
        hor_play_pause_btn = (ImageButton) findViewById(R.id.hor_play_pause_btn);

        record_btn.setOnClickListener(this);
        snapshot_btn.setOnClickListener(this);
        zoom_btn.setOnClickListener(this);
        show_local_btn.setOnClickListener(this);
        show_nas_btn.setOnClickListener(this);
        vertical_sound_mute_btn.setOnClickListener(this);
        vertical_play_pause_btn.setOnClickListener(this);
        vertical_setting_btn.setOnClickListener(this);

        hor_record_btn.setOnClickListener(this);
        hor_snapshot_btn.setOnClickListener(this);
        hor_zoom_btn.setOnClickListener(this);
        hor_show_local_btn.setOnClickListener(this);
        hor_show_nas_btn.setOnClickListener(this);
        hor_sound_mute_btn.setOnClickListener(this);
        hor_play_pause_btn.setOnClickListener(this);

        dim_layout.setOnClickListener(this);

        // Screen size as seen at creation time; landscape sizing in setSize depends on these
        // values.
        final DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        rec_layout_default_bottom_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());;
        rec_layout_expanded_bottom_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

        // Must run after caminfo_layout is found, since it looks up all its views inside that
        // layout, and after mCamObj is read.
        initAndFill_CamInfo();

        snapshot_img = (ImageView) findViewById(R.id.snapshot_img);

        /******* settup videoview ********/
        mPlayerListener = new MyPlayerListener(this);

        mTexture = (ZoomableTextureView) findViewById(R.id.surface);
        mTexture.setTapNotify(this);
        mTexture.setKeepScreenOn(true);
        // Installing the listener is what leads to createPlayer once the texture's surface exists.
        mTexture.setSurfaceTextureListener(this);

        showProgress("영상을 준비 중 입니다");
    }

    /**
     * Captures the surface frame size at the first focus change only, guarded by the -1 sentinel;
     * setSize reuses that first measurement for all later portrait sizing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (portrait_width == -1) {
            portrait_width = surfaceFrame.getWidth();
            portrait_height = surfaceFrame.getHeight();
        }
    }

    /**
     * A tap on the video toggles the title bar; in landscape the control bar follows it and the
     * indicator margin moves with it, e.g. hiding the title also hides the bar and drops the
     * margin to 10dp.
     */
    @Override
    public void onTappedNotify() {
        boolean bTitleVisible = (title_layout.getVisibility() == View.VISIBLE);

        title_layout.setVisibility(bTitleVisible ? View.INVISIBLE : View.VISIBLE);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            horizon_pannel.setVisibility(bTitleVisible ? View.INVISIBLE : View.VISIBLE);
            FrameLayout.LayoutParams rec_layout_params = (FrameLayout.LayoutParams) rec_display_layout.getLayoutParams();
            rec_layout_params.bottomMargin = bTitleVisible ? rec_layout_default_bottom_margin : rec_layout_expanded_bottom_margin;
            rec_display_layout.setLayoutParams(rec_layout_params);
        }
    }

    /**
     * Portrait and landscape buttons for the same action share one case, so both bars behave
     * identically.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_btn:
            case R.id.hor_record_btn:
                record_live_stream();
                break;

            case R.id.vertical_play_pause_btn:
            case R.id.hor_play_pause_btn:
                // Acts only when a player exists and has media; the Playing and Paused events
                // update the icons afterwards.
                if (mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
                    if (mMediaPlayer.isPlaying())
                        mMediaPlayer.pause();
                    else
                        mMediaPlayer.play();
                }
                break;

            case R.id.snapshot_btn:
            case R.id.hor_snapshot_btn:
                // Taps while a snapshot is being taken or previewed are ignored.
                if (!mbSnapshotOnProgress)
                    new SnapshotThread().execute();
                break;

            case R.id.show_local_btn:
            case R.id.hor_show_local_btn:
                showProgress("로컬 보관함의 파일을 가져오고 있습니다");
                // The false flag requests local files; the result arrives in
                // OnLocalRecordFileRetrieved_finished, which closes this progress dialog.
                new GetRecordFileThread(mCamObj, this, this, 0, false).execute();
                break;

            case R.id.show_nas_btn:
            case R.id.hor_show_nas_btn:
                // 2: camera imported from a NAS
                if (mCamObj.location == 2) {
                    showProgress("NAS 녹화파일 목록을 가져오고 있습니다");
                    // The true flag requests the NAS list; the result arrives in
                    // OnNASRecordFileRetrieved_finished.
                    new GetRecordFileThread(mCamObj, this, this, 0, true).execute();
                } else {
                    Toast.makeText(this, "ipTIME NAS에서 가져온 CAM만 지원됩니다", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.vertical_sound_mute_btn:
            case R.id.hor_sound_mute_btn:
                if (mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
                    // Only the first toggle saves the volume, so later unmutes restore that first
                    // saved value.
                    if (nVolume == -1)
                        nVolume = mMediaPlayer.getVolume();

                    bMute = !bMute;

                    vertical_sound_mute_btn.setImageResource(bMute ? R.drawable.live_vertical_mute : R.drawable.live_vertical_sound_on);
                    hor_sound_mute_btn.setImageResource(bMute ? R.drawable.sound_mute : R.drawable.sound_on);
                    mMediaPlayer.setVolume(bMute ? 0 : nVolume);
                }
                break;

            case R.id.vertical_setting_btn:
                showCamInfo(true);
                break;

            case R.id.zoom_btn:
            case R.id.hor_zoom_btn:
                // Flips orientation; sensor landscape lets either landscape side be used, and
                // onConfigurationChanged then rearranges the panels.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case R.id.close_btn:
            case R.id.close_under_btn:
                showCamInfo(false);
                break;

            case R.id.password_show_layout:
                bShowPassword = !bShowPassword;
                img_show_password.setImageResource(bShowPassword ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
                // The visible-password variation shows the text, and the password variation masks
                // it again; both are combined with the text class.
                if (bShowPassword)
                    edit_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    edit_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;

            case R.id.title_ic_back_label:
                finish();
                break;

        }
    }

    /**
     * LibVLC reports the decoded video layout here; a zero width or height (product 0) is ignored,
     * otherwise the values are stored and the texture resized.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width * height == 0)
            return;

        // store video size
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;

        setSize(width, height);
    }

    /**
     * The first time, this creates the player; if a player with media already exists, it detaches
     * its old views before attaching the texture again so the output is not bound twice, then
     * resumes playback.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if ( mMediaPlayer == null ) {
            createPlayer(mFilePath);
        }
        else if ( mMediaPlayer.getMedia() != null ){
            IVLCVout ivlcVout = mMediaPlayer.getVLCVout();
            ivlcVout.detachViews();
            ivlcVout.setVideoView(mTexture);
            ivlcVout.addCallback(this);
            ivlcVout.attachViews(this);
            mMediaPlayer.play();
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        return true;
    }

    /**
     * Overwrites the stored video size with the texture's new dimensions and resizes.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        setSize(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {

    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    /**
     * A width of -1 means "keep the stored video size". The target area comes from the
     * orientation, not from the video: in portrait the frame measured at first focus, in landscape
     * the creation-time screen size swapped, e.g. 1080x1920 captured at creation gives 1920x1080.
     */
    private void setSize(int width, int height) {
        if (width != -1) {
            mVideoWidth = width;
            mVideoHeight = height;
        }

        // sanity check
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if (null == mTexture)
            return;

        int screen_width, screen_height;

        screen_width = getWindow().getDecorView().getWidth();
        screen_height = getWindow().getDecorView().getHeight();

        int nDefaultWidth = -1;
        int nDefaultHeight = -1;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            /**
             * calc screen when using xml
             */
            nDefaultWidth = portrait_width;
            nDefaultHeight = portrait_height;
        } else {
            nDefaultWidth = mScreenHeight;
            nDefaultHeight = mScreenWidth;
        }

        // The VLC window size is set to the same area as the texture layout so its output fills
        // exactly that view.
        mMediaPlayer.getVLCVout().setWindowSize(nDefaultWidth, nDefaultHeight);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTexture.getLayoutParams();
        lp.width = nDefaultWidth;
        lp.height = nDefaultHeight;
        mTexture.setLayoutParams(lp);
        mTexture.invalidate();
    }


    /**
     * Starts by releasing any previous player, so both libvlc and mMediaPlayer are null and fresh
     * instances are built. The media is created from mFilePath once attached to the texture, and
     * any exception along the way shows an error toast and finishes the activity.
     */
    private void createPlayer(String streamingURL) {
        releasePlayer();

        final ArrayList<String> args = new ArrayList<String>();
        try {
            if (libvlc == null) {
                if (mCamObj.nUseStreamHttp == 0)
                    args.add("--rtsp-tcp");
                args.add("--vout=android_display");
                libvlc = new LibVLC(this, args);
            }

            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer(libvlc);
                mMediaPlayer.setEventListener(mPlayerListener);
            }
            final IVLCVout ivlcVout = mMediaPlayer.getVLCVout();
            ivlcVout.setVideoView(mTexture);
            ivlcVout.addCallback(this);
            ivlcVout.attachViews(this);

            if (mMediaPlayer.getMedia() == null) {
                Media media = new Media(libvlc, Uri.parse(mFilePath));
                mMediaPlayer.setMedia(media);
            }

            mMediaPlayer.play();
        } catch (Exception e) {
            Toast.makeText(this, "영상을 재생할 수 없습니다 - (player error)", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Stops the player, removes this callback and detaches views before releasing the player and
     * then libvlc. Both references end up null and the video size zeroed, so setSize does nothing
     * until a new layout arrives; a second call only resets the fields.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            final IVLCVout ivlcvout = mMediaPlayer.getVLCVout();
            ivlcvout.removeCallback(this);
            ivlcvout.detachViews();

            if ( !mMediaPlayer.isReleased() )
                mMediaPlayer.release();
        }
        mMediaPlayer = null;

        if ( libvlc != null && !libvlc.isReleased() )
            libvlc.release();
        libvlc = null;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    /**
     * With no listener installed it installs one, which leads to player creation on surface
     * availability; otherwise it restarts the existing media that onPause stopped.
     */
    private void doPlayContinue() {
        if ( mTexture.getSurfaceTextureListener() == null )
            mTexture.setSurfaceTextureListener(this);
        else {
            if ( mMediaPlayer != null && mMediaPlayer.getMedia() != null )
                mMediaPlayer.play();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mbIsAcitvityOnForeground = true;
        doPlayContinue();
    }

    /**
     * Every pause stops playback; only when finishing does it also release the player, cancel the
     * hang timer and stop an active recording.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mbIsAcitvityOnForeground = false;
        if (mMediaPlayer != null)
            mMediaPlayer.stop();
        if (isFinishing()) {
            hideProgress();
            releasePlayer();
            handler.removeCallbacks(check_hang_runnable);

            if (recordVideo != null && recordVideo.isRecording())
                recordVideo.stopRecord();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the release in case onPause did not; with the references already null this only
        // resets fields.
        releasePlayer();
    }

    /**
     * Toggles recording: stopping resets the icons immediately, and the final message comes later
     * through onRecordResult. Starting shows a progress dialog that recordStartedRunnable or
     * recordResultRunnable closes.
     */
    private void record_live_stream() {
        if (recordVideo != null && recordVideo.isRecording()) {
            recordVideo.stopRecord();
            record_btn.setImageResource(R.drawable.rec_default);
            hor_record_btn.setImageResource(R.drawable.rec_default);
        } else {
            showProgress("녹화를 준비 중 입니다");
            recordVideo = new RecordVideo(this, mFilePath, null, mCamObj.serial, this);
            recordVideo.start();
        }
    }

    /**
     * Result 0 with files stores the list and opens RecordedFileActivity with request code 1 and
     * isNASFiles false; result 0 with an empty list shows a popup; any other result only closes
     * the progress dialog.
     */
    @Override
    public void OnLocalRecordFileRetrieved_finished(int nResult, ArrayList<NASRecordedFile> arFileList, ipCAM_Obj camObj) {
        hideProgress();
        if (nResult == 0) {
            if (arFileList.size() <= 0) {
                noti_popup(getString(R.string.notification), getString(R.string.no_local_files), NotiPopup.TYPE_CONFIRM, null);
            } else {
                // The file list goes through the static map rather than the intent, keyed by
                // camera name, so a camera with the same name replaces the earlier entry.
                MainActivity.mMap_recordFile.put(camObj.mCamName, arFileList);
                Intent intent = new Intent(this, RecordedFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("camObj", camObj);
                intent.putExtras(bundle);
                intent.putExtra("isNASFiles", false);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * 0 opens RecordedFileActivity with request code 0 and isNASFiles true, -2 reports no
     * recordings, -5 asks for a captcha login, and every other code shows a communication failure.
     */
    @Override
    public void OnNASRecordFileRetrieved_finished(int nResult, ArrayList<NASRecordedFile> arFileList, ipCAM_Obj camObj) {
        String strMessage;
        hideProgress();
        switch (nResult) {
            case 0:
                MainActivity.mMap_recordFile.put(camObj.mCamName, arFileList);
                Intent intent = new Intent(this, RecordedFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("camObj", camObj);
                intent.putExtras(bundle);
                intent.putExtra("isNASFiles", true);
                startActivityForResult(intent, 0);
                break;

            // no recorded files on the NAS
            case -2:
                strMessage = "NAS에 녹화된 파일이 없습니다";
                noti_popup(getString(R.string.notification), strMessage, NotiPopup.TYPE_CONFIRM, null);
                break;

            // login required
            case -5:
                // The dialog reports back through onCaptchaLoginFinished, which retries the
                // listing.
                CaptchaDialog dialog = new CaptchaDialog(this, camObj, null, this);
                dialog.show();
                break;

            default:
                strMessage = "NAS와의 통신에 실패하였습니다";
                noti_popup(getString(R.string.notification), strMessage, NotiPopup.TYPE_CONFIRM, null);
                break;
        }
    }

    /**
     * On a successful login the NAS listing is requested again with the same arguments as the
     * button; a further -5 result would open the captcha dialog again.
     */
    @Override
    public void onCaptchaLoginFinished(int result, NASRecordedFile nasRecordedFile) {
        String strMessage;
        if (result == 0) {
            showProgress("NAS 녹화파일 목록을 가져오고 있습니다");
            new GetRecordFileThread(mCamObj, PlayerActivity.this, PlayerActivity.this, 0, true).execute();
        } else {
            strMessage = "NAS와의 통신에 실패하였습니다";
            noti_popup(getString(R.string.notification), strMessage, NotiPopup.TYPE_CONFIRM, null);
        }
    }

    /**
     * Replaces mNotiPopup with a new popup for every call and shows it at once.
     */
    protected void noti_popup(String title, String message, int nKind, View.OnClickListener confirmListener)
    {
        mNotiPopup = new NotiPopup(PlayerActivity.this, title, message,nKind);
        // The confirm listener is attached only for TYPE_YESNO popups. For other kinds it is ignored.
        if (nKind == NotiPopup.TYPE_YESNO) {
            if (confirmListener != null)
                mNotiPopup.setConfirmClickListener(confirmListener);
        }
        mNotiPopup.show();

    }

    /**
     * Shows or hides the dim layer and the panel together; onKeyDown checks the dim layer to
     * decide whether back closes the panel.
     */
    private void showCamInfo(boolean bShow) {
        dim_layout.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        caminfo_layout.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds a read-only view of the camera's settings: every text field and the option rows are
     * disabled, and only the password-visibility row and the two close buttons respond to clicks.
     */
    private void initAndFill_CamInfo() {
        bShowPassword = false;

        title = (TextView) caminfo_layout.findViewById(R.id.title);
        title_nas_addr = (TextView) caminfo_layout.findViewById(R.id.title_nas_addr);

        edit_cam_name = (EditText) caminfo_layout.findViewById(R.id.edit_cam_name);
        edit_cam_addr = (EditText) caminfo_layout.findViewById(R.id.edit_cam_addr);
        edit_cam_port = (EditText) caminfo_layout.findViewById(R.id.edit_cam_port);
        edit_cam_source = (EditText) caminfo_layout.findViewById(R.id.edit_cam_source);
        edit_cam_id = (EditText) caminfo_layout.findViewById(R.id.edit_cam_id);
        edit_cam_pw = (EditText) caminfo_layout.findViewById(R.id.edit_cam_pw);

        edit_cam_name.setEnabled(false);
        edit_cam_addr.setEnabled(false);
        edit_cam_port.setEnabled(false);
        edit_cam_source.setEnabled(false);
        edit_cam_id.setEnabled(false);
        edit_cam_pw.setEnabled(false);

        close_btn = (ImageButton) caminfo_layout.findViewById(R.id.close_btn);
        close_under_btn = (Button) caminfo_layout.findViewById(R.id.close_under_btn);

        source_use_layout = (LinearLayout) caminfo_layout.findViewById(R.id.source_use_layout);
        img_source_path = (ImageView) caminfo_layout.findViewById(R.id.img_source_path);

        account_use_layout = (LinearLayout) caminfo_layout.findViewById(R.id.account_use_layout);
        img_use_acount = (ImageView) caminfo_layout.findViewById(R.id.img_use_acount);

        password_show_layout = (LinearLayout) caminfo_layout.findViewById(R.id.password_show_layout);
        img_show_password = (ImageView) caminfo_layout.findViewById(R.id.img_show_password);

        source_use_layout.setEnabled(false);
        account_use_layout.setEnabled(false);
        password_show_layout.setOnClickListener(this);

        close_btn.setOnClickListener(this);
        close_under_btn.setOnClickListener(this);

        if ( mCamObj.location == 2 ) {
            String strTitle = "NAS주소: ";
            // With nas_inputtype 0 the stored name gets a fixed domain suffix appended; any other
            // input type is shown as entered.
            strTitle += (mCamObj.nas_inputtype == 0) ? mCamObj.nas_addr + ".ipdisk.co.kr" : mCamObj.nas_addr;

            title_nas_addr.setVisibility(View.VISIBLE);
            title_nas_addr.setText(strTitle);
        } else {
            title_nas_addr.setVisibility(View.GONE);
        }

        edit_cam_name.setText(mCamObj.mCamName);
        edit_cam_addr.setText(mCamObj.ipCamAddr);

        String strPort = String.format("%d", mCamObj.port);
        edit_cam_port.setText(strPort);

        edit_cam_source.setText(mCamObj.strSource != null ? mCamObj.strSource : "");
        // The disabled checkbox images only reflect whether a source path or authentication is
        // configured.
        img_source_path.setImageResource(mCamObj.strSource != null ? R.drawable.btn_bcheck_check_disabled : R.drawable.btn_bcheck_uncheck_disabled);

        if (mCamObj.bUseAuth) {
            // Credentials are shown only when authentication is enabled; null values display as
            // empty text.
            edit_cam_id.setText(mCamObj.mCam_ID != null ? mCamObj.mCam_ID : "");
            edit_cam_pw.setText(mCamObj.mCam_PW != null ? mCamObj.mCam_PW : "");
            img_use_acount.setImageResource(R.drawable.btn_bcheck_check_disabled);
        } else {
            edit_cam_id.setText("");
            edit_cam_pw.setText("");
            img_use_acount.setImageResource(R.drawable.btn_bcheck_uncheck_disabled);
        }
    }

    @Override
    public void onRecordStart(boolean bStart) {
        // The result is stored before posting so recordStartedRunnable and recordResultRunnable
        // read the value from this callback. A start that failed shows the failure result.
        mbRecordSuccess = bStart;
        handler.post(bStart ? recordStartedRunnable : recordResultRunnable);
    }

    @Override
    public void onRecordResult(boolean bSuccess, String strDuration) {
        // The duration string is parsed as milliseconds by recordResultRunnable, which the post
        // runs on the main thread.
        mbRecordSuccess = bSuccess;
        mRecordDuration = strDuration;
        handler.post(recordResultRunnable);
    }

    /**
     * onPreExecute grabs the current frame from the texture on the UI thread, doInBackground
     * scales it and writes a JPEG, and onPostExecute shows it as a one-second preview.
     */
    class SnapshotThread extends AsyncTask<Void, Void, Integer> {
        Bitmap bitmap;
        String savedPath;

        /**
         * 5 MiB, i.e. 5,242,880, compared against width times height times 3 bytes: 1920x1080
         * gives 6,220,800 and is halved to 960x540, while 1280x720 gives 2,764,800 and keeps full
         * size.
         */
        final int threshold = 5 * 1024 * 1024;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mbSnapshotOnProgress = true;

            bitmap =  mTexture.getBitmap();
            scaledBitmap = null;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int nRet = 0;

            // -1 is the failure code; onPostExecute then clears the in-progress flag without a
            // preview.
            if (mMediaPlayer == null || mMediaPlayer.getMedia() == null || bitmap == null)
                return -1;

            int width = mVideoWidth;
            int height = mVideoHeight;

            if (mVideoWidth * mVideoHeight * 3 > threshold) {
                width /= 2;
                height /= 2;
            }

            // Rejects a zero or negative size, as after releasePlayer resets the stored
            // dimensions.
            if (width <= 0 || height <= 0)
                return -1;

            scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

            if (scaledBitmap == null)
                return -1;

            // Snapshots go into a folder per camera serial under the record path, created when
            // missing.
            savedPath = Utils.getRecordPath(PlayerActivity.this) + "/" + mCamObj.serial;
            File file = new File(savedPath);
            if (!file.exists())
                file.mkdirs();

            Calendar c = Calendar.getInstance();
            // HOUR runs 0 to 11, so adding 12 for PM gives a 24-hour value, e.g. 3 PM becomes 15.
            int hour = c.get(Calendar.HOUR);
            int ampmValue = c.get(Calendar.AM_PM);
            if (ampmValue == Calendar.PM) { //PM
                hour += 12;
            }
            // Name is year, month, day, then hour, minute, second and milliseconds; the month gets
            // 1 added because Calendar months start at 0.
            String fileName = String.format("%04d%02d%02d_%02d%02d%02d_%03d", c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH), hour, c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
            savedPath += ("/" + fileName + ".jpg");

            try {
                FileOutputStream out = new FileOutputStream(savedPath);

                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception e) {
                nRet = -1;
            }

            return nRet;
        }

        /**
         * On success the preview stays for one second before it is hidden and the bitmap recycled;
         * the flag is cleared only then, so the next snapshot waits for the preview to end.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                snapshot_img.setImageBitmap(scaledBitmap);
                snapshot_img.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snapshot_img.setVisibility(View.INVISIBLE);
                        snapshot_img.setImageBitmap(null);
                        if (scaledBitmap != null && !scaledBitmap.isRecycled())
                            scaledBitmap.recycle();

                        mbSnapshotOnProgress = false;
                    }
                }, 1000);
            } else {
                mbSnapshotOnProgress = false;
            }
        }
    }

    /*************
     * Events
     *************/

    private class MyPlayerListener implements MediaPlayer.EventListener {
        /**
         * The listener holds its owner weakly and reads it as player in each event.
         */
        private WeakReference<PlayerActivity> mOwner;

        private MyPlayerListener(PlayerActivity owner) {
            mOwner = new WeakReference<PlayerActivity>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {

            final PlayerActivity player = mOwner.get();
            switch(event.type) {

                // onPause's own stop also produces this event, so the activity finishes only when
                // the stop happens while it is in the foreground.
                case MediaPlayer.Event.Stopped:
                    vertical_play_pause_btn.setImageResource(R.drawable.live_vertical_play);
                    hor_play_pause_btn.setImageResource(R.drawable.live_play);
                    if (mbIsAcitvityOnForeground) {
                        Toast.makeText(player, "영상을 재생할 수 없습니다 - (Stopped)", Toast.LENGTH_SHORT).show();
                        player.finish();
                    }
                    break;

                // Treated as a failure only while the loading dialog is still showing, i.e. the
                // stream ended before playback started; afterwards it is ignored.
                case MediaPlayer.Event.EndReached:
                    if (progress != null && progress.isShowing()) {
                        player.releasePlayer();
                        Toast.makeText(player, "영상을 재생할 수 없습니다 - (EndReached)", Toast.LENGTH_SHORT).show();
                        player.finish();
                    }
                    break;

                // Closes the loading dialog and sets mbOncePlayed, which makes a pending hang
                // check do nothing.
                case MediaPlayer.Event.Playing:
                    player.hideProgress();
                    mbOncePlayed = true;
                    vertical_play_pause_btn.setImageResource(R.drawable.live_vertical_pause);
                    hor_play_pause_btn.setImageResource(R.drawable.live_pause);
                    break;

                case MediaPlayer.Event.Paused:
                    vertical_play_pause_btn.setImageResource(R.drawable.live_vertical_play);
                    hor_play_pause_btn.setImageResource(R.drawable.live_play);
                    break;

                case MediaPlayer.Event.EncounteredError:
                    Toast.makeText(player, "영상을 재생할 수 없습니다 - (Error)", Toast.LENGTH_SHORT).show();
                    player.finish();
                    break;

                // Before the first playback each Opening arms the 30-second hang check; the
                // loading dialog is shown unless it is already visible.
                case MediaPlayer.Event.Opening:
                    if (!mbOncePlayed) {
                        handler.postDelayed(check_hang_runnable, 30000);
                    }
                    vertical_play_pause_btn.setImageResource(R.drawable.live_vertical_play);
                    hor_play_pause_btn.setImageResource(R.drawable.live_play);
                    if (progress == null || (progress != null && !progress.isShowing()))
                        showProgress("영상을 준비 중 입니다");
                    break;
            }
        }
    }
}
