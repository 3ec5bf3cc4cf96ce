/*
 * Drives the local archive under Robolectric by writing files straight into the first camera's
 * record folder and then opening RecordedFileActivity from that row's record button. The helpers
 * create real JPEGs with ImageIO and minimal MP4s whose movie header carries a chosen length, so
 * the archive can list, sort and read durations without a recorder. The archive keeps its list in
 * the static RecordedFileActivity.record_list, which the tests inspect directly. Deletes from
 * ImageActivity or FilePlayerActivity come back to the caller as an activity result, and the tests
 * pass that result on with receiveResult to check how the list and folder react.
 */
package kr.co.torrorex.ipcamViewer;

import static kr.co.torrorex.ipcamViewer.AppTestSupport.addManualCamera;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.chooseOption;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.next;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.notice;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.open;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.startMain;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import kr.co.torrorex.ipcamViewer.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The local archive list, and viewing local files (pager, player, delete). */
@RunWith(RobolectricTestRunner.class)
public class LocalArchiveTest {

	/** The first camera's record folder, created. */
	private static File folder(MainActivity main) {
		// The folder is named after row 0's serial under the record path; mkdirs makes sure it
		// exists before any file is written into it.
		main.mCursor.moveToPosition(0);
		File dir = new File(Utils.getRecordPath(main), main.mCursor.getString(main.mCursor.getColumnIndex("serial")));
		dir.mkdirs();
		return dir;
	}

	private static File jpg(File dir, String name) throws IOException {
		File f = new File(dir, name);
		// ImageIO.write returns false when no writer exists for the format, so the assertion
		// catches a run where the file would silently not be created. The 64x48 image is left all
		// black.
		assertTrue(ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f));
		return f;
	}

	/** An MP4 as the recorder lays it out (ftyp, mdat, then moov) whose mvhd gives the length. */
	private static File mp4(File dir, String name, int durationMs) throws IOException {
		File f = new File(dir, name);
		try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) {
			// ftyp box, 20 bytes: a 4-byte size, the type, the major brand, the minor version 512
			// and one compatible brand.
			d.writeInt(20); d.writeBytes("ftypisom"); d.writeInt(512); d.writeBytes("isom");
			// mdat box, 24 bytes: an 8-byte header followed by 16 zero bytes of payload.
			d.writeInt(24); d.writeBytes("mdat"); d.write(new byte[16]);
			// The moov size of 116 is its 8-byte header plus the 108-byte mvhd that follows, its
			// only child.
			d.writeInt(116); d.writeBytes("moov");
			d.writeInt(108); d.writeBytes("mvhd"); d.writeInt(0); d.writeInt(0); d.writeInt(0);
			// Version 0 mvhd: after version/flags and the two time stamps come the timescale 1000
			// and the duration. With 1000 units per second the duration is in milliseconds, so
			// 3000 means 3 s. Next come the rate 1.0 (0x10000), the volume 1.0 (0x100) and 10
			// reserved bytes.
			d.writeInt(1000); d.writeInt(durationMs); d.writeInt(0x10000); d.writeShort(0x100); d.write(new byte[10]);
			// The nine words are the identity transform matrix of the ISO base media format.
			for (int m : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) d.writeInt(m);
			// 24 bytes of pre-defined fields and the next track id of 2 bring mvhd to
			// 8+4+4+4+4+4+4+2+10+36+24+4 = 108 bytes.
			d.write(new byte[24]); d.writeInt(2);
		}
		return f;
	}

	/** The row's record button, as the user taps it, then the archive screen it opens. */
	private static RecordedFileActivity openArchive(MainActivity main) {
		ListView cams = (ListView) main.findViewById(R.id.cam_list);
		// The row view is taken from the adapter rather than from the list on screen, and its
		// record button is clicked as the user would click it.
		cams.getAdapter().getView(0, null, cams).findViewById(R.id.view_record_btn).performClick();
		return open(RecordedFileActivity.class, main);
	}

	private static List<String> names(ArrayList<NASRecordedFile> list) {
		List<String> names = new ArrayList<>();
		for (NASRecordedFile f : list) names.add(f.filename);
		return names;
	}

	@Test
	public void recordButtonListsClipsAndSnapshotsNewestFirstSortsOldestFirstAndDeletes() throws Exception {
		MainActivity main = startMain();
		addManualCamera(main, "door", "127.0.0.1", 554, false, null);
		File dir = folder(main);
		mp4(dir, "20260101_101010_000.mp4", 3000);
		File middle = jpg(dir, "20260101_120000_000.jpg");
		jpg(dir, "20260102_090000_000.jpg");

		final RecordedFileActivity rec = openArchive(main);
		// The default order is newest first by name, so the two JPEGs come before the earlier
		// clip.
		assertEquals(List.of("20260102_090000_000.jpg", "20260101_120000_000.jpg", "20260101_101010_000.mp4"),
				names(RecordedFileActivity.record_list));
		View clipRow = rec.recListView.getAdapter().getView(2, null, rec.recListView);
		assertEquals("2026.01.01", ((TextView) clipRow.findViewById(R.id.filename_label)).getText().toString());
		// The clip row's label is the date part of its name in dotted form, and only clips show
		// the play icon over the row.
		assertEquals(View.VISIBLE, clipRow.findViewById(R.id.play_icon_img).getVisibility());

		rec.findViewById(R.id.btn_do_menu).performClick();
		// rec_menu_3 sorts oldest first. The sort is waited for rather than asserted at once, so
		// it is not taken to finish within the click.
		rec.rec_menu_3.performClick();
		waitFor(() -> RecordedFileActivity.record_list.get(0).filename.endsWith(".mp4"), 5000);
		assertEquals("20260102_090000_000.jpg", RecordedFileActivity.record_list.get(2).filename);

		// In oldest-first order, index 1 is the middle JPEG. Long-clicking it opens the options,
		// the third option (index 2) is taken as delete, and the notice's OK button confirms it.
		rec.recListView.getOnItemLongClickListener().onItemLongClick(rec.recListView, null, 1, 1);
		chooseOption(2);
		rec.mNotiPopup.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> RecordedFileActivity.record_list.size() == 2, 5000);
		assertFalse(middle.exists());
		// The file is gone from disk and the two remaining entries keep the oldest-first order
		// chosen before the delete.
		assertEquals(List.of("20260101_101010_000.mp4", "20260102_090000_000.jpg"), names(RecordedFileActivity.record_list));
	}

	@Test
	public void tappedSnapshotOpensInPagerAndClipPlaysThenPlayerDeleteRemovesIt() throws Exception {
		MainActivity main = startMain();
		addManualCamera(main, "door", "127.0.0.1", 554, false, null);
		File dir = folder(main);
		File clip = mp4(dir, "20260101_101010_000.mp4", 3000);
		jpg(dir, "20260102_090000_000.jpg");
		RecordedFileActivity rec = openArchive(main);

		// Index 0 is the newest entry, the JPEG, so the viewer opens on page 0 with a count of
		// (1/2).
		rec.recListView.performItemClick(null, 0, 0);
		final ImageActivity viewer = open(ImageActivity.class, rec);
		assertEquals(0, viewer.mViewPager.getCurrentItem());
		assertTrue(viewer.locationAndCount.getText().toString().endsWith("(1/2)"));
		final ImageView[] image = new ImageView[1];
		waitFor(() -> {
			// Of the pager's fragments, the one whose play overlay is GONE holds the picture. The
			// wait also requires its ImageView to have a drawable, since the JPEG is decoded after
			// the page is shown.
			for (Fragment page : viewer.getSupportFragmentManager().getFragments())
				if (page.getView() != null && page.getView().findViewById(R.id.element_play).getVisibility() == View.GONE)
					image[0] = (ImageView) page.getView().findViewById(R.id.element_image);
			return image[0] != null && image[0].getDrawable() != null;
		}, 5000);
		// The info panel is forced visible so that the tap below has something to hide. A DOWN and
		// an UP at the same point 50 ms apart make a single tap.
		viewer.info_layout.setVisibility(View.VISIBLE);
		long t = SystemClock.uptimeMillis();
		image[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		image[0].dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> viewer.info_layout.getVisibility() == View.GONE, 2000);

		rec.recListView.performItemClick(null, 1, 1);
		ImageActivity clipViewer = open(ImageActivity.class, rec);
		// Opening the clip's viewer starts FilePlayerActivity, and its intent is taken with next
		// so the player can be built from it.
		Intent play = next(clipViewer);
		final FilePlayerActivity player = Robolectric.buildActivity(FilePlayerActivity.class, play).setup().get();
		// The surface callback is called directly with a null texture. It is what starts the
		// player reading the file, whose mvhd length of 3000 ms becomes the seek bar's maximum and
		// the 00:03 label.
		player.onSurfaceTextureAvailable(null, 640, 480);
		waitFor(() -> player.play_seekbar.getMax() == 3000, 5000);
		assertEquals("00:03", player.play_time.getText().toString());

		player.findViewById(R.id.btn_do_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rec_menu_2).performClick();
		player.mNotiPopup.findViewById(R.id.ok_btn).performClick();
		assertTrue(player.isFinishing());
		// The player reports a delete by finishing with result code -1024. receiveResult below
		// hands that code to the viewer that launched it.
		assertEquals(-1024, shadowOf(player).getResultCode());

		shadowOf(clipViewer).receiveResult(play, -1024, null);
		// Once the viewer receives that result, the clip is gone from disk and the shared list is
		// down to the JPEG alone, with the toast shown last.
		assertFalse(clip.exists());
		assertEquals(1, RecordedFileActivity.record_list.size());
		assertEquals("파일이 삭제되었습니다", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyDatedMp4AndJpgNamesAreListedAndAnEmptyFolderGivesTheNotice() throws Exception {
		final MainActivity main = startMain();
		addManualCamera(main, "door", "127.0.0.1", 554, false, null);
		File dir = folder(main);
		ListView cams = (ListView) main.findViewById(R.id.cam_list);
		cams.getAdapter().getView(0, null, cams).findViewById(R.id.view_record_btn).performClick();
		// With the folder still empty, the record button shows the no_local_files notice instead
		// of listing anything.
		waitFor(() -> main.getString(R.string.no_local_files).equals(notice()), 5000);

		jpg(dir, "20260101_101010_000.jpg");
		// Only the lowercase, date-named JPEG passes the filter: the uppercase extension, the name
		// without a date and the .txt file are all left out.
		jpg(dir, "20260101_101011_000.JPG");
		jpg(dir, "snapshot.jpg");
		assertTrue(new File(dir, "20260101_101012_000.txt").createNewFile());
		openArchive(main);
		assertEquals(List.of("20260101_101010_000.jpg"), names(RecordedFileActivity.record_list));
		// mTime is the time part of the name shown on a 12-hour clock with the locale's day-half
		// marker.
		assertEquals("오전 10:10:10", RecordedFileActivity.record_list.get(0).mTime);
	}

	@Test
	public void viewerDeleteOfTheLastFileClosesTheViewerAndEmptiesTheList() throws Exception {
		MainActivity main = startMain();
		addManualCamera(main, "door", "127.0.0.1", 554, false, null);
		File only = jpg(folder(main), "20260101_131415_000.jpg");
		RecordedFileActivity rec = openArchive(main);
		// A 13:14:15 name shows as 01:14:15 on the 12-hour clock, in the afternoon half.
		assertEquals("오후 01:14:15", RecordedFileActivity.record_list.get(0).mTime);

		rec.recListView.performItemClick(null, 0, 0);
		Intent view = next(rec);
		ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, view).setup().get();
		viewer.findViewById(R.id.btn_do_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rec_menu_2).performClick();
		// Deleting the only file leaves nothing to page to, so the viewer finishes itself with
		// RESULT_CANCELED.
		viewer.mNotiPopup.findViewById(R.id.ok_btn).performClick();
		assertFalse(only.exists());
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());

		shadowOf(rec).receiveResult(view, Activity.RESULT_CANCELED, null);
		// Handing that result to the archive empties its adapter, matching the empty folder.
		assertEquals(0, rec.recListView.getAdapter().getCount());
	}
}
