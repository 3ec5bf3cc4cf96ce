/*
 * Runs the main screen of the IP camera viewer: it lists saved cameras from the NAS_SERVER_LIST
 * table and sends the user on to live playback, recorded-file lists or the add/edit panel. On
 * start, a background thread moves older local record folders once, then storage permission is
 * checked, and the Next runnable loads the camera cursor. Row taps run a reachability check before
 * PlayerActivity starts. The record buttons run GetRecordFileThread, whose callbacks open
 * RecordedFileActivity, with a captcha login and retry for NAS listings. The shared mCursor backs
 * the list adapter and every click handler, and it is re-queried after each insert, update or
 * delete.
 */
package kr.co.torrorex.ipcamViewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kr.co.torrorex.ipcamViewer.utils.CaptchaDialog;
import kr.co.torrorex.ipcamViewer.utils.GetRecordFileThread;
import kr.co.torrorex.ipcamViewer.utils.NotiPopup;
import kr.co.torrorex.ipcamViewer.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.ipcamViewer.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.ipcamViewer.utils.OnOptionSelected;
import kr.co.torrorex.ipcamViewer.utils.OptionPopup;
import kr.co.torrorex.ipcamViewer.utils.Utils;

/**
 * One activity serves as list click and long-click listener, button listener, option-popup
 * receiver, record-file callback receiver and captcha callback receiver, so every result comes
 * back through methods on this instance.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener,
													AdapterView.OnItemLongClickListener,
													View.OnClickListener,
													OnOptionSelected,
													OnNASRecordFileRetrieved,
													OnCaptchaLoginFinished
{
	/**
	 * Set to this activity in onCreate and used where an inner class needs a Context.
	 */
	private Context mContext;

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int ANDROID_API_23_PERMISSION_RESPONSE = 3;
	/**
	 * Request code for the app-details settings screen, matched in onActivityResult to check the
	 * permission again.
	 */
	private static final int SETTING_ACTIVITY_RESULT = 129;

	private RelativeLayout intro_layout;
	protected NotiPopup mNotiPopup;

	/**
	 * Drives the slide-in add/edit form inside cam_register_layout; its setMode decides which form
	 * the panel shows.
	 */
	CamRegisterManager registerManager;

	ListView cam_list;
	/**
	 * A single shared camera object that click handlers, delete and the captcha retry each
	 * overwrite from the current cursor row, so it always reflects the last row picked.
	 */
	ipCAM_Obj mCurrentCamObj;
	ImageView greeting;
	Button add_cam_btn;

	/**
	 * NAS session ids keyed by address, port and user id; static, and read or written only through
	 * the synchronized getSetNASSession.
	 */
	public static HashMap<String,String> mMap_NAS_Session;
	
	camListAdapter cam_list_adapter;

	/**
	 * Only one progress dialog exists at a time; showProgress dismisses the previous one before it
	 * creates a new one.
	 */
	private ProgressDialog progress;

	/**
	 * Set once the activity is finishing, so a delayed Next that fires afterwards returns before
	 * it touches the closed DB helper.
	 */
	private boolean mbFinishRequested = false;

	/**
	 * Closed and set to null in onPause when finishing.
	 */
	protected DBHelper mDBHelper = null;

	/**
	 * Cursor over all camera rows in _id order; the adapter reads rows straight from it by
	 * position, so it must be replaced and the adapter notified after each table change.
	 */
	protected Cursor mCursor = null;

	protected final static String SQL_SELECT_ALL = "select * from NAS_SERVER_LIST order by _id";

	LinearLayout main_label_layout;
	LinearLayout dim_layout;
	LinearLayout move_main_layout;
	LinearLayout cam_register_layout;

	/**
	 * The first entry is the popup heading; selectedOptionIndex treats index 0 as the automatic
	 * entry, which is the second string here, so the indices are offset by one from this array.
	 */
	String[] choices;
	String ffmpegExec;

	/**
	 * Tells selectedOptionIndex which popup answered: 0 for the add-camera popup, 1 for the
	 * long-click popup on a row.
	 */
	int mCurrentOptionMode = -1;

	/**
	 * List position kept for the delete confirmation listener, which runs later, after the popup
	 * has closed.
	 */
	private int mTargetCamIndex;

	/**
	 * Camera names as keys (values are always 1), rebuilt from mCursor by refreshCAMList and
	 * checked by isCamExist.
	 */
	public HashMap<String, Integer> mMap_CAM_list = null;

	// animation flag, used for split view
	boolean mbIsRightPannelAnimationStart = false;

	// main, edit 창이 나타나는 애니메이션
	Animation aniMoveFile_in = null;
	// main, edit 창이 사라질때 애니메이션, dim_layout와 같이 움직임
	Animation aniMoveFile_out = null;
	
	/**
	 * Builds the views, then shows a progress dialog while migration runs on a worker thread; only
	 * after that does the permission step run and Next fill the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A recreated instance finishes at once instead of rebuilding its state.
		if (savedInstanceState != null) {
			this.finish();
			return;
		}

		mbFinishRequested = false;

		setContentView(R.layout.main);

		mContext = this;

		// set global variables
		mMap_recordFile = null;
		mCurrentCamObj = new ipCAM_Obj();
		ffmpegExec = getCacheDir() + "/" + "ffmpeg";

		// set main screen
		greeting = (ImageView)findViewById(R.id.greeting);
		add_cam_btn = (Button)findViewById(R.id.add_cam_btn);
		add_cam_btn.setOnClickListener(this);
		cam_list = (ListView)findViewById(R.id.cam_list);
		cam_list.setOnItemClickListener(this);
		cam_list.setOnItemLongClickListener(this);
		// mCursor is still null here, so getCount gives 0 and the list stays empty until Next
		// queries the table.
		cam_list_adapter = new camListAdapter(this);
		cam_list.setAdapter(cam_list_adapter);

		// UI 관련 설정
		intro_layout = (RelativeLayout)findViewById(R.id.intro_layout);
		main_label_layout = (LinearLayout)findViewById(R.id.main_label_layout);
		dim_layout = (LinearLayout)findViewById(R.id.dim_layout);
		dim_layout.setOnClickListener(this);
		move_main_layout = (LinearLayout)findViewById(R.id.move_main_layout);
		cam_register_layout = (LinearLayout)findViewById(R.id.cam_register_layout);
		cam_list_adapter.notifyDataSetChanged();
		choices = new String[] { getString(R.string.add_cam_title), getString(R.string.add_cam_auto),
								 getString(R.string.add_cam_manual), getString(R.string.add_cam_from_nas), getString(R.string.cancel) };

		aniMoveFile_in = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		aniMoveFile_out = AnimationUtils.loadAnimation(this, R.anim.slide_from_right_out);
		// The slide-in listener does nothing; the hide path is handled by the slide-out listener
		// below.
		aniMoveFile_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		});

		// The dim and panel layouts are hidden only when the slide-out ends, and the flag stays
		// true for the length of the animation.
		aniMoveFile_out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				dim_layout.setVisibility(View.GONE);
				move_main_layout.setVisibility(View.GONE);
				mbIsRightPannelAnimationStart = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				mbIsRightPannelAnimationStart = true;
			}

		});
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scale_ratio=0.9f;
		int width_pixel, height_pixel;
		Configuration conf = this.getResources().getConfiguration();
		if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
			width_pixel = dm.widthPixels;
		} else {
			height_pixel = dm.heightPixels;
		}
		if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
			scale_ratio=0.88f;
		} else {
			scale_ratio=0.9f;
		}

		{
	        ViewGroup.LayoutParams params = cam_register_layout.getLayoutParams();
			// The panel width is a fraction of the screen width; for example a 1080 px wide
			// portrait screen gives round(1080 × 0.88) = 950 px.
			params.width = Math.round(dm.widthPixels*scale_ratio);
			cam_register_layout.setLayoutParams(params);
		}

		registerManager = new CamRegisterManager(this);
		// The form layout is given the full screen height in pixels.
		registerManager.initLayout(cam_register_layout, dm.heightPixels);

		// DB helper 클래스 생성
		mDBHelper = new DBHelper(this);

		// The static record-file map is reset for each new activity instance, so lists from a
		// previous instance are dropped.
		mMap_recordFile = new HashMap<String, ArrayList<NASRecordedFile>>();
		mMap_CAM_list = new HashMap<String, Integer>();
		mMap_NAS_Session = new HashMap<String, String>();
		
		showProgress("IP CAM 뷰어를 시작합니다");

		// Migration does file moves and a DB query, so it runs off the UI thread, and the
		// follow-up is posted back with runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Migration runs only when this first call returns false; the second call with
				// false is made once it has run.
				if (!Utils.handle_migration_key(MainActivity.this, true, true)) {
					// local records files migration
					migration_local_records_files();
					// end of local records file migration
					Utils.handle_migration_key(MainActivity.this, false, true);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						// On API 23 and up without write permission, both storage permissions are
						// requested and the result goes to onRequestPermissionsResult. Otherwise
						// Next runs after 1500 ms, so the intro stays visible that long.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions((MainActivity)mContext,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, ANDROID_API_23_PERMISSION_RESPONSE);
							} else {
								final Handler handler = new Handler(Looper.getMainLooper());
								handler.postDelayed(new Next(), 1500);
							}
						} else {
							final Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(new Next(), 1500);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Hides the intro, queries all cameras into mCursor, and shows either the greeting (no rows)
	 * or the list with its label and a rebuilt name map.
	 */
	private class Next implements Runnable {
		@Override
		public void run() {

			if (mbFinishRequested) {
				return;
			}

			intro_layout.setVisibility(View.GONE);
			// DB 조회해서 cam_list에 보일 리스트 가져오기
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			mCursor = db.rawQuery(SQL_SELECT_ALL, null);

			boolean bHasNoRecord = false;
			// A null cursor or zero rows both count as empty, which also clears the name map.
			if (mCursor == null || mCursor.getCount() <= 0) bHasNoRecord = true;
			if (bHasNoRecord) {
				greeting.setVisibility(View.VISIBLE);
				cam_list.setVisibility(View.GONE);
				main_label_layout.setVisibility(View.GONE);
				mMap_CAM_list.clear();
			} else {
				greeting.setVisibility(View.GONE);
				cam_list.setVisibility(View.VISIBLE);
				main_label_layout.setVisibility(View.VISIBLE);
				refreshCAMList();
			}

			if (db != null) db.close();
		}
	}

	/**
	 * While the dim layer is up, Back is consumed and handed to registerManager.isClosable instead
	 * of leaving the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode==KeyEvent.KEYCODE_BACK) && (dim_layout.getVisibility() == View.VISIBLE)) {
			registerManager.isClosable();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		switch(id)
		{
		case R.id.add_cam_btn:
			// Mode 0 routes the popup answer to the add branch; -1 is passed because no list row
			// is involved.
			mCurrentOptionMode = 0;
			new OptionPopup(this, 0, choices, this, -1).show();
			break;
		}
	}

	@Override
	public void selectedOptionIndex(int selectionIndex, int list_index) {

		switch (mCurrentOptionMode) {
			case 0: {
				// Automatic adding needs Wi-Fi; without it a notice is shown and the panel is not
				// opened.
				if (selectionIndex == 0) { // automatic
					if (!isConnectedWiFi()) {
						noti_popup(getString(R.string.notification),
								getString(R.string.wifi_not_connected), NotiPopup.TYPE_CONFIRM, null);
						return;
					}
				}

				// Indices 0 to 2 open the panel in that mode; the cancel entry (index 3) does
				// nothing.
				if (selectionIndex == 0 || selectionIndex == 1 || selectionIndex == 2) {
					registerManager.clearForm(selectionIndex);
					registerManager.setMode(selectionIndex, null);
					showRightSlidingPannel(true, selectionIndex);
				}
			}
			break;

			case 1: {
				if (selectionIndex == 0) {
					// The long-pressed row is loaded into mCurrentCamObj; location 2 opens the
					// form in mode 4, any other location in mode 5.
					mCursor.moveToPosition(list_index);
					mCurrentCamObj.setCursorData(mCursor);
					int mode = 0;
					if (mCurrentCamObj.location == 2) {
						mode = 4;
					} else {
						mode = 5;
					}

					registerManager.clearForm(selectionIndex);
					registerManager.setMode(mode, mCurrentCamObj);
					showRightSlidingPannel(true, selectionIndex);
				} else if (selectionIndex == 1) {
					// The index is stored in a field so the confirm listener can read it when the
					// user answers.
					mTargetCamIndex = list_index;
					String noti = "선택한 CAM을 삭제하시겠습니까?\n(로컬 보관함의 파일도 삭제됩니다)";
					noti_popup(getString(R.string.notification), noti, NotiPopup.TYPE_YESNO,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mNotiPopup.dismiss();
									// The popup is dismissed first, then file and row deletion run
									// through DeleteCAM_RecordThread.
									new DeleteCAM_RecordThread(mTargetCamIndex).execute();
								}
							});
				}
			}
			break;
		}
	}

	// method for split view
	public void showRightSlidingPannel(boolean bShow, int mode) {

		if (bShow) {
			cam_register_layout.setVisibility(View.VISIBLE);
			dim_layout.setVisibility(View.VISIBLE);
			move_main_layout.setVisibility(View.VISIBLE);
			move_main_layout.startAnimation(aniMoveFile_in);
		} else {
			move_main_layout.startAnimation(aniMoveFile_out);
		}
	}

	/**
	 * Recomputes the panel width with the ratio for the new orientation, as onCreate does.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float scale_ratio;
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			scale_ratio=0.88f;
		} else {
			scale_ratio=0.9f;
		}
		ViewGroup.LayoutParams params = cam_register_layout.getLayoutParams();
		params.width = Math.round(dm.widthPixels*scale_ratio);
		cam_register_layout.setLayoutParams(params);
	}
	
	/**
	 * List adapter with no data of its own: each call moves mCursor to the requested position and
	 * reads the columns from it, so the list is only as current as the cursor.
	 */
	class camListAdapter extends BaseAdapter implements View.OnClickListener
	{
		private Context mContext;

		public camListAdapter(Context context)
		{
			super();
			mContext = context;
		}

		@Override
		public int getCount() {
			return mCursor != null ? mCursor.getCount():0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView through a Holder tag, so views are inflated and listeners attached
		 * only once per recycled row; each button is tagged with the row position every time.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Holder holder;
			View view = null;
			if(convertView == null)
			{
				LayoutInflater inf = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inf.inflate(R.layout.listitem, null);
				holder = new Holder();
				holder.img = (ImageView)view.findViewById(R.id.listitem_img);
				holder.img.setImageResource(R.drawable.cam_add_icon);
				holder.filename = (TextView)view.findViewById(R.id.listitem_filename);
				holder.cam_address = (TextView)view.findViewById(R.id.cam_address);
				holder.streamnig_btn = (Button)view.findViewById(R.id.streamnig_btn);
				holder.view_record_btn = (Button)view.findViewById(R.id.view_record_btn);
				holder.view_nas_record_btn = (Button)view.findViewById(R.id.view_nas_record_btn);
				holder.streamnig_btn.setOnClickListener(this);
				holder.view_record_btn.setOnClickListener(this);
				holder.view_nas_record_btn.setOnClickListener(this);
				holder.streamnig_btn.setFocusable(false);
				holder.view_record_btn.setFocusable(false);
				holder.view_nas_record_btn.setFocusable(false);

				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (Holder)convertView.getTag();
			}

			mCursor.moveToPosition(position);

			int bgResId = R.drawable.listitem_odd;
			// Rows alternate backgrounds: position 0 gets the odd drawable and position 1 the even
			// one.
			if((position+1)%2 == 0) bgResId = R.drawable.listitem_even;

			// The NAS record button is enabled only for rows whose location is 2.
			int location = mCursor.getInt(mCursor.getColumnIndex("location"));
			if(location == 2) {
				holder.view_nas_record_btn.setEnabled(true);
			} else {
				holder.view_nas_record_btn.setEnabled(false);
			}
			holder.filename.setText(mCursor.getString(mCursor.getColumnIndex("cam_name")));
			holder.cam_address.setText(mCursor.getString(mCursor.getColumnIndex("cam_addr")));

			view.setBackgroundResource(bgResId);
			holder.streamnig_btn.setTag(position);
			holder.view_record_btn.setTag(position);
			holder.view_nas_record_btn.setTag(position);
			return view;

		}

		/**
		 * Reads the row position from the button tag, loads that row into mCurrentCamObj and
		 * dispatches by button id.
		 */
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			int position = (Integer)v.getTag();
			mCursor.moveToPosition(position);
			mCurrentCamObj.setCursorData(mCursor);

			switch(id)
			{
			case R.id.streamnig_btn:
				playLiveStreaming(mCurrentCamObj);
				break;
			case R.id.view_nas_record_btn:
			// Both record buttons share one path; the flag chooses NAS listing over local listing.
			case R.id.view_record_btn:
				{

					showRecordFileList(mCurrentCamObj, id == R.id.view_nas_record_btn);
					break;
				}
			}
		}
	}

	// controller for list items
	private class Holder
	{
		ImageView img;
		TextView filename;
		TextView cam_address;
		Button streamnig_btn;
		Button view_record_btn;
		Button view_nas_record_btn;
	}
	
	/**
	 * A tap on a row starts the live-stream check for that camera.
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id)
	{
		mCursor.moveToPosition(position);
		mCurrentCamObj.setCursorData(mCursor);
		playLiveStreaming(mCurrentCamObj);
	}

	/**
	 * Sets mode 1 and builds a popup headed by the camera name; the second entry reads as info for
	 * location 2 and as modify for any other location.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> list, View view, final int position, long id)
	{
		mCurrentOptionMode = 1;

		mCursor.moveToPosition(position);
		int location = mCursor.getInt(mCursor.getColumnIndex("location"));
		String[] choices = new String[] { mCursor.getString(mCursor.getColumnIndex("cam_name")),
										  location == 2 ? 
												 getString(R.string.menu_info) : getString(R.string.menu_modify),
										   getString(R.string.menu_delete),
										   getString(R.string.cancel) };
		
		// The row position is passed through as list_index, which comes back in
		// selectedOptionIndex.
		new OptionPopup(this, 0, choices, this, position).show();
		return true;
	}

	/**
	 * Playback starts only after Check_Cam_Connectivity reaches the camera.
	 */
	public void playLiveStreaming(ipCAM_Obj camObj) {
		new Check_Cam_Connectivity(camObj).execute();
	}

	// --------------------------------------------------------------------------
	// BEGIN: record file related processing
	// --------------------------------------------------------------------------
	public static HashMap<String,ArrayList<NASRecordedFile>> mMap_recordFile;

	/**
	 * Resets the entry for this camera name, shows progress and starts the fetch; the result comes
	 * back on one of the two finished callbacks, which hide the progress.
	 */
	public void showRecordFileList(ipCAM_Obj camObj, boolean bIsNASFiles) {

		if (!mMap_recordFile.containsKey(camObj.mCamName)) {
			mMap_recordFile.put(camObj.mCamName, new ArrayList<NASRecordedFile>());
		} else {
			mMap_recordFile.get(camObj.mCamName).clear();
		}

		String message = !bIsNASFiles ? "로컬 보관함의 파일을 가져오고 있습니다":"NAS 녹화파일 목록을 가져오고 있습니다";
		showProgress(message);
		GetRecordFileThread thread = new GetRecordFileThread(camObj,
															 this,
															 this,
															 0,
															 bIsNASFiles);
		thread.execute();
	}

	/**
	 * Any non-zero result code only hides the progress, with no message.
	 */
	@Override
	public void OnLocalRecordFileRetrieved_finished(int nResultCode, ArrayList<NASRecordedFile> list_record, ipCAM_Obj camObj)
	{
		hideProgress();

		if (nResultCode == 0) {

			// An empty list shows a notice instead of opening the file screen.
			if (list_record.size() <= 0) {
				noti_popup(getString(R.string.notification), getString(R.string.no_local_files),
					NotiPopup.TYPE_CONFIRM, null);
				return;
			}
			// The list travels through the static map, and only the camera object and the NAS flag
			// go in the intent.
			mMap_recordFile.put(camObj.mCamName, list_record);
			Intent file_intent = new Intent(MainActivity.this, RecordedFileActivity.class);
			Bundle recordInfo = new Bundle();
			recordInfo.putSerializable("camObj", camObj);
			file_intent.putExtras(recordInfo);
			file_intent.putExtra("isNASFiles", false);
			startActivity(file_intent);
		}
	}

	// 저장된 녹화 파일 목록 불러와서 베이스 activity로 전달
	@Override
	public void OnNASRecordFileRetrieved_finished(int nResultCode, ArrayList<NASRecordedFile> list_record, ipCAM_Obj camObj) {

		hideProgress();

		if (nResultCode == -5) {
			// 권한 받아와서 다시 재시도
			CaptchaDialog dlg = new CaptchaDialog(this, camObj, null, this);
			dlg.show();
			return;
		} else if (nResultCode == -2) {
			noti_popup(getString(R.string.notification),
					"NAS에 녹화된 파일이 없습니다",
					NotiPopup.TYPE_CONFIRM, null);
			return;
		} else if (nResultCode != 0) {
			noti_popup(getString(R.string.notification),
						"NAS와의 통신에 실패하였습니다",
						NotiPopup.TYPE_CONFIRM, null);
			return;
		}

		mMap_recordFile.put(camObj.mCamName, list_record);
		Intent file_intent = new Intent(MainActivity.this, RecordedFileActivity.class);
		Bundle recordInfo = new Bundle();
		recordInfo.putSerializable("camObj", camObj);
		file_intent.putExtras(recordInfo);
		file_intent.putExtra("isNASFiles", true);
		startActivity(file_intent);
	}

	/**
	 * On success the NAS listing is fetched again using mCurrentCamObj, so that object must still
	 * hold the camera whose listing asked for the captcha.
	 */
	@Override
	public void onCaptchaLoginFinished(int nResultCode, NASRecordedFile record_info) {

		if (nResultCode == 0) {
			// 녹화 파일 정보 다시 받아와서 처리
			String message = "NAS 녹화파일 목록을 가져오고 있습니다";
			showProgress(message);
			GetRecordFileThread thread = new GetRecordFileThread(mCurrentCamObj,
																 this,
																 this,
																 0,
																 true);
			thread.execute();
		} else {
			noti_popup(getString(R.string.notification),
						"NAS와의 통신에 실패하였습니다",
						NotiPopup.TYPE_CONFIRM, null);
		}
	}

	// --------------------------------------------------------------------------
	// END: record file related processing
	// --------------------------------------------------------------------------

	private class Check_Cam_Connectivity extends AsyncTask<Void,Void,Boolean> {
		/**
		 * After doInBackground, strIPAddress and port hold the endpoint that last answered, and
		 * onPostExecute builds the stream URL from them.
		 */
		private ipCAM_Obj mCamObj;
		private String strIPAddress;
		private int port;
		/**
		 * True only for a NAS camera that has an external port above 0 and a non-empty external
		 * IP; the second address is tried only then.
		 */
		private boolean bNeedCheckLocalAndRemoteAddress;

		public Check_Cam_Connectivity(ipCAM_Obj camObj) {
			mCamObj = camObj;
			bNeedCheckLocalAndRemoteAddress = false;
			strIPAddress = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mCamObj.location == 2) {
				if (mCamObj.ext_port > 0 && mCamObj.nas_ext_ip != null && mCamObj.nas_ext_ip.length() > 0) {
					bNeedCheckLocalAndRemoteAddress = true;
				}
			}
			showProgress("연결 중 입니다");
		}

		/**
		 * Resolves the camera host, tries a TCP connect to it and, if allowed, tries the external
		 * address next; it returns whether any connect succeeded.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// The lookup runs on its own thread so the wait for it can be bounded by the timeout
			// below.
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			final Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {
				@Override
				public InetAddress call() {
					InetAddress[] addrList = null;
					try {
						// Only the first IPv4 address is taken; a host with only IPv6 addresses,
						// or a failed lookup, yields null and thus false.
						addrList = InetAddress.getAllByName(mCamObj.ipCamAddr);
						if (addrList == null) return null;
						for (InetAddress addr : addrList) {
							if (addr instanceof Inet4Address) {
								return addr;
							}
						}
					} catch (Exception e) {
					}
					return null;
				}
			});

			// Its thread ends once the lookup returns.
			executor.shutdown();

			InetAddress ip = null;
			try {
				// Waits up to 8000 ms for the lookup; a timeout or any error returns false.
				ip = future.get(8000, TimeUnit.MILLISECONDS);
				if (ip == null) return false;
				strIPAddress = ip.getHostAddress();
				if (strIPAddress == null) return false;
			} catch (Exception e) {
				return false;
			}

			long currTime = System.currentTimeMillis();
			port = mCamObj.port;
			// The external fallback uses nas_ext_ip as given, without the IPv4 lookup above.
			boolean bConnected = checkConnection(strIPAddress, port);
			if (!bConnected && bNeedCheckLocalAndRemoteAddress) {
				strIPAddress = mCamObj.nas_ext_ip;
				port = mCamObj.ext_port;
				bConnected = checkConnection(strIPAddress, port);
			}
			// If both checks took under 500 ms, a full 500 ms sleep follows, so 120 ms of work
			// gives about 620 ms in total and the progress dialog does not just flicker.
			long diff = System.currentTimeMillis()-currTime;
			// 0.5초 미만이면 0.5초간 대기
			if (diff < 500) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {

				}
			}
			return bConnected;
		}

		/**
		 * Opens a plain TCP connection with a 6000 ms timeout only to test reachability; the
		 * socket is closed in finally whether or not the connect worked.
		 */
		private boolean checkConnection(String strIPAddress, int port) {
			Socket socket = null;
			boolean ret = false;
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(strIPAddress, port), 6000);
				ret = true;
			} catch (Exception e) {

			} finally {
				try {
					if (socket != null) socket.close();
				} catch (Exception e2) {
					// ignore
				}
			}
			return ret;
		}

		/**
		 * On success, PlayerActivity gets the URL built from the endpoint that answered, plus the
		 * camera name and object; on failure a toast is shown.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			hideProgress();
			if (result) {
				String streaming_url = getStreamingUrl(mCamObj, strIPAddress, port);
				// start PlayerActivity
				Intent intent = new Intent(mContext, PlayerActivity.class);
				intent.putExtra("streaming_url", streaming_url);
				intent.putExtra("cam_name", mCamObj.mCamName);

				Bundle bundle = new Bundle();
				bundle.putSerializable("camObj", mCamObj);
				intent.putExtras(bundle);

				startActivity(intent);

			} else {
				Toast.makeText(MainActivity.this, "CAM으로 연결 할 수 없습니다", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Deletes a camera's local record folder in the background, then deletes its DB row on the UI
	 * thread in onPostExecute.
	 */
	private class DeleteCAM_RecordThread extends AsyncTask<Void,Void,Integer> {

		int mSelectedIndex;

		public DeleteCAM_RecordThread(int selectedIndex) {

			mSelectedIndex = selectedIndex;

			// The constructor runs on the UI thread and loads the row into mCurrentCamObj, so
			// mCursor must still hold that row at the given index when the task is created.
			mCursor.moveToPosition(selectedIndex);
			mCurrentCamObj.setCursorData(mCursor);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress("CAM을 삭제 중 입니다");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				long elapsedTime = System.currentTimeMillis();
				// Record folders are named by camera serial, the layout migration produces.
				String fullPath = Utils.getRecordPath(MainActivity.this)+"/"+mCurrentCamObj.serial;
				File f = new File(fullPath);
				// Only the folder's direct entries are deleted; File.delete on a directory that
				// still holds entries returns false and leaves it in place.
				if (f.exists() && f.isDirectory()) {
					File[] fList = f.listFiles();
					if (fList != null && fList.length > 0) {
						for (File file : fList) {
							file.delete();
						}
					}
					f.delete();
				}
				// As in the connectivity check, fast work is padded with a full 500 ms sleep.
				elapsedTime = System.currentTimeMillis()-elapsedTime;
				// 0.5초 이하이면 0.5초간 대기
				if (elapsedTime <= 500) {
					Thread.sleep(500);
				}
			} catch (Exception e) {

			}
			// Any exception is swallowed and 0 is returned, so the DB row is deleted even when the
			// file deletion failed.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideProgress();
			deleteDB(mCurrentCamObj.serial);
		}
	}

	/**
	 * A null message falls back to the default loading string; the dialog cannot be cancelled and
	 * stays until hideProgress.
	 */
	public void showProgress(String strMsg) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		if (strMsg == null) {
			strMsg = getString(R.string.loading_massage);
		}
		progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		progress.setTitle("");
		progress.setMessage(strMsg);
		progress.setCancelable(false);
		progress.show();
	}

	public void hideProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Copies a raw resource into f in 8048-byte chunks; FileOutputStream replaces any content f
	 * already had.
	 */
	void CopyFromPackage(int nID, File f)throws IOException
	{
		FileOutputStream outputStream = new FileOutputStream(f);
		InputStream ins = getResources().openRawResource(nID);

		int size = 0;
		byte[] buffer = new byte [8048];
		while ((size =  ins.read(buffer)) != -1) {
			outputStream.write(buffer, 0, size);
		}
		outputStream.flush();
		outputStream.close();
		ins.close();
	}

	/**
	 * On return from the settings screen the permission is checked again: still missing shows the
	 * settings dialog again, granted runs Next.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SETTING_ACTIVITY_RESULT) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// Permission disabled!!!!
				showPermissionDialgSetting();
			} else {
				Handler handler = new Handler();
				handler.post(new Next());
			}
		}
	}

	/**
	 * A non-cancelable dialog whose only button opens this app's details settings with
	 * SETTING_ACTIVITY_RESULT, so the user is sent back there until the permission is granted.
	 */
	private void showPermissionDialgSetting() {
		AlertDialog.Builder permSetDlg = new AlertDialog.Builder(MainActivity.this);
		permSetDlg.setTitle(R.string.runtime_perm_title);
		permSetDlg.setMessage(R.string.runtime_perm_message);
		permSetDlg.setCancelable(false);
		permSetDlg.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
							.setData(Uri.parse("package:" + mContext.getPackageName()));
					startActivityForResult(intent, SETTING_ACTIVITY_RESULT);
				} catch (Exception e) {

				}
			}
		}).show();
	}

	/**
	 * Only the first result, the write permission, decides whether Next runs or the settings
	 * dialog is shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ANDROID_API_23_PERMISSION_RESPONSE: {
				if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Handler handler = new Handler();
					handler.post(new Next());
				} else {
					showPermissionDialgSetting();
				}
			}
			break;
		}
	}

	/**
	 * Mode 0 inserts a new camera row and mode 1 updates an existing one by serial; any other mode
	 * writes nothing but still re-queries the list.
	 */
	public void registerCAM_to_DB(int mode, ipCAM_Obj camObj) {

		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		if (mode == 0) {
			ContentValues d_values = new ContentValues();
			// The serial is the current time in milliseconds as a string, which gives each new row
			// its key for updates, deletes and its record folder name.
			d_values.put("serial", ""+System.currentTimeMillis());
			d_values.put("location", camObj.location);
			d_values.put("cam_name", camObj.mCamName);
			d_values.put("use_http_stream", camObj.nUseStreamHttp);
			d_values.put("cam_addr", camObj.ipCamAddr);
			d_values.put("cam_source", camObj.strSource);
			d_values.put("cam_port", camObj.port);
			d_values.put("cam_use_auth", camObj.bUseAuth==true ? 1:0);
			// The ID and password are written only when auth is on.
			if (camObj.bUseAuth) {
				d_values.put("cam_id", camObj.mCam_ID);
				d_values.put("cam_pw", camObj.mCam_PW);
			}
			d_values.put("modelName", camObj.modelName);

			// 저장가 NAS인 경우
			if (camObj.location == 2) {

				d_values.put("nas_inputtype", camObj.nas_inputtype);
				d_values.put("nas_cam_internal_name", camObj.internalName);

				// NAS 연결 정보 저장
				d_values.put("nas_addr", camObj.nas_addr);
				d_values.put("nas_usrid", camObj.nas_usrid);
				d_values.put("nas_usrpw", camObj.nas_usrpw);
				d_values.put("nas_http_port", camObj.nas_http_port);

				d_values.put("nas_firm_ver", camObj.firmwareVersionInt);
				d_values.put("nas_recordabsolutepath", camObj.recordAbsolutePath);

				d_values.put("nas_ext_ip", camObj.nas_ext_ip);
				d_values.put("cam_onvif_url", camObj.onVIF_URL);
				d_values.put("cam_ext_port", camObj.ext_port);
				d_values.put("cam_onvif_port", camObj.onVif_port);
				d_values.put("cam_onvif_ext_port", camObj.onVIF_ext_port);

				d_values.put("m_session_id", camObj.m_session_id);
			}

			db.insert("NAS_SERVER_LIST", null, d_values);
		}
		else if (mode == 1) {
			ContentValues d_values = new ContentValues();
			d_values.put("cam_name", camObj.mCamName);
			d_values.put("use_http_stream", camObj.nUseStreamHttp);
			d_values.put("cam_addr", camObj.ipCamAddr);
			d_values.put("cam_source", camObj.strSource);
			d_values.put("cam_port", camObj.port);
			d_values.put("cam_use_auth", camObj.bUseAuth==true ? 1:0);
			if (camObj.bUseAuth) {
				d_values.put("cam_id", camObj.mCam_ID);
				d_values.put("cam_pw", camObj.mCam_PW);
			}
			String[] whereArgs = new String[] { camObj.serial };
			db.update("NAS_SERVER_LIST",
					d_values,
					"serial=?",
					whereArgs);
		}

		// The adapter reads mCursor directly, so the list must be re-queried and notified after
		// every write before it shows the change. The old cursor is closed first.
		if (mCursor != null) mCursor.close();
		mCursor = db.rawQuery(SQL_SELECT_ALL, null);
		cam_list_adapter.notifyDataSetChanged();

		// A non-empty result shows the list; an empty one only clears the name map and leaves the
		// view visibility as it was.
		if (mCursor != null && mCursor.getCount() > 0) {
			greeting.setVisibility(View.GONE);
			cam_list.setVisibility(View.VISIBLE);
			main_label_layout.setVisibility(View.VISIBLE);
			refreshCAMList();
		} else {
			mMap_CAM_list.clear();
		}

		if (db != null) db.close();
	}

	/**
	 * Deletes the row with this serial, re-queries, and switches back to the greeting when no rows
	 * are left; a null serial does nothing.
	 */
	private void deleteDB(String strSerial) {

		if (strSerial == null) return;
		// DB 조회해서 cam_list에 보일 리스트 가져오기
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		String[] whereArgs = new String[] { strSerial };
		db.delete("NAS_SERVER_LIST", "serial=?", whereArgs);
		if (mCursor != null) mCursor.close();
		mCursor = db.rawQuery(SQL_SELECT_ALL, null);
		cam_list_adapter.notifyDataSetChanged();

		if (mCursor != null && mCursor.getCount() > 0) {
			refreshCAMList();
		} else {
			greeting.setVisibility(View.VISIBLE);
			cam_list.setVisibility(View.GONE);
			main_label_layout.setVisibility(View.GONE);
			mMap_CAM_list.clear();
		}
		if (db != null) db.close();
	}

	@Override
	public void onResume(){
		super.onResume();		
	}
	
	/**
	 * Cleanup runs only when the activity is finishing, and the flag set here stops a later Next
	 * from using the closed helper.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()) {
			mbFinishRequested = true;
			if (mDBHelper != null) {
				mDBHelper.close();
				mDBHelper = null;
			}
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}
	}

	protected void noti_popup(String title, String message, int dialog_type, View.OnClickListener listener) {
		// The popup is kept in a field so confirm listeners such as the delete one can dismiss it.
		mNotiPopup = new NotiPopup(MainActivity.this, title, message, dialog_type);
		// A confirm listener is attached only for TYPE_YESNO. TYPE_CONFIRM shows a plain notice.
		if (dialog_type == NotiPopup.TYPE_YESNO && listener != null) {
			mNotiPopup.setConfirmClickListener(listener);
		}
		mNotiPopup.show();
	}

	/**
	 * An exact match on camera name against the map that refreshCAMList built.
	 */
	protected boolean isCamExist(String strCamName) {
		return mMap_CAM_list.containsKey(strCamName);
	}

	/**
	 * Needs a non-null mCursor. It collects every cam_name, so duplicate names collapse into one
	 * key, and it leaves the cursor on the last row.
	 */
	protected void refreshCAMList() {
		mMap_CAM_list.clear();
		int count = mCursor.getCount();
		int idx = mCursor.getColumnIndex("cam_name");
		for (int i = 0 ; i < count ; i++) {
			mCursor.moveToPosition(i);
			mMap_CAM_list.put(mCursor.getString(idx), 1);
		}
	}

	/**
	 * Mode 0 reads the cached session for the camera's NAS and any other mode stores session_id.
	 * The key is address, port and user id, so nas_addr "host", port 80 and user "u" give
	 * "host:80_u". Null is returned for non-NAS cameras, for a cache miss and after a store.
	 */
	public synchronized static String getSetNASSession(int mode,
													   ipCAM_Obj camObj,
													   String session_id)
	{
		
		if (camObj.location != 2) return null;
		String strKey = camObj.nas_addr+":"+camObj.nas_http_port+"_"+camObj.nas_usrid;

		if (mode == 0) {
			if (mMap_NAS_Session.containsKey(strKey)) {
				return mMap_NAS_Session.get(strKey);
			}
		} else {
			mMap_NAS_Session.put(strKey, session_id);
		}
		return null;
	}

	public String getStreamingUrl(ipCAM_Obj camObj, String addr, int port) {
		
		StringBuilder strURL = new StringBuilder();
		if (camObj.nUseStreamHttp == 1) {
			strURL.append("http://");
		} else {
			strURL.append("rtsp://");
		}
		if (camObj.bUseAuth) {
			try {
				// If encoding throws, nothing from this line is appended and the URL has no
				// credentials.
				strURL.append(URLEncoder.encode(camObj.mCam_ID, "UTF-8")+":"+URLEncoder.encode(camObj.mCam_PW, "UTF-8")+"@");
			} catch (Exception e) {}
		}
		strURL.append(addr+":"+port);
		// A null source leaves the URL ending at the port.
		if (camObj.strSource != null) {
			strURL.append("/"+camObj.strSource);
		}
		
		return strURL.toString();
	}

	/**
	 * True only when the active network is Wi-Fi and connected; no active network or any exception
	 * gives false.
	 */
	private boolean isConnectedWiFi() {
		boolean ret = false;

		try {
			ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connManager != null) {
				NetworkInfo info = connManager.getActiveNetworkInfo();
				if (info != null) {
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {
						ret = info.isConnected();
					}
				}
			}
		} catch (Exception e) {

		}

		return ret;
	}

	/**
	 * Runs only when the record root does not exist yet: it creates the root, moves files from
	 * each camera folder under the old external-storage folder into same-named folders, then
	 * renames each name folder to that camera's serial.
	 */
	private void migration_local_records_files() {
		String strRecordRootPath = Utils.getRecordPath(this);

		if (strRecordRootPath == null) return;

		File dir_root = new File(strRecordRootPath);

		if (!dir_root.exists()) {

			dir_root.mkdirs();

			File sdPath = Environment.getExternalStorageDirectory();

			if (sdPath != null && sdPath.exists()) {

				String strRootPath = sdPath.getAbsolutePath() + "/iptime_ipcam_viewer";
				File dir = new File(strRootPath);

				// local records files로 이동
				if (dir.exists()) {

					File[] dirList = dir.listFiles();

					if (dirList != null) {
						for (File cam_dir : dirList) {
							if (cam_dir.isDirectory()) {
								File target_dir = new File(strRecordRootPath + "/" + cam_dir.getName());
								if (!target_dir.exists()) {
									target_dir.mkdirs();
								}
								// move files from old cam dir -> new record dir
								File[] recordFiles = cam_dir.listFiles();
								if (recordFiles != null) {
									for (File record_file : recordFiles) {
										if (record_file.isFile()) {
											File dest = new File(target_dir.getAbsolutePath() + "/" + record_file.getName());
											// The renameTo result is not checked; the delete calls
											// after the loop remove the old folders only once they
											// are empty.
											record_file.renameTo(dest);
										}
									}
								}
								// delete original cam name dir
								cam_dir.delete();
							}
						}
					}
					// delete original root dir
					dir.delete();
				}
			}

			// rename cam name dir -> cam serial dir
			try {
				// A camera's name folder is renamed to its serial only when no serial folder
				// exists yet, so an existing serial folder is never overwritten.
				SQLiteDatabase db = mDBHelper.getReadableDatabase();
				Cursor cursor = db.rawQuery(SQL_SELECT_ALL, null);
				if (cursor != null && cursor.getCount() > 0) {
					int itemCount = cursor.getCount();
					for (int i = 0; i < itemCount; ++i) {
						cursor.moveToPosition(i);
						String cam_serial = cursor.getString(cursor.getColumnIndex("serial"));
						String cam_name = cursor.getString(cursor.getColumnIndex("cam_name"));
						File camDir = new File(strRecordRootPath + "/" + cam_name);
						if (camDir.exists() && camDir.isDirectory()) {
							File camSerialDir = new File(strRecordRootPath + "/" + cam_serial);
							if (!camSerialDir.exists()) {
								camDir.renameTo(camSerialDir);
							}
						}
					}
				}
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				//ignore
			}
		}
	}
}
