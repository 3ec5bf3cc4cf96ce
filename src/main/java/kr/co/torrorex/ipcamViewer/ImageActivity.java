/*
 * Shows a swipeable full-screen pager over the recorded-file list that RecordedFileActivity holds
 * in a static field, starting at the index passed in the intent and updating the title and date
 * text as pages change. A top-right popup menu offers share and, for local files, a confirmed
 * delete that removes the entry from that same shared list and rebuilds every page. If the
 * starting entry is a video, or a page calls onRequestVideoPlay, FilePlayerActivity is started,
 * and a result of -1024 deletes the current local file. The static decode helpers subsample large
 * images and apply EXIF rotation; the static context, listeners and screen size let pages reach
 * the newest instance.
 */
package kr.co.torrorex.ipcamViewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import kr.co.torrorex.ipcamViewer.utils.NotiPopup;
import kr.co.torrorex.ipcamViewer.utils.OnRequestVideoPlay;
import kr.co.torrorex.ipcamViewer.utils.Utils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends FragmentActivity implements View.OnClickListener, OnRequestVideoPlay {

	private ImageButton				btn_do_menu;
	private PopupWindow				mPopupWindow;
	private View					popupView;
	protected NotiPopup 			mNotiPopup;
	private ipCAM_Obj				mCamObj;

	protected static final int MB = 1024 * 1024;
	/**
	 * Estimated decoded sizes in bytes, compared by calculateInSampleSize: up to 4 MB decodes at
	 * full size, above 20 MB at quarter scale.
	 */
	protected static final int thresHold = 4 * MB;
	protected static final int thresHold_2 = 20 * MB;


	ViewPager mViewPager = null;
	AlternativeAdapter mPagerAdapter = null;

	private ArrayList<NASRecordedFile> 	mCamFileList = null;
	/**
	 * mLastSelectedIndex is refreshed from the pager just before a share or delete, so it always
	 * names the page the user is on at that moment.
	 */
	private int 				selectedIndex = 0, mLastSelectedIndex = 0;
	private NASRecordedFile 	recordedFile = null;
	public TextView 			locationAndCount, imagefilePath;
	public FrameLayout 			info_layout;
	/**
	 * Static so pages created by the adapter can reach them; each onCreate replaces them with ones
	 * bound to the newest instance, and its onDestroy clears them.
	 */
	public static View.OnClickListener 		OnLoadingLayoutClickListener;
	public static PhotoViewAttacher.OnViewTapListener 	tapListener;
	public static Context context;
	private boolean mbIsNasFiles = false;
	public static int screenWidth;
	public static int screenHeight;

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The identity check stops an older instance being destroyed after a newer one from wiping
		// the newer one's statics.
		if (context == this) {
			context = null;
			tapListener = null;
			OnLoadingLayoutClickListener = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance closes at once rather than rebuilding its pages; the bundle is
		// emptied in onSaveInstanceState, so only its presence matters here.
		if( savedInstanceState != null ) {
			finish();return;
		}

		context = this;

		Intent i = getIntent();

		mCamFileList = null;

		mbIsNasFiles = i.getBooleanExtra("isNASFiles", false);
		mCamObj = (ipCAM_Obj)i.getSerializableExtra("camObj");
		selectedIndex = i.getIntExtra("selected_idx", 0);

		// The list is shared by reference, so deletions made here also change
		// RecordedFileActivity.record_list; it must be non-null and hold selectedIndex, or the get
		// below throws.
		mCamFileList = RecordedFileActivity.record_list;


		DisplayMetrics displayMetrics= new DisplayMetrics();
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		setContentView(R.layout.image_activity);

		mViewPager = (HackyViewPager)findViewById(R.id.view_pager);
		info_layout = (FrameLayout)findViewById(R.id.images_infomation);
		locationAndCount = (TextView) findViewById(R.id.location_and_count);
		imagefilePath = (TextView) findViewById(R.id.imagefilePath);

		btn_do_menu = (ImageButton)findViewById(R.id.btn_do_menu);

		btn_do_menu.setOnClickListener( this );
		// Must run after mbIsNasFiles and mCamObj are read, because the menu labels and the hidden
		// second item depend on them.
		init_TopRight_menu();

		mPagerAdapter = new AlternativeAdapter(getSupportFragmentManager());

		mViewPager.setAdapter(mPagerAdapter);

		recordedFile = mCamFileList.get(selectedIndex);

		String date = recordedFile.mDate +" "+recordedFile.mTime ;
		locationAndCount.setText(getString(R.string.local_file_view_title)+" ("+(selectedIndex+1)+"/"+mCamFileList.size()+")");
		imagefilePath.setText(date);
		// Called after the adapter is set so the pager can jump straight to the chosen file; the
		// title shows a one-based position, e.g. index 2 of 7 reads "(3/7)".
		mViewPager.setCurrentItem(selectedIndex);

		// Taps on a page toggle the info overlay between VISIBLE and GONE; the loading-layout
		// listener below does the same for pages still loading.
		tapListener = new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				if (info_layout.getVisibility() == View.GONE)
				{
					info_layout.setVisibility(View.VISIBLE);
				}
				else
				{
					info_layout.setVisibility(View.GONE);
				}
			}
		};

		OnLoadingLayoutClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (info_layout.getVisibility() == View.GONE)
				{
					info_layout.setVisibility(View.VISIBLE);
				}
				else
				{
					info_layout.setVisibility(View.GONE);
				}
			}
		};

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				NASRecordedFile iFile = mCamFileList.get(position);

				String date = iFile.mDate +" "+iFile.mTime ;
				locationAndCount.setText(getString(R.string.local_file_view_title)+" ("+(position+1)+"/"+mCamFileList.size()+")");
				imagefilePath.setText(date);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// A video entry opens the player on top at once with request code 1, and this activity
		// stays underneath to receive its result.
		if( recordedFile.mMediaType == NASRecordedFile.MEDIA_TYPE_VIDEO )
		{
			Intent intent = new Intent(ImageActivity.this, FilePlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("camObj", mCamObj);
			intent.putExtras(bundle);
			intent.putExtra("selected_idx", selectedIndex);
			intent.putExtra("isNASFiles", mbIsNasFiles);
			startActivityForResult( intent, 1 );
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Deleting on the player's request is only done for local files.
		if( mbIsNasFiles == false )
		{
			// the player returns -1024 when the file should be deleted
			if (resultCode == -1024) {
				deleteFile();
			}
		}
	}

	/**
	 * Depends only on the bounds already in options; reqWidth and reqHeight do not change the
	 * result. Bytes are estimated at two per pixel: 1920x1080 gives 4147200, within 4 MB, so 1;
	 * 2592x1944 gives 10077696, so 2; 4000x3000 gives 24000000, over 20 MB, so 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 2;

		int imageSize =  (options.outHeight * options.outWidth)*2;

		if( imageSize <= thresHold )
		{
			inSampleSize = 1;
		}else
		{
			if (imageSize > thresHold_2)
				inSampleSize = 4;
		}

		return inSampleSize;
	}

	/**
	 * Decodes in two passes through the same options object: first only the bounds, then the
	 * pixels at the chosen sample size in RGB_565. Returns null when the bounds cannot be read,
	 * decoding fails or memory runs out; otherwise the bitmap, rotated to match the EXIF
	 * orientation.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String fullFileName,
														 int reqWidth, int reqHeight, BitmapFactory.Options options) {

		/*
         * First decode with inJustDecodeBounds=true to check dimensions
         */
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fullFileName, options);


		if( options.outHeight <= 0 || options.outWidth <= 0 )
			return null;

		int rotateDegree = 0;
		// If the EXIF data cannot be read, the exception is swallowed and the image is returned
		// unrotated; flip orientations also map to zero rotation.
		try {
			ExifInterface exif = new ExifInterface(fullFileName);
			int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					rotateDegree = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					rotateDegree = 90;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					rotateDegree = 270;
				} else {
					rotateDegree = 0;
				}
			}
		} catch (Exception e)  { }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // 비트맵 그림 수행 시에 시스템의 GC가 시스템상에 가용메모리가 있다면 이 비트맵을 회수하도록 하는 옵션
        options.inPurgeable = true;

        // 이미지를 읽을 때 화질을 최저로 떨어뜨려서 읽음. 장당 최대 4MB필요하던 메모리가 2MB로 줄어든다.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap fb = null;

        try
        {
            fb = BitmapFactory.decodeFile(fullFileName, options);
        }
        catch (OutOfMemoryError e)
        {
            // On running out of memory the caller just gets null, the same as a file that cannot
            // be decoded.
            System.gc();
            return null;
        }

        if( fb == null )
            return null;

        //이미지의 회전 각도가 0이 아니면 회전시킨다.
        if( rotateDegree != 0 )
        {
            Matrix m = new Matrix();
            m.postRotate(rotateDegree);

            try
            {
                //이미지를 회전 한다.
                Bitmap alteredBitmap = Bitmap.createBitmap( fb, 0, 0, fb.getWidth(), fb.getHeight(), m, false);
                // createBitmap may return the source itself, so the original is recycled only when
                // a new bitmap was made; if rotation fails, the unrotated bitmap is returned.
                if (alteredBitmap != fb)
                {
                    fb.recycle();
                    fb = alteredBitmap;
                }
            } catch (Exception e)
            {

            }
            catch (OutOfMemoryError e)
            {
                System.gc();
            }

        }


		return fb;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );


		// Dropping the saved state, fragment state included, goes together with the finish in
		// onCreate: nothing is restored for a recreated activity.
		outState.clear();
	}

	@Override
	public void onClick(View v) {

		switch( v.getId() )
		{
			case R.id.btn_do_menu:
				// The menu button toggles the popup, which is built once and reused; outside
				// touches are consumed by the interceptor below.
				if (mPopupWindow != null && mPopupWindow.isShowing())
				{
					mPopupWindow.dismiss();
					return;
				}

				if (mPopupWindow == null)
				{
					mPopupWindow = new PopupWindow( popupView
							, ViewGroup.LayoutParams.WRAP_CONTENT
							, ViewGroup.LayoutParams.WRAP_CONTENT);

					mPopupWindow.setFocusable(true);
					mPopupWindow.setOutsideTouchable(true);
					mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
							{
								return true;
							}
							return false;
						}
					});
				}
				mPopupWindow.showAsDropDown(btn_do_menu);
				break;

			case R.id.rec_menu_1:
				// Sharing acts only on local files; for NAS files this item just closes the menu.
				if (!mbIsNasFiles)
				{
					mLastSelectedIndex = mViewPager.getCurrentItem();
					File file1 = new File(mCamFileList.get(mLastSelectedIndex).fullPath);
					Utils.runFileShare(ImageActivity.this, file1);
				}

				mPopupWindow.dismiss();
				break;

			case R.id.rec_menu_2:

				if( mbIsNasFiles == false  )
				{
					// Deletion is confirmed first; mNotiPopup is the popup just created by
					// noti_popup, so the listener closes that same popup before deleting.
					noti_popup( getString(R.string.notification), "파일을 삭제하시겠습니까?", NotiPopup.TYPE_YESNO, new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							mNotiPopup.dismiss();
							deleteFile();

						}});
				}

				mPopupWindow.dismiss();


				break;
		}
	}

	private void init_TopRight_menu()
	{
		LayoutInflater layoutInflater = getLayoutInflater();
		popupView = layoutInflater.inflate(R.layout.record_file_menu_two, null);
		LinearLayout layout_1 = (LinearLayout)popupView.findViewById(R.id.rec_menu_1);
		LinearLayout layout_2 = (LinearLayout)popupView.findViewById(R.id.rec_menu_2);
		layout_1.setOnClickListener(this);
		layout_2.setOnClickListener(this);

		ImageView imgView_1 = (ImageView)popupView.findViewById(R.id.rec_icon_1);
		ImageView imgView_2 = (ImageView)popupView.findViewById(R.id.rec_icon_2);
		TextView txtView_1 = (TextView)popupView.findViewById(R.id.rec_text_1);
		TextView txtView_2 = (TextView)popupView.findViewById(R.id.rec_text_2);

		// In NAS mode both items are share actions and the second is hidden when nas_inputtype is
		// 1; mCamObj must be non-null here.
		if (mbIsNasFiles)
		{
			imgView_1.setImageResource( R.drawable.ic_menu_share );
			txtView_1.setText(R.string.menu_share);
			if (mCamObj.nas_inputtype == 1)
				layout_2.setVisibility(View.GONE);

			imgView_2.setImageResource( R.drawable.ic_menu_share );
			txtView_2.setText(R.string.menu_url_share);
		}
		else
		{
			imgView_1.setImageResource( R.drawable.ic_menu_share );
			txtView_1.setText(R.string.menu_share_local);

			imgView_2.setImageResource( R.drawable.ic_menu_delete );
			txtView_2.setText(R.string.menu_delete);
		}
	}

	private class AlternativeAdapter extends FragmentStatePagerAdapter
	{

		public AlternativeAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Each page gets its file and this activity, which implements OnRequestVideoPlay.
			return FragmentElement.create( position, mCamFileList.get(position), mbIsNasFiles, ImageActivity.this);
		}

		@Override
		public int getCount()
		{
			return mCamFileList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so pages
			// after a deleted file show the shifted entries rather than stale ones.
			return POSITION_NONE;
		}

	}

	/**
	 * Deletes the file on the current page from storage and from the shared list, then reselects a
	 * neighbour. With 5 files, deleting index 4 moves to index 3, the new last entry; deleting
	 * index 2 keeps index 2, now the next file. Deleting the last remaining file finishes with
	 * RESULT_CANCELED and shows no toast. A missing path or a failed delete only shows the failure
	 * toast.
	 */
	private void deleteFile()
	{
		boolean fileDeleted = false;
		int currentIndex = mLastSelectedIndex = mViewPager.getCurrentItem();
		NASRecordedFile file = mCamFileList.get(currentIndex);
		File f = new File(file.fullPath);

		if (f.exists() && f.isFile()) {
			if( f.delete() )
			{
				mCamFileList.remove(file);

				mPagerAdapter.notifyDataSetChanged();

				if( mCamFileList.size() > 0 ) {
					int lastindex = mCamFileList.size() - 1;
					int willSelect = mLastSelectedIndex < lastindex ? mLastSelectedIndex : lastindex;

					NASRecordedFile recordedFile = mCamFileList.get(willSelect);
					String date = recordedFile.mDate + " " + recordedFile.mTime;
					locationAndCount.setText(getString(R.string.local_file_view_title) + " (" + (willSelect + 1) + "/" + mCamFileList.size() + ")");
					imagefilePath.setText(date);
					mViewPager.setCurrentItem(willSelect);
					fileDeleted = true;
				}else
				{
					setResult( RESULT_CANCELED );
					finish();
					return;
				}
			}
		}

		Toast.makeText(this, fileDeleted ? "파일이 삭제되었습니다" : "파일삭제에 실패하였습니다", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 팝업창에 보여질 Noti 창을 보여준다.
	 * @param title 제목
	 * @param message 보여질 메세지
	 * @param type 팝업 종류
	 * @param listener type 이 1 일 때 확인버튼 클릭이벤트를 처리한다
	 */
	protected void noti_popup( String title, String message, int type, View.OnClickListener listener)
	{
		// Each call replaces mNotiPopup, so the confirm listener in onClick always dismisses the
		// most recent popup.
		mNotiPopup = new NotiPopup(this, title, message, type);

		// The listener is used only for TYPE_YESNO and is ignored for other types.
		if( type == NotiPopup.TYPE_YESNO  )
		{
			if( listener != null )
				mNotiPopup.setConfirmClickListener(listener);
		}

		mNotiPopup.show();
	}

	/**
	 * Same launch as in onCreate, but for the page now shown; the result again goes to
	 * onActivityResult.
	 */
	@Override
	public void onRequestVideoPlay()
	{
		int currentIndex = mViewPager.getCurrentItem();
		Intent intent = new Intent(ImageActivity.this, FilePlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("camObj", mCamObj);
		intent.putExtras(bundle);
		intent.putExtra("selected_idx", currentIndex);
		intent.putExtra("isNASFiles", mbIsNasFiles);
		startActivityForResult( intent, 1 );
	}
}
