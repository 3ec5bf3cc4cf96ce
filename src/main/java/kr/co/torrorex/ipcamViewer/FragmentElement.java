package kr.co.torrorex.ipcamViewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.co.torrorex.ipcamViewer.utils.OnRequestVideoPlay;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One page of ImageActivity's pager. A picture is decoded at the screen size and made zoomable
 * with a PhotoViewAttacher, whose tap toggles the viewer's info bar. A clip shows its thumbnail
 * with a play control that asks the activity to open the player. The loading area covers the page
 * while it is decoded off the main thread.
 */
public class FragmentElement extends Fragment {

	private static final String ARG_PATH = "full_path";
	private static final String ARG_MEDIA_TYPE = "media_type";
	private static final String ARG_IS_NAS = "is_nas";

	private ImageView			mImageView;
	private View				mLoadingLayout;
	private TextView			mMessage;
	private PhotoViewAttacher	mAttacher;
	private Bitmap				mBitmap;
	private LoadTask			mLoadTask;

	/**
	 * NASRecordedFile does not travel in a Bundle, so the page keeps what it shows: the file's path
	 * and its media type. The page's index is the pager's position, which the activity reads
	 * itself when the clip is to be played; the play control asks the activity the page is in.
	 */
	public static FragmentElement create(int index, NASRecordedFile file, boolean isNas, ImageActivity activity)
	{
		FragmentElement fragment = new FragmentElement();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, file.fullPath);
		args.putInt(ARG_MEDIA_TYPE, file.mMediaType);
		args.putBoolean(ARG_IS_NAS, isNas);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_element, container, false);
		Bundle args = getArguments();
		boolean isVideo = args.getInt(ARG_MEDIA_TYPE) == NASRecordedFile.MEDIA_TYPE_VIDEO;
		// A NAS recording has no local file to decode; its page only offers the player.
		String path = args.getBoolean(ARG_IS_NAS) ? null : args.getString(ARG_PATH);

		mImageView = (ImageView) view.findViewById(R.id.element_image);
		mMessage = (TextView) view.findViewById(R.id.element_message);
		mLoadingLayout = view.findViewById(R.id.element_loading);
		mLoadingLayout.setOnClickListener(ImageActivity.OnLoadingLayoutClickListener);

		if (isVideo)
		{
			View play = view.findViewById(R.id.element_play);
			play.setVisibility(View.VISIBLE);
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((OnRequestVideoPlay) getActivity()).onRequestVideoPlay();
				}
			});
			// A tap beside the play control toggles the info bar, as a tap on a picture does.
			mImageView.setOnClickListener(ImageActivity.OnLoadingLayoutClickListener);
		}
		else
		{
			mAttacher = new PhotoViewAttacher(mImageView);
			mAttacher.setOnViewTapListener(ImageActivity.tapListener);
		}

		mLoadingLayout.setVisibility(View.VISIBLE);
		mLoadTask = new LoadTask(path, isVideo);
		mLoadTask.execute();
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (mLoadTask != null)
			mLoadTask.cancel(false);
		mLoadTask = null;
		if (mAttacher != null)
			mAttacher.cleanup();
		mAttacher = null;
		mImageView.setImageDrawable(null);
		if (mBitmap != null && !mBitmap.isRecycled())
			mBitmap.recycle();
		mBitmap = null;
	}

	/**
	 * Decodes the picture, or takes a clip's thumbnail, off the main thread. A clip whose frame
	 * can't be had keeps the plain page with its play control.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Bitmap>
	{
		private final String mPath;
		private final boolean mbIsVideo;

		LoadTask(String path, boolean isVideo)
		{
			mPath = path;
			mbIsVideo = isVideo;
		}

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			if (mPath == null)
				return null;
			if (mbIsVideo)
			{
				try {
					return ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Images.Thumbnails.MINI_KIND);
				} catch (RuntimeException e) {
					return null;
				}
			}
			return ImageActivity.decodeSampledBitmapFromResource(mPath, ImageActivity.screenWidth,
					ImageActivity.screenHeight, new BitmapFactory.Options());
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			if (getView() == null)
			{
				if (bitmap != null)
					bitmap.recycle();
				return;
			}
			mLoadingLayout.setVisibility(View.GONE);
			if (bitmap != null)
			{
				mBitmap = bitmap;
				mImageView.setImageBitmap(bitmap);
				if (mAttacher != null)
					mAttacher.update();
			}
			else if (!mbIsVideo)
			{
				mMessage.setText("이미지를 표시할 수 없습니다");
				mMessage.setVisibility(View.VISIBLE);
			}
		}
	}
}
