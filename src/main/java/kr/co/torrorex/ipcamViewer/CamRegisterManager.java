/*
 * Runs the slide-in panel that adds IP cameras in three ways (cameras found by a network search,
 * cameras typed in by hand, and cameras imported from a NAS after logging in), and also shows or
 * edits cameras that are already registered. setMode picks one of the six integer modes (0 to 5),
 * shows the matching form, and nearly every later handler branches on mMode. The network search,
 * the account check, the NAS login, captcha loading and NAS import each run off the UI thread and
 * report back through a callback or an AsyncTask's UI-thread hook. Finished cameras go to
 * MainActivity.registerCAM_to_DB, and exitRegisterManager hides the panel. initLayout must run
 * before setMode or any handler, because every view field is bound there.
 */
package kr.co.torrorex.ipcamViewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import kr.co.torrorex.ipcamViewer.utils.NotiPopup;
import kr.co.torrorex.ipcamViewer.utils.OnVIF_Result;

/**
 * One instance is the listener for list taps, every button click, search results and stream-URI
 * results, so a single onClick switch keyed on view id dispatches all buttons in every form.
 */
public class CamRegisterManager implements OnItemClickListener, OnVIF_Result, OnWSDiscoverResult, OnClickListener
{
	/**
	 * Owning activity, used for strings, popups, the progress indicator, the name check isCamExist
	 * and the database call registerCAM_to_DB.
	 */
	MainActivity mMain;

	/**
	 * Camera whose data the visible form shows. In modes 0 and 3 it is an element of
	 * discovered_list, so writes to it change that list entry. Mode 1 uses a new blank object, and
	 * mode 5 uses the caller's object itself.
	 */
	ipCAM_Obj mSelectedCAMObj = null;
	/**
	 * Position of the highlighted list row, or -1 for none; CamAdapter reads it on every bind to
	 * choose the row colour and icon.
	 */
	int mLastSelectedIndex = -1;
	/**
	 * Captcha image downloaded by CaptchaThread; releaseBitmap clears it from the view and
	 * recycles it.
	 */
	Bitmap bitmap;

	/**
	 * One flag is shared by the show-password toggles of both the manual form and the
	 * discovered-camera form, so toggling one form flips the stored state for the other as well.
	 */
	boolean bShow_PW = false;
	/**
	 * While false, registerDB ignores the path field and stores a null source.
	 */
	boolean bUse_Source = false;
	/**
	 * While false, registerDB stores null for the camera id and password and sets bUseAuth to
	 * false.
	 */
	boolean bUse_Account = false;
	/**
	 * True only between CaptchaThread's onPreExecute and onPostExecute; isClosable refuses to
	 * close the panel while it is set.
	 */
	boolean mbThreadIsRunning = false;
	/**
	 * Current mode as set by setMode; the meaning of each value follows the case labels there.
	 */
	int mMode;
	/**
	 * Selected protocol radio; registerDB turns true into nUseStreamHttp 0 and false into 1.
	 */
	boolean mbUseRtsp = true;

	/**
	 * Base of the NAS name lookup request; LoginProcess appends the typed NAS name and parses the
	 * reply's second line for the port.
	 */
	private final String ipdiskurl = "http://www.ddns.example/lookup/lookup.php?userid=";
	/**
	 * NAS connection state kept across login attempts: address, input type, port, account, session
	 * id, login type, firmware number and captcha name. The login form fills it, LoginProcess
	 * completes it, and registerDB copies it into every imported camera.
	 */
	EFMNas mNasDevice;
	boolean bNAS_ShowPW = false;
	boolean bNAS_UseDefaultPort = false;
	boolean bCheckAll_NAS_CAM = false;
	/**
	 * Positions in discovered_list of the checked NAS cameras, in the order they were checked. The
	 * values are boxed positions, so removal goes by the index that indexOf returns and never by
	 * the position itself.
	 */
	ArrayList<Integer> nascam_checklist = new ArrayList<Integer>();

	/**
	 * Created on the thread that builds the manager, so runnables posted here run on that thread;
	 * it only delays the captcha scroll.
	 */
	final Handler handler = new Handler();

	// list item display
	String prefix_model;
	String prefix_ipaddr;
	/**
	 * Background colour of the highlighted row.
	 */
	int selectedColor;
	/**
	 * Top padding in pixels, used for the title and for model rows; it is derived from the screen
	 * density in the constructor.
	 */
	int paddingTop;

	// form scroll views
	ScrollView cam_register_form_layout;
	ScrollView cam_register_auto_form_layout;
	ScrollView nas_login_form_layout;


	// protocol radio buttons
	ImageView rtsp_check_image;
	ImageView http_check_image;

	// header and camera list
	TextView title;
	ImageButton close_btn;
	ImageButton checkall_nascam;
	TextView title_nas_addr;
	LinearLayout research_layout;
	ListView discovered_cam_listview;
	ArrayList<ipCAM_Obj> discovered_list;
	CamAdapter adapter;

	// streaming protocol
	LinearLayout streaming_protocol_layout;
	LinearLayout rtsp_layout;
	LinearLayout http_layout;

	// manual camera form
	LinearLayout source_use_layout;
	LinearLayout account_use_layout;
	LinearLayout  password_show_layout;
	ImageView img_source_path;
	ImageView img_use_acount;
	ImageView img_show_password;
	EditText edit_cam_name;
	EditText edit_cam_addr;
	EditText edit_cam_port;
	EditText edit_cam_source;
	EditText edit_cam_id;
	EditText edit_cam_pw;
	LinearLayout cam_register_btn_layout;
	Button cam_register_btn;
	Button cam_register_cancel_btn;


	// discovered camera form
	LinearLayout password_auto_show_layout;
	Button  cam_auto_register_btn;
	Button  cam_auto_register_cancel_btn;
	Button  confirm_auto_account_btn;
	ImageView img_auto_show_password;

	EditText edit_auto_cam_name;
	EditText edit_auto_cam_addr;
	EditText edit_auto_cam_port;
	EditText edit_auto_cam_source;	//path
	EditText edit_auto_cam_id;
	EditText edit_auto_cam_pw;


	// NAS login form
	TextView label_nas_addr_type;
	ImageView nas_show_pw_img;
	LinearLayout nas_layout_addr_type;
	LinearLayout nas_layout_check_port;
	LinearLayout nas_layout_show_pw;
	EditText serverList_edit_nas_addr;
	TextView label_nas_port;
	LinearLayout severList_layout_port;
	EditText serverList_edit_nas_port;
	EditText serverList_edit_nas_usrid;
	EditText serverList_edit_nas_usrpw;
	Button nas_login_btn;
	Button nas_login_cancel;
	ImageView check_port_layout_img;

	// captcha
	LinearLayout login_captcha_layout;
	ImageView refresh_captcha_image;
	Button refresh_captcha_refresh_btn;
	EditText refresh_captcha_code;
	ProgressBar waiting;

	// keyboard
	InputMethodManager imm;

	/**
	 * Reads resources and system services only; no view is touched until initLayout.
	 */
	public CamRegisterManager(MainActivity mainActivity) {
		mMain = mainActivity;

		prefix_model = mMain.getString(R.string.cam_model);
		prefix_ipaddr = mMain.getString(R.string.cam_ip_addr);
		selectedColor = Color.parseColor("#d5e199");
		// Converts 3 dp to pixels by scaling with densityDpi over the default 160 dpi, then
		// truncating. For example, 480 dpi gives 3 * 3.0 = 9 px and 240 dpi gives 4.5, cast down
		// to 4 px.
		paddingTop = (int) (3.0f * ((float)mMain.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
		// Each manager starts with fresh NAS state; setMode(2) clears it again before every login.
		mNasDevice = new EFMNas();
		imm = (InputMethodManager)mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Binds every view of the given panel and wires the listeners. Height is the panel height in
	 * pixels and sizes the list. It also resets the list, the protocol choice and the button
	 * states of the discovered-camera form, so calling it again gives a fresh panel.
	 */
	public void initLayout(LinearLayout view, int Height)
	{
		// Starts with no captcha load marked as running, which isClosable checks.
		mbThreadIsRunning = false;

		title = (TextView) view.findViewById(R.id.title);
		title_nas_addr = (TextView) view.findViewById(R.id.title_nas_addr);
		checkall_nascam = (ImageButton)view.findViewById(R.id.checkall_nascam);
		close_btn = (ImageButton) view.findViewById(R.id.close_btn);
		research_layout = (LinearLayout) view.findViewById(R.id.research_layout);

		// header listeners
		close_btn.setOnClickListener(this);
		research_layout.setOnClickListener(this);

		//listview
		discovered_cam_listview = (ListView) view.findViewById(R.id.discovered_cam_listview);
		discovered_cam_listview.setOnItemClickListener(this);
		// A new list for each layout. CamAdapter reads the discovered_list field on every call, so
		// later reassignments in onDiscoveredResult and LoginProcess are seen without building a
		// new adapter.
		discovered_list = new ArrayList<ipCAM_Obj>();
		adapter = new CamAdapter();
		discovered_cam_listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// scroll views
		cam_register_form_layout = (ScrollView)view.findViewById(R.id.cam_register_form_layout);
		cam_register_auto_form_layout = (ScrollView)view.findViewById(R.id.cam_register_auto_form_layout);
		nas_login_form_layout = (ScrollView)view.findViewById(R.id.nas_login_form_layout);

		// list height
		ViewGroup.LayoutParams lp = discovered_cam_listview.getLayoutParams();
		// The list takes 30% of the panel height, rounded. For example, Height 1600 gives 480 px
		// and 1001 gives 300.3, rounded to 300.
		lp.height = Math.round(Height * 0.3f);
		discovered_cam_listview.setLayoutParams(lp);

		/*
		 * NAS login
		 * */
		label_nas_port = (TextView)nas_login_form_layout.findViewById(R.id.label_nas_port);
		severList_layout_port = (LinearLayout)nas_login_form_layout.findViewById(R.id.severList_layout_port);
		nas_layout_addr_type = (LinearLayout)nas_login_form_layout.findViewById(R.id.nas_layout_addr_type);
		nas_layout_check_port = (LinearLayout)nas_login_form_layout.findViewById(R.id.nas_layout_check_port);
		nas_layout_show_pw = (LinearLayout)nas_login_form_layout.findViewById(R.id.nas_layout_show_pw);
		serverList_edit_nas_addr = (EditText)nas_login_form_layout.findViewById(R.id.serverList_edit_nas_addr);
		serverList_edit_nas_port = (EditText)nas_login_form_layout.findViewById(R.id.serverList_edit_nas_port);
		serverList_edit_nas_usrid = (EditText)nas_login_form_layout.findViewById(R.id.serverList_edit_nas_usrid);
		serverList_edit_nas_usrpw = (EditText)nas_login_form_layout.findViewById(R.id.serverList_edit_nas_usrpw);
		login_captcha_layout = (LinearLayout)nas_login_form_layout.findViewById(R.id.login_captcha_layout);
		refresh_captcha_image = (ImageView)nas_login_form_layout.findViewById(R.id.refresh_captcha_image);
		refresh_captcha_code = (EditText)nas_login_form_layout.findViewById(R.id.refresh_captcha_code);

		// scroll the captcha area into view once the keyboard is up
		refresh_captcha_code.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						handler.postDelayed(captchaLocationRunnable,300);
						break;
				}
				return false;
			}
		});
		waiting = (ProgressBar)nas_login_form_layout.findViewById(R.id.waiting);
		refresh_captcha_refresh_btn = (Button)nas_login_form_layout.findViewById(R.id.refresh_captcha_refresh_btn);
		refresh_captcha_refresh_btn.setOnClickListener(this);
		// A private IME option; keyboards that do not recognise the string ignore it, so it is
		// only a hint for the starting input mode.
		serverList_edit_nas_addr.setPrivateImeOptions("defaultInputmode=english;");
		serverList_edit_nas_usrid.setPrivateImeOptions("defaultInputmode=english;");
		serverList_edit_nas_usrpw.setPrivateImeOptions("defaultInputmode=english;");

		label_nas_addr_type = (TextView)nas_login_form_layout.findViewById(R.id.label_nas_addr_type);
		nas_login_btn = (Button)nas_login_form_layout.findViewById(R.id.nas_login_btn);
		nas_login_cancel = (Button)nas_login_form_layout.findViewById(R.id.nas_login_cancel);
		check_port_layout_img = (ImageView)nas_login_form_layout.findViewById(R.id.check_port_layout_img);
		nas_show_pw_img = (ImageView)nas_login_form_layout.findViewById(R.id.nas_show_pw_img);
		nas_layout_addr_type.setOnClickListener(this);
		nas_layout_check_port.setOnClickListener(this);
		nas_layout_show_pw.setOnClickListener(this);
		nas_login_btn.setOnClickListener(this);
		nas_login_cancel.setOnClickListener(this);
		checkall_nascam.setOnClickListener(this);


		// manual camera registration
		edit_cam_name = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_name);
		edit_cam_addr = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_addr);
		edit_cam_port = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_port);
		edit_cam_source = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_source);
		edit_cam_id = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_id);
		edit_cam_pw = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_pw);
		edit_cam_addr.setPrivateImeOptions("defaultInputmode=english;");
		edit_cam_source.setPrivateImeOptions("defaultInputmode=english;");
		edit_cam_id.setPrivateImeOptions("defaultInputmode=english;");
		edit_cam_pw.setPrivateImeOptions("defaultInputmode=english;");

		source_use_layout = (LinearLayout)cam_register_form_layout.findViewById(R.id.source_use_layout);
		account_use_layout = (LinearLayout)cam_register_form_layout.findViewById(R.id.account_use_layout);
		password_show_layout = (LinearLayout)cam_register_form_layout.findViewById(R.id.password_show_layout);
		img_source_path = (ImageView) cam_register_form_layout.findViewById(R.id.img_source_path);
		img_use_acount = (ImageView) cam_register_form_layout.findViewById(R.id.img_use_acount);
		img_show_password = (ImageView) cam_register_form_layout.findViewById(R.id.img_show_password);

		cam_register_btn_layout = (LinearLayout)cam_register_form_layout.findViewById(R.id.cam_register_btn_layout);
		cam_register_btn = (Button)cam_register_form_layout.findViewById(R.id.cam_register_btn);
		cam_register_cancel_btn = (Button)cam_register_form_layout.findViewById(R.id.cam_register_cancel_btn);

		source_use_layout.setOnClickListener(this);
		account_use_layout.setOnClickListener(this);
		password_show_layout.setOnClickListener(this);
		cam_register_btn.setOnClickListener(this);
		cam_register_cancel_btn.setOnClickListener(this);

		/*
		 *
		 * discovered camera registration
		 * */
		edit_auto_cam_name = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_name);
		edit_auto_cam_addr = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_addr);
		edit_auto_cam_port = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_port);
		edit_auto_cam_source  = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_source);
		edit_auto_cam_id = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_id);
		edit_auto_cam_pw = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_pw);
		password_auto_show_layout =  (LinearLayout) cam_register_auto_form_layout.findViewById(R.id.password_auto_show_layout);
		img_auto_show_password = (ImageView) cam_register_auto_form_layout.findViewById(R.id.img_auto_show_password);
		cam_auto_register_btn  = (Button) cam_register_auto_form_layout.findViewById(R.id.cam_auto_register_btn);
		cam_auto_register_cancel_btn  = (Button) cam_register_auto_form_layout.findViewById(R.id.cam_auto_register_cancel_btn);
		confirm_auto_account_btn  = (Button) cam_register_auto_form_layout.findViewById(R.id.confirm_auto_account_btn);

		password_auto_show_layout.setOnClickListener(this);
		cam_auto_register_btn.setOnClickListener(this);
		cam_auto_register_cancel_btn.setOnClickListener(this);
		confirm_auto_account_btn.setOnClickListener(this);

		// Address, port and path of a discovered camera come from the search and from
		// onVIF_result, so the user cannot edit them here.
		edit_auto_cam_addr.setEnabled(false);
		edit_auto_cam_port.setEnabled(false);
		edit_auto_cam_source .setEnabled(false);

		// Registration stays disabled until the account check in onVIF_result succeeds, which
		// flips both buttons.
		confirm_auto_account_btn.setEnabled(true);
		cam_auto_register_btn.setEnabled(false);

		// RTSP is the default protocol until a camera's stored value or a radio tap changes it.
		mbUseRtsp = true;

		streaming_protocol_layout = (LinearLayout)cam_register_form_layout.findViewById(R.id.streaming_protocol_layout);
		rtsp_layout = (LinearLayout)cam_register_form_layout.findViewById(R.id.rtsp_layout);
		http_layout = (LinearLayout)cam_register_form_layout.findViewById(R.id.http_layout);
		rtsp_check_image = (ImageView) cam_register_form_layout.findViewById(R.id.rtsp_check_image);
		http_check_image = (ImageView) cam_register_form_layout.findViewById(R.id.http_check_image);
		rtsp_layout.setOnClickListener(this);
		http_layout.setOnClickListener(this);
	}

	/**
	 * obj is read only in modes 4 and 5 and must not be null there; LoginProcess passes null for
	 * mode 3. The method only toggles visibility and fills forms, except that mode 0 may start a
	 * search.
	 */
	public void setMode(int mode, ipCAM_Obj obj)
	{
		mMode = mode;
		// Clears the highlight. Callers that load a list (onDiscoveredResult, LoginProcess) set
		// row 0 again afterwards.
		mLastSelectedIndex = -1;

		cam_register_btn.setText(mMode == 5 ? R.string.menu_modify : R.string.add_cam_btn);
		edit_cam_addr.setEnabled(true);

		// Both sections are hidden first, and only the cases that need them show them again, so a
		// previous mode cannot leave them visible.
		cam_register_auto_form_layout.setVisibility(View.GONE);
		streaming_protocol_layout.setVisibility(View.GONE);

		switch(mMode)
		{
			// discovered camera registration
			case 0 :

				// header
				checkall_nascam.setVisibility(View.GONE);
				title_nas_addr.setVisibility(View.GONE);

				// list view
				research_layout.setVisibility(View.VISIBLE);
				discovered_cam_listview.setVisibility(View.VISIBLE);
				title.setPadding(0, 0, 0, 0);
				title.setText(R.string.reg_title_auto);


				// A search runs only when the list is empty, so coming back to mode 0 keeps
				// earlier results; the research row forces a new search.
				if (discovered_list.size() <= 0)
					startDiscovery();

				// manual form
				cam_register_form_layout.setVisibility(View.GONE);
				cam_register_btn_layout.setVisibility(View.GONE);
				nas_login_form_layout.setVisibility(View.GONE);

				// discovered camera form
				cam_register_auto_form_layout.setVisibility(View.VISIBLE);

				break;
			// manual camera registration
			case 1:
				// header
				checkall_nascam.setVisibility(View.GONE);
				title_nas_addr.setVisibility(View.GONE);

				// list view
				research_layout.setVisibility(View.GONE);
				discovered_cam_listview.setVisibility(View.GONE);
				title.setPadding(0, 0, 0, 0);
				title.setText(R.string.reg_title_manual);

				// manual form
				cam_register_form_layout.setVisibility(View.VISIBLE);
				cam_register_btn_layout.setVisibility(View.VISIBLE);
				nas_login_form_layout.setVisibility(View.GONE);

				// protocol selection
				streaming_protocol_layout.setVisibility(View.VISIBLE);
				rtsp_layout.setEnabled(true);
				http_layout.setEnabled(true);

				// A blank object becomes the target that registerDB fills; fillForm shows whatever
				// defaults a new object carries.
				mSelectedCAMObj = new ipCAM_Obj();
				fillForm(mSelectedCAMObj, false);

				break;
			// NAS login
			case 2:
				research_layout.setVisibility(View.GONE);
				checkall_nascam.setVisibility(View.GONE);
				title_nas_addr.setVisibility(View.GONE);
				discovered_cam_listview.setVisibility(View.GONE);

				title.setPadding(0, 0, 0, 0);
				title.setText(R.string.add_cam_from_nas);
				cam_register_form_layout.setVisibility(View.GONE);
				nas_login_form_layout.setVisibility(View.VISIBLE);
				login_captcha_layout.setVisibility(View.GONE);

				// captcha
				mNasDevice.clear();
				refresh_captcha_code.setText("");

				break;
			// NAS camera list
			case 3 :

				checkall_nascam.setVisibility(View.VISIBLE);
				title_nas_addr.setVisibility(View.VISIBLE);
				discovered_cam_listview.setVisibility(View.VISIBLE);

				title.setPadding(0, paddingTop, 0, 0);
				title.setText(R.string.reg_title_nas);
				// Input type 0 means the typed value is a service name that becomes a host name
				// when a fixed domain suffix is appended; any other type shows the address as
				// typed.
				String nas_addr_url = mNasDevice.nas_inputtype == 0 ?
						mNasDevice.nas_addr + ".ipdisk.co.kr" : mNasDevice.nas_addr;
				title_nas_addr.setText(nas_addr_url);

				cam_register_form_layout.setVisibility(View.VISIBLE);
				cam_register_btn_layout.setVisibility(View.VISIBLE);

				nas_login_form_layout.setVisibility(View.GONE);
				break;

			// NAS camera details (read only)
			case 4:
				checkall_nascam.setVisibility(View.GONE);
				title_nas_addr.setVisibility(View.VISIBLE);
				research_layout.setVisibility(View.GONE);
				discovered_cam_listview.setVisibility(View.GONE);

				title.setPadding(0, paddingTop, 0, 0);
				title.setText(obj.mCamName);
				String nas_addr_url2 = "NAS\uc8fc\uc18c: ";
				// Same suffix rule as mode 3, but read from the fields stored on the camera
				// itself, because mNasDevice may hold a different NAS.
				if(obj.nas_inputtype == 0)
					nas_addr_url2 += (obj.nas_addr + ".ipdisk.co.kr");
				else
					nas_addr_url2 += obj.nas_addr;
				title_nas_addr.setText(nas_addr_url2);

				cam_register_form_layout.setVisibility(View.VISIBLE);
				cam_register_btn_layout.setVisibility(View.GONE);
				streaming_protocol_layout.setVisibility(View.VISIBLE);
				// protocol cannot be changed
				rtsp_layout.setEnabled(false);
				http_layout.setEnabled(false);

				nas_login_form_layout.setVisibility(View.GONE);
				// Read-only: the fields are disabled and the check icons use the disabled
				// drawables inside fillForm.
				fillForm(obj, true);
				break;
			// camera modification
			case 5:
				checkall_nascam.setVisibility(View.GONE);
				title_nas_addr.setVisibility(View.GONE);
				research_layout.setVisibility(View.GONE);
				discovered_cam_listview.setVisibility(View.GONE);
				nas_login_form_layout.setVisibility(View.GONE);
				title.setPadding(0, 0, 0, 0);
				title.setText(obj.mCamName);

				// manual form
				cam_register_form_layout.setVisibility(View.VISIBLE);
				cam_register_btn_layout.setVisibility(View.VISIBLE);
				streaming_protocol_layout.setVisibility(View.VISIBLE);
				rtsp_layout.setEnabled(true);
				http_layout.setEnabled(true);

				// mSelectedCAMObj is the caller's own object, so registerDB in mode 5 edits it in
				// place and can compare the typed name with its stored mCamName.
				fillForm(obj, false);
				mSelectedCAMObj = obj;
				break;
		}
	}

	/**
	 * Rebuilds the checked set from scratch. Selecting all stores every position, for example
	 * three rows give [0, 1, 2]; deselecting leaves it empty.
	 */
	private void selectAll_From_NAS(boolean bSelectAll)
	{
		nascam_checklist.clear();

		if(bSelectAll)
		{
			int nItemCount = discovered_list.size();
			for(int i = 0; i < nItemCount; i++)
			{
				nascam_checklist.add(i);
			}
		}

		checkall_nascam.setImageResource(bSelectAll? R.drawable.btn_bcheck_check :R.drawable.btn_bcheck_uncheck);
		// Redraws every row so each check icon follows the new set.
		adapter.notifyDataSetChanged();
	}


	/**
	 * Highlights the tapped row and loads it into the form that fits the mode.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// another item touched while registering a discovered camera: keep the edits of the current one
		if(mMode == 0 && mSelectedCAMObj != null && mLastSelectedIndex != -1)
		{
			hideKeyboard();
			// mSelectedCAMObj still points at the previously shown camera here, so the typed
			// values are saved into it before the selection moves. That keeps edits when the user
			// switches rows and later returns.
			mSelectedCAMObj.mCamName = edit_auto_cam_name.getText().toString();
			int port = -1;
			try {
				// An empty or non-numeric port stays -1, which fillForm_Auto later shows as an
				// empty field.
				port = Integer.parseInt(edit_auto_cam_port.getText().toString());
			} catch (Exception e) {
			}
			mSelectedCAMObj.port = port;
			mSelectedCAMObj.strSource = edit_auto_cam_source.getText().toString();
			mSelectedCAMObj.mCam_ID = edit_auto_cam_id.getText().toString();
			mSelectedCAMObj.mCam_PW = edit_auto_cam_pw.getText().toString();

			// The highlight and the selected object move to the tapped row only after the old row
			// has been saved.
			mLastSelectedIndex = position;
			adapter.notifyDataSetChanged();

			mSelectedCAMObj = discovered_list.get(position);
			fillForm_Auto(mSelectedCAMObj, false);
			return;
		}

		// the form is read only for the NAS camera list
		mLastSelectedIndex = position;
		adapter.notifyDataSetChanged();

		mSelectedCAMObj = discovered_list.get(position);
		fillForm(mSelectedCAMObj, mMode == 3);

	}

	/**
	 * Resets the discovered-camera form and the list, then searches on a new thread. Results come
	 * back through onDiscoveredResult, which also hides the progress shown here.
	 */
	public void startDiscovery()
	{
		hideKeyboard();

		// cam auto
		bShow_PW = false;
		edit_auto_cam_name.setText("");
		edit_auto_cam_addr.setText("");
		edit_auto_cam_port.setText("");
		edit_auto_cam_source.setText("");
		edit_auto_cam_id.setText("");
		edit_auto_cam_pw.setText("");
		confirm_auto_account_btn.setEnabled(true);
		cam_auto_register_btn.setEnabled(false);
		img_auto_show_password.setImageResource(R.drawable.btn_bcheck_uncheck);
		// The password field is put back to masked text so it matches bShow_PW, which was just
		// cleared.
		edit_auto_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// The list is emptied before the search starts, so the rows from an earlier search vanish
		// at once.
		discovered_list.clear();
		adapter.notifyDataSetChanged();

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The search runs on its own thread so network work never blocks the UI thread; it
				// reports to this manager when done.
				NetworkUtils.discoverDevices(CamRegisterManager.this);
			}
		}).start();
		mMain.showProgress("IP CAM\uc744 \uac80\uc0c9 \uc911 \uc785\ub2c8\ub2e4");
	}




	// checks the account of the selected camera by requesting its stream URI
	public void getStreamingUri()
	{
		// Nothing to check without search results or a selected camera.
		if(discovered_list.size() <= 0)return;
		if(mSelectedCAMObj == null) return;

		hideKeyboard();
		mSelectedCAMObj.mCam_ID = edit_auto_cam_id.getText().toString();
		mSelectedCAMObj.mCam_PW = edit_auto_cam_pw.getText().toString();

		mMain.showProgress("\uacc4\uc815/\uc554\ud638\ub97c \ud655\uc778 \uc911 \uc785\ub2c8\ub2e4");
		OnVIF_StreamURL streamUri = new OnVIF_StreamURL(mMain, mSelectedCAMObj, this);
		streamUri.execute();
	}

	/**
	 * Success needs result 0 and a non-null URI. HTTP 400 or 401 shows the wrong-account popup,
	 * and any other failure shows the communication-failure popup.
	 */
	@Override
	public void onVIF_result(int result, String strMediaUri)
	{
		mMain.hideProgress();

		if(result != 0 || strMediaUri == null)
		{
			if(result == HttpURLConnection.HTTP_BAD_REQUEST || result == HttpURLConnection.HTTP_UNAUTHORIZED)
				mMain.noti_popup("\uc54c\ub9bc", "CAM\uc758 \uacc4\uc815 \ub610\ub294 \uc554\ud638\uac00 \ud2c0\ub9bd\ub2c8\ub2e4", NotiPopup.TYPE_CONFIRM, null);
			else
				mMain.noti_popup("\uc54c\ub9bc", "CAM\uacfc\uc758 \ud1b5\uc2e0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4", NotiPopup.TYPE_CONFIRM, null);

			return;
		}

		int _port = -1;
		String _Source = "";
		String strPort = "";
		String url = "";
		if(strMediaUri.startsWith("rtsp://"))
		{
			_port = 0;
			strPort = "554";
			url = strMediaUri.replace("rtsp://", "");
			// The stream protocol is recorded on the object at once; registerDB sets the same
			// value again.
			mSelectedCAMObj.nUseStreamHttp = 0; // rtsp
		}

		if(_port == 0)
		{
			// The port is the text between the first colon and the next slash after it. If there
			// is no colon, or no slash after it, the default "554" stays.
			int firstIndexOfColon = url.indexOf(':');
			if (firstIndexOfColon != -1) {
				int indexOfPathStart = url.indexOf("/", firstIndexOfColon);
				if (indexOfPathStart != -1) {
					strPort = url.substring(firstIndexOfColon + 1, indexOfPathStart);
				}
			}

			// The source is everything after the first slash, with no leading slash. A URI with no
			// slash keeps an empty source.
			int indexOfSlash = url.indexOf("/");
			if(indexOfSlash != -1)
				_Source = url.substring(indexOfSlash+1, url.length());

			try {
				_port = Integer.parseInt(strPort);
			} catch (Exception e) {
			}

			edit_auto_cam_source.setText(_Source);
			edit_auto_cam_port.setText(strPort);

			// Marks the camera as verified; fillForm_Auto reads this flag to restore the locked
			// fields and button states when the user returns to this row.
			mSelectedCAMObj.bIsConnectivity_OK = true;
			edit_auto_cam_id.setEnabled(false);
			edit_auto_cam_pw.setEnabled(false);
			confirm_auto_account_btn.setEnabled(false);
			cam_auto_register_btn.setEnabled(true);

			mMain.noti_popup("\uc54c\ub9bc", "\uacc4\uc815/\uc554\ud638\uac00 \ud655\uc778 \ub418\uc5c8\uc2b5\ub2c8\ub2e4", NotiPopup.TYPE_CONFIRM, null);
		}
		else
			mMain.noti_popup("\uc54c\ub9bc", "CAM\uacfc\uc758 \ud1b5\uc2e0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4", NotiPopup.TYPE_CONFIRM, null);
	}

	/**
	 * Called on the search thread, so all view and field updates are posted to the UI thread.
	 */
	@Override
	public void onDiscoveredResult(final ArrayList<ipCAM_Obj> searched_list)
	{
		mMain.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mMain.hideProgress();

				if(searched_list!= null && searched_list.size() > 0)
				{
					mLastSelectedIndex = 0;
					// The list field now points at the list from the search, and the first camera
					// is selected and shown at once.
					discovered_list = searched_list;
					adapter.notifyDataSetChanged();

					mSelectedCAMObj = discovered_list.get(0);
					fillForm_Auto(mSelectedCAMObj, false);
				}
				else
				{
					mLastSelectedIndex = -1;
					mSelectedCAMObj = null;

					mMain.noti_popup("\uc54c\ub9bc", "\uac80\uc0c9\ub41c CAM\uc774 \uc5c6\uc2b5\ub2c8\ub2e4", NotiPopup.TYPE_CONFIRM, null );

					// An empty or null result closes the panel after the popup.
					exitRegisterManager();
				}
			}
		});


	}

	/**
	 * Mode 4 is read-only, so it closes at once. Other modes ask for confirmation through a yes/no
	 * popup whose listener does the closing. Returns false only while the captcha is loading;
	 * otherwise true, even if the user later declines.
	 */
	public boolean isClosable()
	{
		if(mMode == 4)
		{
			exitRegisterManager();
			return true;
		}
		else
		{
			// cannot close while the captcha is loading
			if(mbThreadIsRunning)return false;

			String strMsg = mMode == 5 ? "IP CAM \uc218\uc815\uc744 \ucde8\uc18c \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?" : "IP CAM \ub4f1\ub85d\uc744 \ucde8\uc18c \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
			mMain.noti_popup("\uc54c\ub9bc", strMsg, NotiPopup.TYPE_YESNO, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The panel is hidden first and the popup dismissed second, both from the yes
					// button.
					exitRegisterManager();
					mMain.mNotiPopup.dismiss();
				}
			});
			return true;
		}
	}

	@Override
	public void onClick(View v)
	{

		// Every clickable view in all forms comes through here, told apart only by view id.
		int id = v.getId();
		boolean bUseChecked = false;
		int tempResId = 0;
		switch(id)
		{
			case R.id.nas_layout_check_port:
				// Checking the default-port box fills "80" and locks the field. Unchecking unlocks
				// it but leaves the text as it is.
				bNAS_UseDefaultPort = !bNAS_UseDefaultPort;
				tempResId = bNAS_UseDefaultPort ?  R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck;
				check_port_layout_img.setImageResource(tempResId);
				if(bNAS_UseDefaultPort)
					serverList_edit_nas_port.setText("80");

				serverList_edit_nas_port.setEnabled(!bNAS_UseDefaultPort);
				break;

			case R.id.close_btn:
			case R.id.nas_login_cancel:
			case R.id.cam_register_cancel_btn:
			case R.id.cam_auto_register_cancel_btn:
				// All four close and cancel paths share one rule through isClosable: the
				// confirmation popup and the captcha-busy check.
				isClosable();
				break;
			case R.id.research_layout:
				// search again only for discovered cameras
				if(mMode == 0)
					startDiscovery();
				break;

			case R.id.checkall_nascam:
				// The header flag is toggled here, and row taps in CamAdapter also update it when
				// every row or no longer every row is checked.
				bCheckAll_NAS_CAM = !bCheckAll_NAS_CAM;
				selectAll_From_NAS(bCheckAll_NAS_CAM);
				break;

			case R.id.confirm_auto_account_btn:
				getStreamingUri();
				break;

			case R.id.cam_register_btn:
			// Both register buttons go to registerDB, which decides by mMode which form to read.
			case R.id.cam_auto_register_btn:
				registerDB();
				break;

			case R.id.source_use_layout:

				bUse_Source = !bUse_Source;
				bUseChecked = bUse_Source;
				tempResId =  bUseChecked ?  R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck;
				img_source_path.setImageResource(tempResId);
				// The path field is editable only while its box is checked, matching what
				// registerDB reads.
				edit_cam_source.setEnabled(bUse_Source);
				break;

			case R.id.account_use_layout:
				bUse_Account = !bUse_Account;
				bUseChecked = bUse_Account;
				tempResId =  bUseChecked ?  R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck;
				img_use_acount.setImageResource(tempResId);
				edit_cam_id.setEnabled(bUse_Account);
				edit_cam_pw.setEnabled(bUse_Account);
				break;

			case R.id.password_show_layout :
			case R.id.password_auto_show_layout :
				// One case serves both forms; the view id chooses which password field and which
				// icon to update, while bShow_PW is shared.
				EditText edit_pw = id == R.id.password_show_layout  ?  edit_cam_pw :edit_auto_cam_pw;
				bShow_PW = !bShow_PW;
				bUseChecked = bShow_PW;
				tempResId =  bUseChecked ?  R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck;
				ImageView imageView = id == R.id.password_show_layout  ?   img_show_password :  img_auto_show_password;
				imageView.setImageResource(tempResId);

				// Changing the input type can reset the cursor, so the selection start is saved
				// before and restored after.
				int cursorpos = edit_pw.getSelectionStart();
				if(bShow_PW)
					edit_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				else
					edit_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				edit_pw.setSelection(cursorpos);
				break;

			case R.id.nas_layout_addr_type:
				// Item 0 means a service name whose port comes from the lookup, so the port row is
				// hidden; any other item means a typed address and shows the port row.
				AlertDialog.Builder builder = new AlertDialog.Builder(mMain);
				builder.setTitle(R.string.input_type);
				builder.setItems(R.array.urltype, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if(which == 0)
						{
							mNasDevice.nas_inputtype = 0;

							label_nas_addr_type.setText(R.string.ipdisk_domain);
							label_nas_port.setVisibility(View.GONE);
							severList_layout_port.setVisibility(View.GONE);
						}
						else
						{
							mNasDevice.nas_inputtype = 1;

							label_nas_addr_type.setText(R.string.manual_input);
							label_nas_port.setVisibility(View.VISIBLE);
							severList_layout_port.setVisibility(View.VISIBLE);
						}
					}
				});
				builder.show();
				break;
			case R.id.nas_layout_show_pw:

				bNAS_ShowPW = !bNAS_ShowPW;
				bUseChecked = bNAS_ShowPW;
				tempResId =  bUseChecked ?  R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck;
				nas_show_pw_img.setImageResource(tempResId);
				int pos = serverList_edit_nas_usrpw.getSelectionStart();
				if(bNAS_ShowPW)
					serverList_edit_nas_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				else
					serverList_edit_nas_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				serverList_edit_nas_usrpw.setSelection(pos);
				break;

			case R.id.refresh_captcha_refresh_btn:
				reloadCaptcha();
				break;

			case R.id.http_layout:
			case R.id.rtsp_layout:
				// The tapped row decides the protocol, and setProtocol redraws both radios.
				mbUseRtsp = v.getId() == R.id.rtsp_layout;
				setProtocol();
				break;

			case R.id.nas_login_btn:


				// Checks run in order (address, port for typed addresses only, account, password,
				// then the captcha when shown), and the first failure shows its popup and stops.
				// Each value is stored on mNasDevice as it passes.
				mNasDevice.nas_addr = serverList_edit_nas_addr.getText().toString();
				if(mNasDevice.nas_addr.length() <= 0)
				{
					mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_nas_addr), NotiPopup.TYPE_CONFIRM, null);
					return;
				}

				if(mNasDevice.nas_inputtype != 0)
				{
					int port = -1;
					try {
						port = Integer.parseInt(serverList_edit_nas_port.getText().toString());
					} catch (Exception e) {
					}

					// Accepts ports 1 to 65535; an empty or non-numeric entry stays -1 and is
					// rejected.
					if(port <= 0 || port > 65535)
					{
						mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_valid_port), NotiPopup.TYPE_CONFIRM, null);
						return;
					}

					mNasDevice.nas_http_port = port;
				}

				mNasDevice.nas_usrid = serverList_edit_nas_usrid.getText().toString();
				if(mNasDevice.nas_usrid.length() <= 0)
				{
					mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_nas_account), NotiPopup.TYPE_CONFIRM, null);
					return;
				}

				mNasDevice.nas_usrpw = serverList_edit_nas_usrpw.getText().toString();
				if(mNasDevice.nas_usrpw.length() <= 0)
				{
					mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_nas_pw), NotiPopup.TYPE_CONFIRM, null);
					return;
				}

				if(login_captcha_layout.getVisibility() == View.VISIBLE)
				{
					mNasDevice.m_captcha_code = refresh_captcha_code.getText().toString();
					// A captcha code under 5 characters is rejected before any request, for
					// example "abcd".
					if(mNasDevice.m_captcha_code.length() < 5)
					{
						mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_captcha), NotiPopup.TYPE_CONFIRM, null);
						return;
					}
				}

				// Login runs in the background; doInBackground does not read its string argument.
				new LoginProcess().execute("");
				break;
		}
	}

	/**
	 * Exactly one radio shows as on, chosen by mbUseRtsp.
	 */
	private void setProtocol()
	{
		rtsp_check_image.setImageResource(mbUseRtsp? R.drawable.ic_radio_on :R.drawable.ic_radio_off);
		http_check_image.setImageResource(mbUseRtsp? R.drawable.ic_radio_off:R.drawable.ic_radio_on);
	}

	/**
	 * Empties the list, the selection and the NAS checks, then resets every field, checkbox,
	 * password mask and the protocol radio in all three forms to their starting state.
	 */
	public void clearForm(int nMode)
	{
		discovered_list.clear();
		adapter.notifyDataSetChanged();
		mSelectedCAMObj = null;

		bCheckAll_NAS_CAM = false;
		nascam_checklist.clear();
		checkall_nascam.setImageResource(R.drawable.btn_bcheck_uncheck);

		edit_cam_name.setText("");
		edit_cam_addr.setText("");
		edit_cam_port.setText("");
		edit_cam_source.setText("");
		edit_cam_id.setText("");
		edit_cam_pw.setText("");

		edit_cam_source.setEnabled(false);
		edit_cam_id.setEnabled(false);
		edit_cam_pw.setEnabled(false);

		bUse_Source = false;
		img_source_path.setImageResource(R.drawable.btn_bcheck_uncheck);
		edit_cam_source.setEnabled(false);

		bUse_Account = false;
		img_use_acount.setImageResource(R.drawable.btn_bcheck_uncheck);
		edit_cam_id.setEnabled(false);
		edit_cam_pw.setEnabled(false);
		edit_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


		bShow_PW = false;
		img_show_password.setImageResource(R.drawable.btn_bcheck_uncheck);

		bNAS_ShowPW = false;
		nas_show_pw_img.setImageResource(R.drawable.btn_bcheck_uncheck);
		serverList_edit_nas_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// discovered camera form
		edit_auto_cam_name.setText("");
		edit_auto_cam_addr.setText("");
		edit_auto_cam_port.setText("");
		edit_auto_cam_source.setText("");
		edit_auto_cam_id.setText("");
		edit_auto_cam_pw.setText("");
		confirm_auto_account_btn.setEnabled(true);
		cam_auto_register_btn.setEnabled(false);
		img_auto_show_password.setImageResource(R.drawable.btn_bcheck_uncheck);
		edit_auto_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		mbUseRtsp = true;
		rtsp_check_image.setImageResource(R.drawable.ic_radio_on);
		http_check_image.setImageResource(R.drawable.ic_radio_off);
	}

	/**
	 * Enables or disables the manual form's fields and fills them from the camera. Outside modes 3
	 * and 4 it also sets bUse_Source and bUse_Account from the camera, and registerDB relies on
	 * those flags.
	 */
	public void fillForm(ipCAM_Obj mCamObj, boolean bReadOnly)
	{
		edit_cam_name.setEnabled(!bReadOnly);
		edit_cam_addr.setEnabled(!bReadOnly);
		edit_cam_port.setEnabled(!bReadOnly);
		edit_cam_source.setEnabled((!bReadOnly));
		edit_cam_id.setEnabled(!bReadOnly);
		edit_cam_pw.setEnabled(!bReadOnly);
		source_use_layout.setEnabled(!bReadOnly);
		account_use_layout.setEnabled(!bReadOnly);

		edit_cam_name.setText(mCamObj.mCamName);

		// In the NAS modes the check icons only show the camera's state with the disabled
		// drawables, and the flags stay as they were.
		if(mMode == 3 || mMode == 4)
		{
			// disabled check states
			img_source_path.setImageResource(mCamObj.strSource != null ? R.drawable.btn_bcheck_check_disabled : R.drawable.btn_bcheck_uncheck_disabled);
			img_use_acount.setImageResource(mCamObj.bUseAuth == false ? R.drawable.btn_bcheck_uncheck_disabled : R.drawable.btn_bcheck_check_disabled);
		}

		else
		{
			if(mMode == 5)
				edit_cam_name.setEnabled(false);

			// A null source means no custom path; any non-null string, even an empty one, counts
			// as using one.
			bUse_Source = mCamObj.strSource != null ? true : false;
			edit_cam_source.setEnabled(bUse_Source);
			edit_cam_source.setText(bUse_Source ? mCamObj.strSource : "" );

			img_source_path.setImageResource(bUse_Source ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);

			bUse_Account = mCamObj.bUseAuth;
			edit_cam_id.setEnabled(bUse_Account);
			edit_cam_pw.setEnabled(bUse_Account);
			edit_cam_id.setText(bUse_Account && mCamObj.mCam_ID != null ? mCamObj.mCam_ID : "");
			edit_cam_pw.setText(bUse_Account && mCamObj.mCam_PW != null ? mCamObj.mCam_PW : "");
			img_use_acount.setImageResource(bUse_Account ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
		}


		// These writes come after the branch, so the fields show the camera's stored address,
		// port, path and account in every mode. A port of -1 shows as empty.
		edit_cam_addr.setText(mCamObj.ipCamAddr != null ? mCamObj.ipCamAddr : "");
		edit_cam_port.setText(mCamObj.port != -1 ? String.format("%s", mCamObj.port) : "");
		edit_cam_source.setText(mCamObj.strSource != null ? mCamObj.strSource : "");
		edit_cam_id.setText(mCamObj.mCam_ID != null ? mCamObj.mCam_ID : "");
		edit_cam_pw.setText(mCamObj.mCam_PW != null ? mCamObj.mCam_PW : "");
		// The protocol radio is synced only where the protocol row is visible (modes 1, 4 and 5).
		// For example, nUseStreamHttp 1 selects HTTP.
		if(streaming_protocol_layout.getVisibility() == View.VISIBLE)
		{
			mbUseRtsp = mCamObj.nUseStreamHttp == 0;
			setProtocol();
		}
	}

	/**
	 * Fills the discovered-camera form. When the camera has no name yet, the model name is used as
	 * the suggested name, and the cursor goes to its end.
	 */
	public void fillForm_Auto(ipCAM_Obj mCamObj, boolean bReadOnly)
	{

		if(mCamObj.mCamName == null )
			edit_auto_cam_name.setText(mCamObj.modelName);
		else
			edit_auto_cam_name.setText(mCamObj.mCamName);



		edit_auto_cam_name.setSelection(edit_auto_cam_name.getText().toString().length());

		edit_auto_cam_addr.setText(mCamObj.ipCamAddr != null ? mCamObj.ipCamAddr : "");
		edit_auto_cam_port.setText(mCamObj.port != -1 ? String.format("%s", mCamObj.port) : "");
		edit_auto_cam_source.setText(mCamObj.strSource != null ? mCamObj.strSource : "");
		edit_auto_cam_id.setText(mCamObj.mCam_ID != null ? mCamObj.mCam_ID : "");
		edit_auto_cam_pw.setText(mCamObj.mCam_PW != null ? mCamObj.mCam_PW : "");

		// A verified camera has registration enabled and its account fields and check button
		// locked; an unverified one is the reverse.
		confirm_auto_account_btn.setEnabled(!mCamObj.bIsConnectivity_OK);
		cam_auto_register_btn.setEnabled(mCamObj.bIsConnectivity_OK);

		edit_auto_cam_id.setEnabled(!mCamObj.bIsConnectivity_OK);
		edit_auto_cam_pw.setEnabled(!mCamObj.bIsConnectivity_OK);
	}

	/**
	 * Checks the form for the current mode and saves. Modes 0, 1 and 5 write to the database here,
	 * then show a toast and close. Mode 3 hands off to NASRegisterThread and returns early.
	 */
	void registerDB()
	{
		if(mMode == 0) // discovered camera
		{
			// Location 0 marks a camera added from a search; manual ones get 1 and NAS imports get
			// 2.
			mSelectedCAMObj.location = 0;

			String cam_name = edit_auto_cam_name.getText().toString();
			if(cam_name.length() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_name), NotiPopup.TYPE_CONFIRM, null);
				return;
			}

			if(mMain.isCamExist(cam_name))
			{
				mMain.noti_popup(mMain.getString(R.string.notification), "\ucea0\uc774\ub984\uc774 \uc774\ubbf8 \ub4f1\ub85d\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4\n\ub2e4\ub978 \uc774\ub984\uc73c\ub85c \uc785\ub825\ud558\uc138\uc694", NotiPopup.TYPE_CONFIRM, null);
				return;
			}

			String cam_addr = edit_auto_cam_addr.getText().toString();
			String strPort = edit_auto_cam_port.getText().toString();
			// If the port field does not parse, 554 is used.
			int port = 554; //default
			try {
				port = Integer.parseInt(strPort);
			} catch (Exception e) {
			}

			String source = edit_auto_cam_source.getText().toString();
			String cam_id = edit_auto_cam_id.getText().toString();
			String cam_pw = edit_auto_cam_pw.getText().toString();

			// Cameras added from a search are always stored as RTSP with an account, because
			// registration is enabled only after their account check.
			mSelectedCAMObj.nUseStreamHttp = 0;   //Rtsp
			mSelectedCAMObj.mCamName = cam_name;
			mSelectedCAMObj.ipCamAddr = cam_addr;
			mSelectedCAMObj.port = port;
			mSelectedCAMObj.strSource = source;
			mSelectedCAMObj.bUseAuth = true;
			mSelectedCAMObj.mCam_ID = cam_id;
			mSelectedCAMObj.mCam_PW = cam_pw;

			// The first argument 0 registers a new camera.
			mMain.registerCAM_to_DB( 0, mSelectedCAMObj);
		}
		else if(mMode == 1 || mMode == 5) // manual add or modification
		{
			// In mode 1 the location becomes 1. Mode 5 keeps whatever location the stored camera
			// already has.
			if(mMode == 1)
				mSelectedCAMObj.location = mMode;

			String cam_name = edit_cam_name.getText().toString();
			if(cam_name.length() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_name), NotiPopup.TYPE_CONFIRM, null);
				return;
			}


			if(mMode == 5)
			{
				// The duplicate check skips the camera's own current name, so saving without
				// renaming is allowed.
				if(mSelectedCAMObj.mCamName.equals(cam_name) == false) // only when the name changed
				{
					if(mMain.isCamExist(cam_name))
					{
						mMain.noti_popup(mMain.getString(R.string.notification), "\ucea0\uc774\ub984\uc774 \uc774\ubbf8 \ub4f1\ub85d\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4\n\ub2e4\ub978 \uc774\ub984\uc73c\ub85c \uc785\ub825\ud558\uc138\uc694", NotiPopup.TYPE_CONFIRM, null);
						return;
					}
				}
			}
			else
			{
				if(mMain.isCamExist(cam_name))
				{
					mMain.noti_popup(mMain.getString(R.string.notification), "\ucea0\uc774\ub984\uc774 \uc774\ubbf8 \ub4f1\ub85d\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4\n\ub2e4\ub978 \uc774\ub984\uc73c\ub85c \uc785\ub825\ud558\uc138\uc694", NotiPopup.TYPE_CONFIRM, null);
					return;
				}
			}

			// The protocol is written before the rest is validated, so a failed save in mode 5
			// still leaves the new protocol on the caller's object.
			mSelectedCAMObj.nUseStreamHttp = mbUseRtsp ? 0 :1;

			String cam_addr = edit_cam_addr.getText().toString();
			if(cam_addr.length() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_addr), NotiPopup.TYPE_CONFIRM, null);
				return;
			}

			String strPort = edit_cam_port.getText().toString();
			int port = -1;
			try {
				port = Integer.parseInt(strPort);
			} catch (Exception e) {
			}

			// Accepts 0 to 65535; empty or non-numeric input stays -1 and is rejected.
			if(port < 0 || port > 65535)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_valid_port), NotiPopup.TYPE_CONFIRM, null);
				return;
			}

			// Options that are not checked are stored as null, which fillForm later reads back as
			// unchecked.
			String source = null;
			String cam_id = null;
			String cam_pw = null;

			if(bUse_Source)
			{
				source = edit_cam_source.getText().toString();
				if(source.length() <= 0)
				{
					mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_source_url), NotiPopup.TYPE_CONFIRM, null);
					return;
				}
			}

			if(bUse_Account)
			{
				cam_id = edit_cam_id.getText().toString();
				if(cam_id.length() <= 0)
				{
					mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_account), NotiPopup.TYPE_CONFIRM, null);
					return;
				}

				cam_pw = edit_cam_pw.getText().toString();
				if(cam_pw.length() <= 0)
				{
					mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_pw), NotiPopup.TYPE_CONFIRM, null);
					return;
				}
			}

			mSelectedCAMObj.mCamName = cam_name;
			mSelectedCAMObj.ipCamAddr = cam_addr;
			mSelectedCAMObj.port = port;
			mSelectedCAMObj.strSource = source;
			mSelectedCAMObj.bUseAuth = bUse_Account;
			mSelectedCAMObj.mCam_ID = cam_id;
			mSelectedCAMObj.mCam_PW = cam_pw;

			// 1 for modification, 0 for a new camera
			mMain.registerCAM_to_DB(mMode == 5 ? 1 : 0, mSelectedCAMObj);
		}

		else if(mMode == 3) // NAS cameras
		{
			// nothing checked
			if(nascam_checklist.size() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.nas_no_checked_cam), NotiPopup.TYPE_CONFIRM, null);
				return;
			}

			// Builds new objects instead of reusing the listed ones, copying the camera fields and
			// adding the NAS login data from mNasDevice, so each stored camera can reach its NAS
			// later. The order follows nascam_checklist, which is the order the rows were checked.
			ArrayList<ipCAM_Obj> mList = new ArrayList<ipCAM_Obj>();

			for(Integer index : nascam_checklist)
			{
				ipCAM_Obj origObj = discovered_list.get(index);
				ipCAM_Obj mObj = new ipCAM_Obj();

				mObj.location = 2; // NAS camera
				mObj.mCamName = origObj.mCamName;
				mObj.internalName = origObj.internalName;
				mObj.ipCamAddr = origObj.ipCamAddr;
				mObj.port = origObj.port;
				mObj.ext_port = origObj.ext_port;
				mObj.strSource = origObj.strSource;
				mObj.nas_ext_ip = origObj.nas_ext_ip;
				mObj.nIsSamenetWithNAS = origObj.nIsSamenetWithNAS;
				mObj.nUseStreamHttp = origObj.nUseStreamHttp;
				mObj.recordAbsolutePath = origObj.recordAbsolutePath;
				mObj.onVIF_URL = origObj.onVIF_URL;
				mObj.onVif_port = origObj.onVif_port;
				mObj.onVIF_ext_port = origObj.onVIF_ext_port;
				mObj.bUseAuth = origObj.bUseAuth;
				mObj.mCam_ID = origObj.mCam_ID;
				mObj.mCam_PW = origObj.mCam_PW;
				mObj.nas_inputtype = mNasDevice.nas_inputtype;
				mObj.nas_addr = mNasDevice.nas_addr;
				mObj.nas_usrid = mNasDevice.nas_usrid;
				mObj.nas_usrpw = mNasDevice.nas_usrpw;
				mObj.nas_http_port = mNasDevice.nas_http_port;
				mObj.firmwareVersionInt = mNasDevice.nasfirmver_integer;
				mObj.m_session_id = mNasDevice.m_session_id;
				mList.add(mObj);
			}

			// Registration continues in the background; its onPostExecute shows the toast and
			// closes, so this branch returns before the shared toast below.
			NASRegisterThread rgthread = new NASRegisterThread(mList);
			rgthread.execute();
			return;
		}

		String strMsg;

		// Mode 5 gets the modification message; modes 0 and 1 get the registration message.
		if(mMode == 5)
			strMsg = "IP CAM \uc815\ubcf4\uac00 \uc218\uc815\ub418\uc5c8\uc2b5\ub2c8\ub2e4";
		else
			strMsg = "IP CAM\uc774 \ub4f1\ub85d\ub418\uc5c8\uc2b5\ub2c8\ub2e4";

		Toast.makeText(mMain, strMsg, Toast.LENGTH_SHORT).show();
		exitRegisterManager();
	}

	/**
	 * Stores NAS cameras one at a time. The background thread renames duplicates, then hands each
	 * camera to the UI thread through publishProgress and waits there until it is stored.
	 */
	class NASRegisterThread extends AsyncTask<Void, ipCAM_Obj, Integer>
	{
		/**
		 * volatile so the background loop sees the true that onProgressUpdate writes on the UI
		 * thread.
		 */
		private volatile boolean bProcessed;
		private ArrayList<ipCAM_Obj> mList;

		public NASRegisterThread(ArrayList<ipCAM_Obj> list)
		{
			mList = list;
			bProcessed = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMain.showProgress("\ucea0\uc744 \ub4f1\ub85d \uc911 \uc785\ub2c8\ub2e4");
		}

		@Override
		protected Integer doInBackground(Void... params) {

			if(mList != null && mList.size() > 0)
			{
				for(ipCAM_Obj mObj : mList)
				{
					// Each camera is stored before the next one is checked, so names within one
					// batch also collide. For example, two cameras named "Cam" are stored as "Cam"
					// and "Cam (1)"; if "Cam (1)" already exists the second becomes "Cam (2)".
					boolean bExistCamname = mMain.isCamExist(mObj.mCamName);
					if(bExistCamname)// CAM existed
					{
						// look for a free name with a numeric suffix
						boolean bNameHandled = false;
						// Tries suffixes 1 to 100. If all of them are taken, the camera is skipped
						// without a message.
						for(int i = 1; i <= 100; i++)
						{
							String newname = mObj.mCamName + " (" + i + ")";
							boolean bExistCamname2 = mMain.isCamExist(newname);
							if(bExistCamname2)// CAM existed
								continue;
							else
							{
								mObj.mCamName = newname;
								bNameHandled = true;
								break;
							}
						}

						if(bNameHandled == false)
							continue;
					}

					// Runs on the background thread with the camera's copied session id, before
					// the camera is published to the UI thread.
					MainActivity.getSetNASSession(1, mObj, mObj.m_session_id);
					// cleared before publishing, so the UI thread's true is never overwritten
					bProcessed = false;
					publishProgress(mObj);

					// wait until the UI thread has stored the camera
					while(!bProcessed)
					{
						try {
							// Polls every 50 ms. Interrupts are ignored, so the loop ends only
							// when onProgressUpdate sets the flag.
							Thread.sleep(50);
						} catch (Exception e) {
						}
					}

				}

			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(ipCAM_Obj... values) {
			// Registered as a new camera (first argument 0). Only after that does the background
			// loop continue to the next one.
			mMain.registerCAM_to_DB(0, values[0]);
			bProcessed = true;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The toast appears even when some cameras were skipped because no free name was
			// found.
			mMain.hideProgress();
			Toast.makeText(mMain, "IP CAM\uc774 \ub4f1\ub85d\ub418\uc5c8\uc2b5\ub2c8\ub2e4", Toast.LENGTH_SHORT).show();
			exitRegisterManager();
		}
	}//NASRegisterThread

	/**
	 * Hides the keyboard for whichever field of the current mode's form has focus. Fields of other
	 * forms are not checked, so it depends on mMode matching the visible form.
	 */
	private void hideKeyboard()
	{
		// NAS login form
		if(mMode == 2)
		{
			if(serverList_edit_nas_addr.hasFocus())
				imm.hideSoftInputFromWindow(serverList_edit_nas_addr.getWindowToken(), 0);

			if(serverList_edit_nas_port.hasFocus())
				imm.hideSoftInputFromWindow(serverList_edit_nas_port.getWindowToken(), 0);

			if(serverList_edit_nas_usrid.hasFocus())
				imm.hideSoftInputFromWindow(serverList_edit_nas_usrid.getWindowToken(), 0);

			if(serverList_edit_nas_usrpw.hasFocus())
				imm.hideSoftInputFromWindow(serverList_edit_nas_usrpw.getWindowToken(), 0);

			if(refresh_captcha_code.hasFocus())
				imm.hideSoftInputFromWindow(refresh_captcha_code.getWindowToken(), 0);
		}
		else if(mMode == 0)
		{
			if(edit_auto_cam_name.hasFocus())
				imm.hideSoftInputFromWindow(edit_auto_cam_name.getWindowToken(), 0);

			if(edit_auto_cam_id.hasFocus())
				imm.hideSoftInputFromWindow(edit_auto_cam_id.getWindowToken(), 0);

			if(edit_auto_cam_pw.hasFocus())
				imm.hideSoftInputFromWindow(edit_auto_cam_pw.getWindowToken(), 0);


		}
		else
		{
			if(edit_cam_name.hasFocus())
				imm.hideSoftInputFromWindow(edit_cam_name.getWindowToken(), 0);

			if(edit_cam_addr.hasFocus())
				imm.hideSoftInputFromWindow(edit_cam_addr.getWindowToken(), 0);

			if(edit_cam_port.hasFocus())
				imm.hideSoftInputFromWindow(edit_cam_port.getWindowToken(), 0);

			if(edit_cam_source.hasFocus())
				imm.hideSoftInputFromWindow(edit_cam_source.getWindowToken(), 0);

			if(edit_cam_id.hasFocus())
				imm.hideSoftInputFromWindow(edit_cam_id.getWindowToken(), 0);

			if(edit_cam_pw.hasFocus())
				imm.hideSoftInputFromWindow(edit_cam_pw.getWindowToken(), 0);

		}
	}

	/**
	 * The captcha bitmap exists only in the NAS modes, so it is released only there; the panel is
	 * then closed by the activity.
	 */
	private void exitRegisterManager()
	{

		if(mMode == 2 || mMode == 3)
			releaseBitmap();

		hideKeyboard();
		mMain.showRightSlidingPannel(false, -1);
	}


	/**
	 * Caches a row's child views; it is stored as the row view's tag, so recycled rows skip the
	 * view lookups.
	 */
	private class ViewHolder
	{
		LinearLayout nas_cam_check_layout;
		ImageView iconView;
		ImageView checkIconView;
		TextView modelText;
		TextView addressText;
	}

	/**
	 * Every method reads the discovered_list field at call time, so the adapter follows
	 * reassignments of that field.
	 */
	private class CamAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return discovered_list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if ( convertView == null )
			{
				LayoutInflater inflater = (LayoutInflater) mMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate( R.layout.cam_list_item, null );
				holder = new ViewHolder();

				holder.nas_cam_check_layout = (LinearLayout)convertView.findViewById(R.id.nas_cam_check_layout);
				holder.checkIconView = (ImageView)convertView.findViewById(R.id.check_icon);
				holder.iconView = (ImageView)convertView.findViewById(R.id.main_icon);
				holder.modelText = (TextView)convertView.findViewById(R.id.cam_name);
				holder.addressText = (TextView)convertView.findViewById(R.id.cam_address);

				// The listener is created once per inflated row. A recycled row shows different
				// positions, so the position is read from tags at click time instead of being
				// captured here: the layout's tag is the check ImageView, and that view's tag is
				// the position set in getView.
				holder.nas_cam_check_layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ImageView iv = (ImageView)v.getTag();
						int pos = (Integer)iv.getTag();
						// indexOf boxes pos and searches by value, and remove then takes the found
						// index, so the stored position itself is removed.
						int index = nascam_checklist.indexOf(pos);
						if(index == -1)
						{
							nascam_checklist.add(pos);
							iv.setImageResource(R.drawable.btn_bcheck_check);
							// When the checked count reaches the row count, the header shows all
							// checked; any uncheck clears the select-all state.
							if(nascam_checklist.size() == discovered_list.size())
							{
								bCheckAll_NAS_CAM = true;
								checkall_nascam.setImageResource(R.drawable.btn_bcheck_check);
							}
						}
						else
						{
							nascam_checklist.remove(index);
							iv.setImageResource(R.drawable.btn_bcheck_uncheck);

							bCheckAll_NAS_CAM = false;
							checkall_nascam.setImageResource(R.drawable.btn_bcheck_uncheck);
						}
					}
				});
				convertView.setTag( holder );
			}
			else
				holder = (ViewHolder) convertView.getTag();

			int listitem_res = R.drawable.listitem_odd;
			// Rows alternate backgrounds: position 0 gets the odd drawable and position 1 gets the
			// even one, since (1+1) % 2 == 0.
			if((position+1) % 2 == 0)
				listitem_res = R.drawable.listitem_even;

			ipCAM_Obj mObj = discovered_list.get(position);

			// Rows that are not highlighted are set back to the default icon and background,
			// because a recycled view may carry an old highlight.
			if(mLastSelectedIndex != -1 && position == mLastSelectedIndex)
			{
				holder.iconView.setImageResource(R.drawable.cam_list_selected);
				convertView.setBackgroundColor(selectedColor);
			}
			else
			{
				holder.iconView.setImageResource(R.drawable.cam_list);
				convertView.setBackgroundResource(listitem_res);
			}

			// Search results show model and IP with their prefixes. NAS rows show the camera name
			// plus a checkbox that reflects nascam_checklist.
			if(mMode == 0)
			{
				holder.nas_cam_check_layout.setVisibility(View.GONE);
				holder.addressText.setVisibility(View.VISIBLE);

				String model = prefix_model + " " + mObj.modelName;
				holder.modelText.setText(model);

				String addr = prefix_ipaddr + " " + mObj.ipCamAddr;
				holder.addressText.setText(addr);
				holder.modelText.setPadding(0, paddingTop, 0, 0);
			}
			else
			{
				holder.addressText.setVisibility(View.GONE);
				holder.nas_cam_check_layout.setVisibility(View.VISIBLE);
				holder.modelText.setText(mObj.mCamName);

				int index = nascam_checklist.indexOf(position);
				holder.checkIconView.setImageResource(index != -1 ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
				holder.modelText.setPadding(0, 0, 0, 0);

				// The tags are refreshed on every bind, so the click listener always reads the
				// position this view now shows.
				holder.checkIconView.setTag(position);
				holder.nas_cam_check_layout.setTag(holder.checkIconView);
			}

			return convertView;
		}

	}

	/**
	 * Scrolls the login form so the bottom of the captcha refresh button is in view after the
	 * keyboard has opened.
	 */
	final Runnable captchaLocationRunnable = new Runnable() {
		@Override
		public void run() {
			nas_login_form_layout.smoothScrollTo(0,refresh_captcha_refresh_btn.getBottom());
		}
	};


	/**
	 * Resolves the NAS address, checks its firmware, reuses or creates a session and fetches its
	 * camera list. The result is a status keyword that onPostExecute turns into UI changes.
	 */
	private class LoginProcess extends AsyncTask<String, Integer, String>
	{
		/**
		 * Set only on the background thread and read in onPostExecute when the result is "ok".
		 */
		private ArrayList<ipCAM_Obj> mCam_list;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mMain.showProgress("NAS\uc5d0 \ub85c\uadf8\uc778 \uc911 \uc785\ub2c8\ub2e4");
		}


		@Override
		protected String doInBackground(String... params) {

			mCam_list = null;

			// For typed addresses this stays the address; for service names it becomes the lookup
			// reply body.
			String strURL = mNasDevice.nas_addr;
			if(mNasDevice.nas_inputtype == 0)
			{
				// look up the NAS address of the service id
				try
				{
					strURL = HttpConnection.sendViaHttpURLConnection(ipdiskurl + mNasDevice.nas_addr, 1000, null);
					// Marker words in the lookup reply end the login early with their own status;
					// any exception reports "exception".
					if(strURL.contains("nouser"))
						return "nouser";
					else if(strURL.contains("reserveduser"))
						return "reserveduser";
				}
				catch(Exception ex)
				{
					return "exception";
				}
			}

			String strPort = "";
			if(mNasDevice.nas_inputtype == 0)
			{
				// The port is taken from the lookup reply's second line, after its last colon. For
				// example, a second line "host:8080" gives "8080". Fewer than two lines, or no
				// colon, reports "exception".
				String[] results = strURL.split("\n");
				if(results.length < 2)return "exception";

				int lastIndexOfColon = results[1].lastIndexOf(':');
				if(lastIndexOfColon == -1)return "exception";

				strPort = lastIndexOfColon == -1 ? "0" : results[1].substring(lastIndexOfColon + 1);
			}
			else strPort = String.format("%d", mNasDevice.nas_http_port);


			int port = -1;
			try {
				port = Integer.parseInt(strPort);
			} catch (Exception e) {
			}
			// A port that does not parse, or is zero or negative, ends with "exception".
			if(port <= 0)
				return "exception";

			mNasDevice.nas_http_port = port;
			mNasDevice.NasURL =  mNasDevice.nas_inputtype == 0 ? String.format("http://%s.ipdisk.co.kr:%d", mNasDevice.nas_addr, port) : String.format("http://%s:%d", mNasDevice.nas_addr, port);

			String response = HttpConnection.sendViaHttpURLConnection(mNasDevice.NasURL + "/login.cgi?act=version", 1000, null);
			if(response != null && response.length() < 20)
			{
				String tempStr = response.replace(".", "");
				int intver = -1;
				try {
					intver = Integer.parseInt(tempStr);
				} catch (Exception e) {
				}

				if(intver < 1284)
					return "firmwareNotSupported";

				mNasDevice.nasfirmver_integer = intver;

				// get camera list info with the existing session
				if(mNasDevice.m_session_id != null)
				{
					// A session kept from an earlier attempt is tried first. A null reply aborts;
					// a session-timeout marker, or a list that cannot be parsed, falls through to
					// a fresh login.
					response = HttpConnection.sendViaHttpURLConnection(mNasDevice.NasURL + "/cgi/advanced/ipcam_status.cgi?act=caminfo", 10000, mNasDevice.m_session_id);
					if(response == null)
						return "exception";

					if(!response.contains("//session_timeout"))
					{
						mCam_list = HttpConnection.parseCamList(response);
						if(mCam_list != null)
							return "ok";
					}

				}

				int loginType = HttpConnection.getLoginType(mNasDevice.NasURL, mNasDevice.nas_usrid);
				mNasDevice.m_loginType = loginType;

				// Only login types 1 to 4 are handled; any other value ends the attempt.
				if (loginType < 1 || loginType > 4)
					return "exception";

				// login types 3 and 4 need a captcha
				if (loginType == 3 || loginType == 4)
				{
					// With no captcha fetched yet, the attempt stops so the UI can load one. The
					// next press of the login button comes back here with a name set.
					if (mNasDevice.m_captcha_image_name == null)
					{
						return "captchaNeeded";
					}
				}

				// mNasDevice carries the account, the captcha code and the login type into the
				// login request.
				response = 	HttpConnection.doLogin (mNasDevice);
				if ((loginType == 3 || loginType == 4) &&
						(response != null) && (response.equals("")))
				{
					return "wrong_captcha_code";
				}


				if(response != null && response.length() > 0)
				{
					if(response.contains("error"))
					{
						int errcode = -1;
						try {
							// The error code is the single character at index 6. A shorter reply,
							// or a non-digit there, leaves -1; that matches neither group and ends
							// with "exception".
							errcode = Integer.parseInt(response.substring(6, 7));
						} catch (Exception e) {
						}

						if(errcode == 1 || errcode == 2 || errcode == 4)
							return "useridfail";
						else if (errcode == 8 || errcode == 9)
							return "wrong_captcha_code";
					}
					else // logged in, the response is the session id
					{
						// A reply without "error" is kept as the session id and used at once to
						// fetch the camera list.
						mNasDevice.m_session_id = response;
						response = HttpConnection.sendViaHttpURLConnection(mNasDevice.NasURL + "/cgi/advanced/ipcam_status.cgi?act=caminfo",10000, mNasDevice.m_session_id);
						if(response != null)
						{
							mCam_list = HttpConnection.parseCamList(response);
							if(mCam_list != null)
								return "ok";
						}
					}
				}

			}



			return "exception";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// "ok" with cameras switches to mode 3 and selects row 0; "ok" with an empty list only
			// shows a toast and stays on the login form.
			if(result.equals("ok"))
			{
				hideKeyboard();
				if(mCam_list.size() > 0)
				{
					// setMode runs before the list is swapped and does not read obj in mode 3, so
					// null is allowed; it also clears the highlight, which is then set to row 0.
					setMode(3, null);
					mLastSelectedIndex = 0;
					discovered_list = mCam_list;
					adapter.notifyDataSetChanged();

					mSelectedCAMObj = discovered_list.get(0);
					fillForm(mSelectedCAMObj, true);
				}
				else
				{
					Toast.makeText(mMain, R.string.noti_no_cam_on_nas, Toast.LENGTH_LONG).show();
				}
			}
			else if(result.equals("nouser"))
			{
				Toast.makeText(mMain, R.string.logo_error_serviceid_nouser, Toast.LENGTH_LONG).show();
			}
			else if(result.equals("reserveduser"))
			{
				// A reserved service name gets the same message as an unknown one.
				Toast.makeText(mMain, R.string.logo_error_serviceid_nouser, Toast.LENGTH_LONG).show();
			}
			else if(result.equals("useridfail"))
			{
				// For captcha logins a failed attempt loads a new image and clears the typed code,
				// through CaptchaThread's onPreExecute.
				if (mNasDevice.m_loginType == 3 || mNasDevice.m_loginType == 4)
					reloadCaptcha();

				Toast.makeText(mMain, R.string.logo_error_login_idpw, Toast.LENGTH_LONG).show();
			}
			else if(result.equals("wrong_captcha_code"))
			{
				if (mNasDevice.m_loginType == 3 || mNasDevice.m_loginType == 4)
					reloadCaptcha();

				Toast.makeText(mMain, R.string.captcha_is_wrong, Toast.LENGTH_LONG).show();
			}
			else if(result.equals("firmwareNotSupported"))
			{
				Toast.makeText(mMain, R.string.ipcam_low_nasversion, Toast.LENGTH_LONG).show();
			}
			else if(result.equals("captchaNeeded"))
			{
				// Loads the first captcha image and shows its section. From now on the login
				// button requires a code of at least 5 characters.
				reloadCaptcha();
				login_captcha_layout.setVisibility(View.VISIBLE);
			}
			else
				Toast.makeText(mMain, R.string.logo_error_neterror, Toast.LENGTH_LONG).show();

			// The progress indicator is hidden after every result, including the ones that only
			// show a toast.
			mMain.hideProgress();

		}

	}


	/**
	 * Each call starts a new CaptchaThread; the buttons it disables keep a second one from
	 * starting while it runs.
	 */
	void reloadCaptcha()
	{
		new CaptchaThread().execute();
	}

	/**
	 * Runs on CaptchaThread's background thread. It asks the NAS for a new captcha, and only on
	 * HTTP 200 stores the body, with its lines joined and the newlines removed, as the image name.
	 * Any other status or exception leaves the name as CaptchaThread set it, which is null.
	 */
	void getCaptchaImageFileName()
	{
		HttpURLConnection conn = null;
		BufferedReader in;

		String urlWhole= mNasDevice.NasURL + "/captcha.cgi?act=renew";

		URL url;
		try {
			url = new URL(urlWhole);
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(false);

			conn.setDoInput(true);
			conn.setRequestMethod("GET");

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				final StringBuffer sb = new StringBuffer();
				String line;

				while((line = in.readLine()) != null)
				{
					sb.append(line);
				}

				mNasDevice.m_captcha_image_name = sb.toString();
			}
		}
		catch (Exception e) {
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Downloads the captcha image named by m_captcha_image_name as a GIF under the NAS captcha
	 * path. decodeStream yields null for data it cannot decode, and an IOException leaves the
	 * bitmap as it was; releaseBitmap has already set it to null.
	 */
	void getCaptchaBitmap()
	{
		HttpURLConnection conn = null;
		try {
			String url= mNasDevice.NasURL + "/captcha/" + mNasDevice.m_captcha_image_name + ".gif";
			URL myFileUrl = new URL(url);

			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");

			InputStream  is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		}
		catch (IOException e) {
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}



	}

	/**
	 * The image view lets go of the bitmap before it is recycled, since drawing a recycled bitmap
	 * fails. The field is cleared only when a recycle actually happens.
	 */
	void releaseBitmap()
	{
		refresh_captcha_image.setImageBitmap(null);
		if(bitmap != null && bitmap.isRecycled() == false)
		{
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Loads a new captcha. The UI thread clears the old state and locks the controls, the
	 * background fetches the name and then the image, and the UI thread unlocks the controls and
	 * shows the image or a failure popup.
	 */
	class CaptchaThread extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mbThreadIsRunning = true;

			// Clearing the name first means a failed fetch leaves it null, which onPostExecute
			// reports, and LoginProcess then asks for a captcha again.
			mNasDevice.m_captcha_image_name = null;
			refresh_captcha_code.setText("");
			releaseBitmap();
			// Close, login, cancel and refresh are locked while loading, so the panel cannot close
			// or log in before the new image arrives.
			close_btn.setEnabled(false);
			nas_login_btn.setEnabled(false);
			nas_login_cancel.setEnabled(false);
			refresh_captcha_refresh_btn.setEnabled(false);

			refresh_captcha_image.setVisibility(View.INVISIBLE);
			waiting.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// get the captcha image name
			getCaptchaImageFileName();

			// download the captcha image
			if (mNasDevice.m_captcha_image_name != null)
				getCaptchaBitmap();

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			mbThreadIsRunning = false;

			close_btn.setEnabled(true);
			nas_login_btn.setEnabled(true);
			nas_login_cancel.setEnabled(true);
			refresh_captcha_refresh_btn.setEnabled(true);

			refresh_captcha_image.setVisibility(View.VISIBLE);
			waiting.setVisibility(View.INVISIBLE);

			// The image is shown only when both the name and the decoded bitmap exist; otherwise a
			// failure popup appears and the image area stays empty.
			if(mNasDevice.m_captcha_image_name != null && bitmap != null)
				refresh_captcha_image.setImageBitmap(bitmap);
			else
				mMain.noti_popup(mMain.getString(R.string.notification), "NAS\uc640\uc758 \ud1b5\uc2e0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4", NotiPopup.TYPE_CONFIRM, null);
		}
	}
}
