/*
 * Shows one camera's recorded files, either on a NAS or stored locally, as a list drawn from
 * MainActivity.mMap_recordFile under the camera name. A refresh starts GetRecordFileThread. When
 * one of the two *_finished callbacks gets error code 0, it stores the new list in the map and
 * runs ActionThread. ActionThread, which also handles re-sorting, applies the chosen date range
 * and swaps the result into record_list and the adapter. A long press opens an OptionPopup whose
 * choice comes back through selectedOptionIndex to view, share, download or delete a file. NAS URL
 * sharing uses GetSecureURL, and a CaptchaDialog login retries either the list fetch or the URL
 * request.
 */
package kr.co.torrorex.ipcamViewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import kr.co.torrorex.ipcamViewer.utils.CaptchaDialog;
import kr.co.torrorex.ipcamViewer.utils.DownloadNASRecFile;
import kr.co.torrorex.ipcamViewer.utils.GetRecordFileThread;
import kr.co.torrorex.ipcamViewer.utils.GetSecureURL;
import kr.co.torrorex.ipcamViewer.utils.NotiPopup;
import kr.co.torrorex.ipcamViewer.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.ipcamViewer.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.ipcamViewer.utils.OnOptionSelected;
import kr.co.torrorex.ipcamViewer.utils.OnSecureURLFinished;
import kr.co.torrorex.ipcamViewer.utils.OnURLShareExpireDuration;
import kr.co.torrorex.ipcamViewer.utils.OptionPopup;
import kr.co.torrorex.ipcamViewer.utils.Utils;
import kr.co.torrorex.ipcamViewer.utils.secureURLDialog;

public class RecordedFileActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
        OnOptionSelected, OnNASRecordFileRetrieved, OnURLShareExpireDuration, OnCaptchaLoginFinished,
        OnSecureURLFinished {

    /**
     * The list the adapter currently shows. ActionThread replaces it after every filter or sort,
     * and positions from the list view and the option popup are looked up in it.
     */
    public static ArrayList<NASRecordedFile> record_list;

    /**
     * Inflated once in onCreate and wrapped in mPopupWindow the first time the menu button is
     * tapped.
     */
    private View popupView;
    private PopupWindow mPopupWindow;

	camListAdapter rec_list_adapter;
    ListView recListView;

    LinearLayout rec_menu_1;
    LinearLayout rec_menu_2;
    LinearLayout rec_menu_3;

    ImageView rec_icon_1;
    ImageView rec_icon_2;
    ImageView rec_icon_3;

    TextView rec_text_1;
    TextView rec_text_2;
    TextView rec_text_3;

    TextView date_range_start;
    TextView date_range_end;

    Button date_confirm;
    Button date_today;
    Button date_all;
    LinearLayout date_select_layout;
    LinearLayout dim_layout;
    LinearLayout date_range_layout;
    ImageView close_img;
	TextView title_cam_name;
    TextView title_date;
    TextView nas_files_title;
    
    ImageButton btn_do_menu;

    /**
     * The selected range bounds. A year of -1 marks a bound as unset, and the end bound can only
     * be picked once a start bound exists.
     */
    DateStruct startDate;
    DateStruct endDate;
    CamDatePicker date_picker;
    
    ipCAM_Obj mCamObj;
    /**
     * Scroll position saved by showFiles and restored in onActivityResult when the viewer returns.
     */
    int mFirstVisibleSelectedIndex=0;
    /**
     * Set from the intent and fixed for the activity's life. It chooses NAS or local rows, menus
     * and viewer.
     */
    boolean mbIsNasFiles;
    /**
     * Sort order passed to both the file fetch and Utils.fileSort, as 1 for ascending and 0
     * otherwise.
     */
    boolean mIsAscending;
    
    int date_mode = 0; /* 0 : start date, 1: end date */
    private ProgressDialog progress;
    
    /**
     * Holds a calendar date with a 1-based month. A -1 in the fields means no date.
     */
    class DateStruct
    {
    	public int year=-1;
    	public int month=-1;
    	public int day=-1;
    	
    	public void setDate(int y, int m, int d)
    	{
    		year=y;
    		month = m;
    		day = d;
    	}
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A restored instance closes at once instead of rebuilding, so the screen is only ever set
        // up from a fresh intent.
        if(savedInstanceState!=null) {
            finish();
            return;
        }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.files_on_nas_layout);
		record_list = null;

		Intent intent = getIntent();
		mCamObj=(ipCAM_Obj) intent.getSerializableExtra("camObj");
		mbIsNasFiles = intent.getBooleanExtra("isNASFiles", false);
		
		nas_files_title=(TextView)findViewById(R.id.nas_files_title);
		if(mbIsNasFiles)
			nas_files_title.setText(R.string.nas_file_view_title);
		else
			nas_files_title.setText(R.string.local_file_view_title);
		
		nas_files_title.setOnClickListener(this);
		
    	// May be null when the map has no entry for this camera. The adapter then reports zero
    	// rows.
    	record_list = MainActivity.mMap_recordFile.get(mCamObj.mCamName);
		
    	title_cam_name = (TextView) findViewById(R.id.title_cam_name);
    	title_cam_name.setText(mCamObj.mCamName);
    	
        btn_do_menu = (ImageButton) findViewById(R.id.btn_do_menu);
        btn_do_menu.setOnClickListener(this);
        
        date_range_layout = (LinearLayout)findViewById(R.id.date_range_layout);
        // The date filter bar is shown for NAS lists only.
        if(!mbIsNasFiles) {
        	date_range_layout.setVisibility(View.GONE);
        }
        date_range_start = (TextView)findViewById(R.id.date_range_start);
        date_range_end = (TextView)findViewById(R.id.date_range_end);
        date_range_start.setOnClickListener(this);
        date_range_end.setOnClickListener(this);

        dim_layout = (LinearLayout)findViewById(R.id.dim_layout);
        dim_layout.setOnClickListener(this);
        
        date_select_layout = (LinearLayout) findViewById(R.id.date_select_layout);
        title_date = (TextView) findViewById(R.id.title_date);
        close_img = (ImageView) findViewById(R.id.close_img);
        close_img.setOnClickListener(this);
        
        date_picker = (CamDatePicker) findViewById(R.id.date_picker);
        date_confirm = (Button) findViewById(R.id.date_confirm);
        date_today = (Button) findViewById(R.id.date_today);
        date_all = (Button) findViewById(R.id.date_all);
        
        date_all.setText("모든 날짜");
        
        date_confirm.setOnClickListener(this);
        date_today.setOnClickListener(this);
        date_all.setOnClickListener(this);
        
        recListView = (ListView) findViewById(R.id.recListView);
		recListView.setOnItemClickListener(this);
		recListView.setOnItemLongClickListener(this);

		rec_list_adapter = new camListAdapter(this);
		rec_list_adapter.setContent(record_list);
        recListView.setAdapter(rec_list_adapter);
	    rec_list_adapter.notifyDataSetChanged();

	    // Both bounds start unset, so the first ActionThread run shows the whole list.
	    startDate = new DateStruct();
	    endDate = new DateStruct();
	    
	    mIsAscending = false;
	    
  
        // Inflated once. The same view and its three entries back every showing of the popup.
        popupView = getLayoutInflater().inflate(R.layout.record_file_menu, null);

		// Define event listeners for each menu options
		rec_menu_1 = (LinearLayout) popupView.findViewById(R.id.rec_menu_1);
		rec_menu_2 = (LinearLayout) popupView.findViewById(R.id.rec_menu_2);
		rec_menu_3 = (LinearLayout) popupView.findViewById(R.id.rec_menu_3);
		rec_menu_1.setOnClickListener(this);
		rec_menu_2.setOnClickListener(this);
		rec_menu_3.setOnClickListener(this);

		// Define icons
		rec_icon_1 = (ImageView) popupView.findViewById(R.id.rec_icon_1);
		rec_icon_2 = (ImageView) popupView.findViewById(R.id.rec_icon_2);
		rec_icon_3 = (ImageView) popupView.findViewById(R.id.rec_icon_3);
		rec_icon_1.setImageResource(R.drawable.menu_refresh);
		rec_icon_2.setImageResource(R.drawable.file_sort_ascending);
		rec_icon_3.setImageResource(R.drawable.file_sort_ascending);

		// Define text for each menu options
		rec_text_1 = (TextView) popupView.findViewById(R.id.rec_text_1);
		rec_text_2 = (TextView) popupView.findViewById(R.id.rec_text_2);
		rec_text_3 = (TextView) popupView.findViewById(R.id.rec_text_3);
		rec_text_1.setText(R.string.menu_refresh);
		rec_text_2.setText(R.string.menu_sort_date);
		rec_text_3.setText(R.string.menu_sort_date_oldest);
	    
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		
		// Back first closes an open date picker, detected by the visible dim overlay, before the
		// activity gets to handle it.
		if(keycode == KeyEvent.KEYCODE_BACK)
		{
			if (dim_layout.getVisibility() == View.VISIBLE)
			{
				showDatePicker(false);
				return true;
			}
			else
			{
				return super.onKeyDown(keycode, event);
			}
		}
		else
		{
			return super.onKeyDown(keycode, event);
		}
	}
	
	/**
	 * Shows or hides the dim overlay and the picker together. On show it preselects the bound
	 * being edited, or today when that bound is unset. Calendar months are 0-based, so today's
	 * month is made 1-based for display and reduced by one again for updateDate. On hide it greys
	 * out the end-date field while no start date exists, matching the guard in onClick.
	 */
	private void showDatePicker(boolean bShow)
	{
		dim_layout.setVisibility(bShow==true?View.VISIBLE:View.INVISIBLE);
		date_select_layout.setVisibility(bShow==true?View.VISIBLE:View.INVISIBLE);
		if(bShow)
		{
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			
			String todayDate = String.format("오늘 날짜 : %04d. %02d. %02d", year, month, day);
			date_today.setText(todayDate);
			
			switch(date_mode)
			{
			case 0: /* start date */
				if(startDate.year != -1)
				{
					year = startDate.year;
					month = startDate.month;
					day = startDate.day;
				}
				break;
			case 1: /* end date */
				if(endDate.year != -1)
				{
					year = endDate.year;
					month = endDate.month;
					day = endDate.day;
				}
				break;
			}
			
            date_picker.updateDate(year, month-1, day);
            String strDate = String.format("%04d년 %02d월 %02d일", year, month, day);
            title_date.setText(strDate);
		}
		else
		{
			if(startDate.year == -1)
			{
				date_range_end.setBackgroundResource(R.drawable.textview_date_disabled);
				date_range_end.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.date_arrow_disabled, 0);
			}
			else
			{
				date_range_end.setBackgroundResource(R.drawable.textview_date);
				date_range_end.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.date_arrow, 0);				
			}
			
			
		}
	}
	
    @Override
   	public void onPause() {
       super.onPause();
       
		// Runs only on a real finish. The adapter is detached first because the list about to be
		// cleared can be the same object it displays, since unfiltered results reuse the map's
		// list.
		if(isFinishing())
		{
	       rec_list_adapter.setContent(null);
	       rec_list_adapter.notifyDataSetChanged();
		   ArrayList<NASRecordedFile> _recList = MainActivity.mMap_recordFile.get(mCamObj.mCamName);
		   if(_recList != null && _recList.size() > 0)
		   {
			   // Cleared in place, so the map keeps an entry for this camera but it holds zero
			   // files.
			   _recList.clear();
		   }
			   
		}
		
   	}
    
    @Override
   	public void onClick(View v) {
		
		int viewId = v.getId();

		switch (viewId) {
		case R.id.btn_do_menu:
		{
			// Dismiss popup menu
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				// Tapping the menu button while the popup is showing closes it, so the button
				// toggles the menu.
				mPopupWindow.dismiss();
				return;
			}

			// Prepare popup menu
			if(mPopupWindow == null)
			{
				// Built on the first tap only, then reused for every later showing.
				mPopupWindow = new PopupWindow(
						popupView,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
	
				mPopupWindow.setFocusable(true);
				mPopupWindow.setOutsideTouchable(true);
				// A background drawable is set so the popup handles outside touches and the back
				// key.
				mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	
				// Outside touches are consumed here. Every other event is passed on by returning
				// false.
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
			// Show popup menu
			mPopupWindow.showAsDropDown(btn_do_menu);
		}
		break;

		case R.id.nas_files_title:
			finish();
			break;

		case R.id.close_img:
			showDatePicker(false);
			break;

		case R.id.rec_menu_1:
			// Refetches with the current sort order. The progress dialog stays up until a callback
			// or ActionThread hides it.
			mPopupWindow.dismiss();
			showProgress("파일목록을 가져오고 있습니다");
			new GetRecordFileThread(mCamObj, this, this, mIsAscending ? 1 : 0, mbIsNasFiles).execute();
			break;
		case R.id.rec_menu_2:
		case R.id.rec_menu_3:
			mPopupWindow.dismiss();
			// Entry 3 selects ascending and entry 2 descending. Mode 1 then sorts the cached list
			// and writes it back to the map.
			mIsAscending = (viewId == R.id.rec_menu_3) ? true : false;
			new ActionThread(1).execute();
			break;
		case R.id.date_range_start:
			if (dim_layout.getVisibility() == View.VISIBLE)
				return;

			date_mode = 0;
			showDatePicker(true);
			break;
			
		case R.id.date_range_end:
			// The end bound needs a start bound first. Taps are also ignored while the picker is
			// already open.
			if(startDate.year == -1)
				return;
			
			if (dim_layout.getVisibility() == View.VISIBLE)
				return;

			date_mode = 1;
			showDatePicker(true);
			break;
			
		case R.id.date_today:
			// Sets whichever bound is being edited to today, shifting Calendar's 0-based month,
			// then refilters.
			if(date_mode == 0)
			{
				Calendar cal = Calendar.getInstance();
				startDate.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
						cal.get(Calendar.DAY_OF_MONTH));

				String strDate = String.format("%04d-%02d-%02d", startDate.year, startDate.month, startDate.day);
				date_range_start.setText(strDate);				
			}
			else
			{
				Calendar cal = Calendar.getInstance();
				endDate.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
						cal.get(Calendar.DAY_OF_MONTH));

				String strDate = String.format("%04d-%02d-%02d", endDate.year, endDate.month, endDate.day);
				date_range_end.setText(strDate);				
			}
			showDatePicker(false);
			new ActionThread(0).execute();
			break;
			
		/* For Date Picker */
		case R.id.date_confirm:
			if(date_mode == 0)
			{
				// The picker's month is 0-based like Calendar's, so adding 1 stores it 1-based.
				startDate.setDate(date_picker.getYear(), date_picker.getMonth()+1, date_picker.getDayOfMonth());
				String strDate = String.format("%04d-%02d-%02d", startDate.year, startDate.month, startDate.day);
				date_range_start.setText(strDate);
			}
			else
			{
				endDate.setDate(date_picker.getYear(), date_picker.getMonth()+1, date_picker.getDayOfMonth());
				String strDate = String.format("%04d-%02d-%02d", endDate.year, endDate.month, endDate.day);
				date_range_end.setText(strDate);
			}
			showDatePicker(false);
			new ActionThread(0).execute();
			break;

		case R.id.date_all:
			// Resetting both bounds makes ActionThread skip filtering and show the whole list.
			startDate.setDate(-1, -1, -1);
			endDate.setDate(-1, -1, -1);

			date_range_start.setText(R.string.all_days);
			date_range_end.setText("");
			showDatePicker(false);
			new ActionThread(0).execute();
			break;

		}
		
	}

	@Override
	public void OnLocalRecordFileRetrieved_finished(int errorCode,
			ArrayList<NASRecordedFile> result_list, ipCAM_Obj camObj) {
		// On success the new list replaces the map entry and ActionThread rebuilds the view,
		// hiding the progress dialog when it finishes. On failure the dialog is hidden here.
		if(errorCode == 0) {
			MainActivity.mMap_recordFile.put(camObj.mCamName, result_list);
			new ActionThread(0).execute();
		}
		else {
			hideProgress();
			noti_popup(getString(R.string.notification), getString(R.string.no_local_files), NotiPopup.TYPE_CONFIRM, null);
		}
	}

	@Override
	public void OnNASRecordFileRetrieved_finished(int errorCode,
			ArrayList<NASRecordedFile> result_list, ipCAM_Obj camObj) {
		String errorMsg = null;
		
		// Success hands off to ActionThread. Code -5 opens a captcha login with no file, so
		// onCaptchaLoginFinished refetches the list. Other codes set a message for the shared
		// error popup below.
		switch(errorCode) {
		case 0: /* SUCCESS */
			MainActivity.mMap_recordFile.put(camObj.mCamName, result_list);
			new ActionThread(0).execute();
			break;
		case -2:
			errorMsg = "NAS 녹화파일을 가져오지 못하였습니다";
			break;
		case -5:
			/* Invalid Session key - Captcha login required*/
			hideProgress();
			new CaptchaDialog(this, mCamObj, null, this).show();
			break;
		default:
			errorMsg = "NAS와의 통신에 실패하였습니다";
		}
		
		if(errorMsg != null)
		{
			hideProgress();
			noti_popup(getString(R.string.notification), errorMsg, NotiPopup.TYPE_CONFIRM, null);
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		showFiles(position);
	}

	/**
	 * Row index kept between the delete prompt and deleteFile.
	 */
	private int mLastSelectedIdx = 0;
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Builds a header line from the file's date and time for the option popup, followed by the
		// action entries.
		NASRecordedFile _record = record_list.get(position);
		String[] menuList;
		
		StringBuilder line = new StringBuilder();
		line.setLength(0);
		line.append(_record.mDate);
		if(mbIsNasFiles) {
			line.append("  ");
			line.append(_record.mTime);
			// A duration of -1 means none is known, so the minutes suffix is left off.
			if(_record.rec_duration != -1)
				line.append(String.format(" (%02d분)", _record.rec_duration));
			
			// Only cameras with nas_inputtype 0 get the URL-share entry. selectedOptionIndex
			// applies the same check in its case 2.
			if(mCamObj.nas_inputtype == 0)
				menuList = new String[]{line.toString(), this.getString(R.string.menu_show),
						this.getString(R.string.menu_share), this.getString(R.string.menu_url_share),
						this.getString(R.string.cancel)};
			else
				menuList = new String[]{line.toString(), this.getString(R.string.menu_show),
					this.getString(R.string.menu_share), this.getString(R.string.cancel)};
		
			OptionPopup edialog = new OptionPopup(this,
					3, menuList, this, position);
			edialog.show();
			
		}
		else {
			boolean bIsVideo = false;
		
	        // Videos with a known play time get a two-line header with the time and the play time.
	        if(_record.mMediaType == NASRecordedFile.MEDIA_TYPE_VIDEO && _record.mPlayTime != null) {
	        	bIsVideo = true;
				line.append("\n");
				line.append(_record.mTime);
				line.append("  ");
				line.append(_record.mPlayTime);
		 	}
	        else {
	        	bIsVideo = false;
				line.append("  ");
				line.append(_record.mTime);
	        }
	        
			menuList = new String[]{line.toString(), this.getString(R.string.menu_show),
					this.getString(R.string.menu_share_local), this.getString(R.string.menu_delete), this.getString(R.string.cancel)};
			
			OptionPopup edialog = new OptionPopup(this,
					bIsVideo ? 5 : 4, menuList, this, position);
			edialog.show();
		}
		
		return true;
	}
	
	/**
	 * Holder-based adapter over a list that can be null and can be swapped at any time through
	 * setContent. Callers notify after each swap.
	 */
	class camListAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<NASRecordedFile> mCamList;
		private StringBuilder line;
		RequestOptions requestOptions;
		
		public camListAdapter(Context c) {
			mContext = c;
			line = new StringBuilder();
		}

		public void setContent(ArrayList<NASRecordedFile> camList) {
			this.mCamList = camList;
		}

		/**
		 * Returns the number of items
		 */
		public int getCount() {
			// A null list shows as empty rather than failing.
			return mCamList != null ? mCamList.size() : 0;
		}

		/**
		 * Returns the recorded file at position
		 */
		public Object getItem(int position) {
			return mCamList.get(position);
		}

		/**
		 * Returns the ID for a specific position in a list
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Creates ListItem views for each item in the list
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			NASRecordedFile _record;

			// New rows are inflated once and their views cached in a Holder tag. Recycled rows
			// reuse that tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
				convertView = inflater.inflate(R.layout.record_item, null);
				holder = new Holder();
 
				holder.thumbnail_img_frame_layout = (FrameLayout) convertView.findViewById(R.id.thumbnail_img_frame_layout);
				holder.play_icon_img = (ImageView) convertView.findViewById(R.id.play_icon_img);
				holder.thumbnail_img = (ImageView) convertView.findViewById(R.id.thumbnail_img);
				holder.filename_label = (TextView) convertView.findViewById(R.id.filename_label);
				holder.date_label = (TextView) convertView.findViewById(R.id.date_label);
				holder.typeicon_img = (ImageView) convertView.findViewById(R.id.typeicon_img);
				
				// NAS rows never show a thumbnail or date. Because mbIsNasFiles is fixed per
				// activity, hiding them once at inflation also holds for recycled rows.
				if(mbIsNasFiles) {
					holder.thumbnail_img_frame_layout.setVisibility(View.GONE);
					holder.date_label.setVisibility(View.GONE);
				}
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			_record = mCamList.get(position);

			// Alternates backgrounds. Position 0 gives (0+1)%2 = 1 and the odd drawable, and
			// position 1 gives 0 and the even drawable.
			if (((position + 1) % 2) == 0) { // odd position, even row number
				convertView.setBackgroundResource(R.drawable.listitem_even);
			}
			else { // even position, odd row number
				convertView.setBackgroundResource(R.drawable.listitem_odd);
			}
			
			if(!mbIsNasFiles) {
		        boolean bIsVideo = false;
		        if(_record.mMediaType == NASRecordedFile.MEDIA_TYPE_VIDEO) {
		        	holder.typeicon_img.setImageResource(R.drawable.play_video);	/* video */
		        	bIsVideo = true;
		        }
		        else {
		        	holder.typeicon_img.setImageResource(R.drawable.play_picture);	/* picture */
		        	bIsVideo = false;
		        }
		 	
		        holder.filename_label.setText(_record.mDate);
				
		        if(bIsVideo && _record.mPlayTime != null) {
		        	holder.date_label.setText(String.format("%s %s", _record.mTime, _record.mPlayTime));
		 		}
				else {
					holder.date_label.setText(_record.mTime);
				}
		        
				holder.play_icon_img.setVisibility(bIsVideo?View.VISIBLE:View.INVISIBLE);
				// Local rows load a thumbnail from the file path through Glide.
				File srcFile = new File(_record.fullPath);
				int desiredThumbnailWidth = holder.thumbnail_img.getWidth();
				int desiredThumbnailHeight = holder.thumbnail_img.getHeight();
				
				// The options are built once from the first local row's ImageView size and shared
				// by all later rows.
				if(requestOptions == null) {
					requestOptions = new RequestOptions();
					requestOptions = requestOptions.override(desiredThumbnailWidth, desiredThumbnailHeight);
					requestOptions = requestOptions.centerCrop();
				}
				Glide.with(mContext).load(srcFile).apply(requestOptions).into(holder.thumbnail_img);
			}
			else {
				// The shared builder is reset for each row because it lives across getView calls.
				line.setLength(0);
				line.append(_record.mDate);
				line.append("  ");
				line.append(_record.mTime);
				if(_record.rec_duration != -1)
					line.append(String.format(" (%02d분)", _record.rec_duration));
					
				holder.filename_label.setText(line.toString());
			}

			return convertView;
		}
	}

	private class Holder {
		FrameLayout thumbnail_img_frame_layout;
		ImageView thumbnail_img;
		ImageView play_icon_img;
		TextView filename_label;
		TextView date_label;
		ImageView typeicon_img;
	}
  	
    /**
     * Dismisses any dialog still showing before creating a new one, so only the latest is tracked.
     * A null message falls back to the default loading text.
     */
    public void showProgress(String message) {
		if(message == null)
			message = getString(R.string.loading_massage);

		if(progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		
		progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		progress.setTitle("");
		progress.setMessage(message);
		progress.setCancelable(false);
		progress.show();
    }
    
    public void hideProgress() {
    	if(progress != null && progress.isShowing())
			progress.dismiss();
    }
    
	/**
	 * Any returning viewer, whatever the request code, reattaches record_list (detached in
	 * showFiles) and scrolls back to the saved first visible row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		rec_list_adapter.setContent(record_list);
	    rec_list_adapter.notifyDataSetChanged();
	    recListView.setSelection(mFirstVisibleSelectedIndex);
		
	}

    /**
     * Rebuilds the shown list in the background from the cached map entry, optionally sorting it
     * first, then filters by date range. onPostExecute publishes the result.
     */
    class ActionThread extends AsyncTask<Void, Void, Integer>
    {
    	private ArrayList<NASRecordedFile> mResultList;
    	private ArrayList<NASRecordedFile> allSet;
    	private int mMode; /* 0: 일반, 1: 정렬 */
    	
    	ActionThread(int mode)
    	{
    		mMode = mode;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		showProgress("");
    	}
    	
		@Override
		protected Integer doInBackground(Void... params) {
			
			// Mode 1 sorts the list taken from the map. Mode 0 uses the cached list as it is.
			if(mMode == 1)
			{
		    	allSet = Utils.fileSort(MainActivity.mMap_recordFile.get(
		    			mCamObj.mCamName), mIsAscending ? 1 : 0);
			}
			else
			{
		    	allSet = MainActivity.mMap_recordFile.get(mCamObj.mCamName);
			}
			
    		// With no start date set, no filter applies and any end date is ignored; the result is
    		// the map's own list object, not a copy, and stays null when the camera has no entry,
    		// whatever the dates (the adapter then shows zero rows).
    		if(startDate.year == -1 || allSet == null)
    		{
    			mResultList = allSet;
    		}
    		else
    		{
    			mResultList = new ArrayList<NASRecordedFile>();
    			
    			// Bounds become yyyymmdd integers so they compare directly with each record's
    			// nDate. Year Y, month 3, day 5 gives Y*10000 + 305.
    			int startSetKey = Integer.parseInt(String.format("%04d%02d%02d", startDate.year, startDate.month, startDate.day));
    			int endSetKey = -1;
    			if(endDate.year != -1)
    				endSetKey = Integer.parseInt(String.format("%04d%02d%02d", endDate.year, endDate.month, endDate.day));

    			for(NASRecordedFile record : allSet)
    			{
    				// With an end bound the range includes both ends. Without one, every record
    				// from the start date on is kept.
    				if(endSetKey != -1)
    				{
    					if(record.nDate >= startSetKey && record.nDate <= endSetKey)
    					{
    						mResultList.add(record);
    					}
    				}
    				else
    				{
	    				if(record.nDate >= startSetKey)
	    				{
	    					mResultList.add(record);
	    				}
    				}
    			}
    		}
		
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			hideProgress();
			
			// The sorted list is written back so later refilters and refreshes start from the
			// sorted order.
			if(mMode == 1)
			{
				MainActivity.mMap_recordFile.put(mCamObj.mCamName, allSet);
			}
			
	    	// Assigned in onPostExecute, which runs on the main thread where the adapter is
	    	// touched.
	    	record_list = mResultList;
	    	rec_list_adapter.setContent(record_list);
		    rec_list_adapter.notifyDataSetChanged();
		}
    	
    }

	/**
	 * Handles the option chosen for the row at curRecIdx. The cases follow the order of the action
	 * entries built in onItemLongClick.
	 */
	@Override
	public void selectedOptionIndex(int selectedRow, int curRecIdx) {
		NASRecordedFile record_info = record_list.get(curRecIdx);

		if(mbIsNasFiles)
		{
			switch(selectedRow)
			{
			case 0: /* 파일 보기 */
				showFiles(curRecIdx);
				break;
				
			case 1: /* 파일 다운로드 */
				new DownloadNASRecFile(this, mCamObj, record_info).show();
				
				break;
				
			case 2: /* 공유하기 */
				// Acts only for nas_inputtype 0, the same cameras that were offered the URL-share
				// entry.
				if(mCamObj.nas_inputtype == 0)
				{
					new secureURLDialog(this, mCamObj, record_info, this).show();
				}
				break;
			}
		}
		else
		{
			switch(selectedRow)
			{
			case 0:
				showFiles(curRecIdx);
				break;
				
			case 1:
				File file= new File(record_info.fullPath);
				Utils.runFileShare(this, file);
				break;
			case 2:
				// The index is stored because the confirm listener runs later, once the prompt is
				// answered.
				mLastSelectedIdx = curRecIdx;
				noti_popup(this.getString(R.string.notification), "파일을 삭제하시겠습니까?",
						NotiPopup.TYPE_YESNO, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								mNotiPopup.dismiss();
								deleteFile();
							}
						});
				break;
			}
		}
	}
	
	/**
	 * Deletes the local file at mLastSelectedIdx. On success the list is refetched; on failure
	 * only a toast is shown and the list is left unchanged.
	 */
	private void deleteFile()
	{
		NASRecordedFile record_info = record_list.get(mLastSelectedIdx);
		
		File file = new File(record_info.fullPath);
		
		boolean bResult = file.delete();
		if(bResult)
		{
			Toast.makeText(this, R.string.file_delete_success, Toast.LENGTH_SHORT).show();
			showProgress("파일목록을 가져오고 있습니다");
			new GetRecordFileThread(mCamObj, this, this, mIsAscending ? 1 : 0, mbIsNasFiles).execute();
		}
		else
		{
			Toast.makeText(this, R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSecureURLFinished(int errorCode, String url, NASRecordedFile camFile) {
		switch(errorCode) {
		case GetSecureURL.URL_SUCCESS:
			// A success without a URL does nothing.
			if(url == null)
				return;
			
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			// The shared text is the camera's NAS base URL joined to the returned path with a
			// slash.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, mCamObj.NasURL + "/" + url);
			sharingIntent.setType("text/plain");
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.send_secure_url)));
			break;
		// This captcha login carries the file, so onCaptchaLoginFinished retries the URL request
		// afterwards.
		case GetSecureURL.URL_NEED_CAPTCHA:
			new CaptchaDialog(this, mCamObj, camFile, this).show();
			break;
		default:
			noti_popup(getString(R.string.notification), "NAS와의 통신에 실패하였습니다", NotiPopup.TYPE_CONFIRM, null);
			break;
		}
	}

	@Override
	public void onCaptchaLoginFinished(int loginResult, NASRecordedFile camFile) {
		// A result of -1 always reports failure. A null camFile means the login came from a list
		// fetch, so only a result of 0 refetches the NAS list. A non-null file means the login
		// came from URL sharing, which is retried for any result other than -1.
		if(loginResult == -1)
		{
			noti_popup(getString(R.string.notification), "NAS와의 통신에 실패하였습니다", NotiPopup.TYPE_CONFIRM, null);
			return;
		}
		
		if(camFile == null)
		{
			if(loginResult == 0)
			{
				showProgress("파일목록을 가져오고 있습니다");
				new GetRecordFileThread(mCamObj, this, this, mIsAscending ? 1 : 0, true).execute();
			}
			else
			{
				noti_popup(getString(R.string.notification), "NAS와의 통신에 실패하였습니다", NotiPopup.TYPE_CONFIRM, null);
			}
		}
		else
		{
			new GetSecureURL(mCamObj, camFile, this).execute();
		}
	}

	@Override
	public void onURLShareExpireDuration(String expire_time, NASRecordedFile camFile) {
		// The chosen expiry is stored on the camera object before the URL request is started with
		// that object.
		mCamObj.m_expiry_time = expire_time;
		new GetSecureURL(mCamObj, camFile, this).execute();
	}

	protected NotiPopup mNotiPopup;
	/**
	 * Keeps the popup in mNotiPopup so the delete confirm listener can dismiss it. A confirm
	 * action is attached only to yes/no popups.
	 */
	protected void noti_popup(String title, String data, int mode, View.OnClickListener onConfirmAction)
	{
		mNotiPopup = new NotiPopup(this, title, data, mode);
		
		if(mode == NotiPopup.TYPE_YESNO && onConfirmAction != null ) {
			mNotiPopup.setConfirmClickListener(onConfirmAction);
		}
		
		mNotiPopup.show();
	}
	
	/**
	 * Saves the scroll position and opens the NAS player or the local image viewer at the chosen
	 * index. It then detaches the list from the adapter until onActivityResult restores it.
	 */
	private void showFiles(int curRecIdx)
	{
		mFirstVisibleSelectedIndex = recListView.getFirstVisiblePosition();
		
		if(mbIsNasFiles)
		{
			Intent i = new Intent(this, FilePlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("camObj", mCamObj);
			i.putExtras( bundle );
			i.putExtra("selected_idx", curRecIdx);
			i.putExtra("isNASFiles", true);
			startActivityForResult(i, 1024);
		}
		else
		{
			Intent i = new Intent(this, ImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("camObj", mCamObj);
			i.putExtras( bundle );
			i.putExtra("selected_idx", curRecIdx);
			i.putExtra("isNASFiles", false);
			startActivityForResult(i, 1024);
		}
		
		rec_list_adapter.setContent(null);
	    rec_list_adapter.notifyDataSetChanged();
	}
	
}
