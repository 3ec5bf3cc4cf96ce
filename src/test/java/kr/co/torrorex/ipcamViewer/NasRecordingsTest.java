/*
 * Drives the camera viewer's NAS recording screens under Robolectric against a local NAS holding
 * four cam1 recordings from early January 2024. Each test registers a NAS camera in slot 0 of
 * MainActivity, opens RecordedFileActivity from the first camera row, and then checks the
 * recording list, playback, download or share flows. The list is read from the static
 * RecordedFileActivity.record_list, which is replaced on each reload, so waits compare it by
 * identity as well as size. Session expiry and login types are set on the NAS between steps so the
 * same screen has to log in again or pass a captcha.
 */
package kr.co.torrorex.ipcamViewer;

import static kr.co.torrorex.ipcamViewer.AppTestSupport.chooseOption;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.next;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.notice;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.open;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.startMain;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.type;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.torrorex.ipcamViewer.utils.CaptchaDialog;
import kr.co.torrorex.ipcamViewer.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import stubs.nas.NasStandIn;

/** NAS record list, NAS playback, download, share link. */
@RunWith(RobolectricTestRunner.class)
public class NasRecordingsTest {
	/**
	 * Holds the NAS recording tree; expected downloads are compared byte for byte against files
	 * under this root.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	NasStandIn nas;

	@Before public void setUp() throws Exception {
		nas = NasLoginTest.startNas(tmp, -1);
		// The motion values 10, 40, 90, 20 and 5 feed the playback graph: max 90, min 5, and
		// average 165 / 5 = 33, as the assertions check. The 300 shows as a 05:00 total.
		nas.addRecording("cam1", "20240105102030", 300, false, 10, 40, 90, 20, 5);
		nas.addRecording("cam1", "20240106083000", 120, false, 0, 30);
		nas.addRecording("cam1", "20240107120000", 90, false, 50, 10);
		// Added with true, this fourth recording never appears among the three names the list
		// shows.
		nas.addRecording("cam1", "20240107130000", 60, true);
	}

	@After public void tearDown() { nas.stop(); }

	/** A NAS camera row as an import saves it: admin's cam1, by address (type 1) or DDNS id (type 0). */
	private MainActivity mainWithNasCamera(int inputType, String nasAddr) {
		MainActivity main = startMain();
		ipCAM_Obj c = new ipCAM_Obj();
		c.location = 2;
		c.mCamName = "Front Door";
		c.internalName = "cam1";
		c.ipCamAddr = "127.0.0.1";
		c.port = 8554;
		c.nas_inputtype = inputType;
		c.nas_addr = nasAddr;
		c.nas_http_port = nas.port();
		c.nas_usrid = "admin";
		c.nas_usrpw = "pw1234";
		c.recordAbsolutePath = nas.recordPath();
		c.firmwareVersionInt = 1284;
		// Slot 0 is the camera that getSetNASSession(0, ...) later reads the session of.
		main.registerCAM_to_DB(0, c);
		return main;
	}

	private static RecordedFileActivity openList(MainActivity main, int button) {
		ListView cams = (ListView) main.findViewById(R.id.cam_list);
		// Builds the first row's view from the adapter and clicks the given button on it, so the
		// button's own listener starts the screen.
		cams.getAdapter().getView(0, null, cams).findViewById(button).performClick();
		return open(RecordedFileActivity.class, main);
	}

	private static List<String> names() {
		List<String> names = new ArrayList<>();
		// Reads the shared static list, so the result reflects whichever screen loaded it last.
		for (NASRecordedFile f : RecordedFileActivity.record_list) names.add(f.filename);
		return names;
	}

	private static void pickDate(RecordedFileActivity rec, int field, int day) {
		rec.findViewById(field).performClick();
		// DatePicker months start at 0, so this is January of 2024 on the given day.
		rec.date_picker.updateDate(2024, 0, day);
		rec.findViewById(R.id.date_confirm).performClick();
	}

	/** Waits for the captcha dialog, answers its code and waits until it is gone. */
	private void answerCaptcha() {
		// Waiting for the enabled OK button, not just the dialog, keeps the code from being typed
		// before the dialog is ready for it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog
				&& ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).isEnabled(), 15000);
		Dialog captcha = ShadowDialog.getLatestDialog();
		// The NAS records the code it last issued, and that code is typed into the dialog's code
		// field.
		type(captcha.findViewById(android.R.id.content), R.id.refresh_captcha_code, nas.lastCaptchaCode());
		captcha.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> !captcha.isShowing(), 15000);
	}

	private static String sharedText(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text sits on the wrapped intent inside the chooser, not on the chooser
		// itself.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void nasListLogsInAgainOnceFiltersByDateAndAsksCaptchaWhenNeeded() {
		MainActivity main = mainWithNasCamera(1, "127.0.0.1");
		RecordedFileActivity rec = openList(main, R.id.view_nas_record_btn);
		// Newest first: index 0 is the 0107 recording and index 2 the 0105 one.
		assertEquals(List.of("20240107/12h00m00s_02.mp4", "20240106/08h30m00s_02.mp4", "20240105/10h20m30s_05.mp4"), names());

		pickDate(rec, R.id.date_range_start, 6);
		// A start day of 6 keeps 0106 and 0107, so 2 rows; an end day of 6 then leaves 0106 only.
		waitFor(() -> RecordedFileActivity.record_list.size() == 2, 5000);
		pickDate(rec, R.id.date_range_end, 6);
		waitFor(() -> RecordedFileActivity.record_list.size() == 1, 5000);
		assertEquals(List.of("20240106/08h30m00s_02.mp4"), names());
		rec.findViewById(R.id.date_all).performClick();
		waitFor(() -> RecordedFileActivity.record_list.size() == 3, 5000);

		String session = MainActivity.getSetNASSession(0, rec.mCamObj, null);
		nas.expireSessions();
		// Kept so the wait below sees a newly loaded list, not the old one that already has 3
		// rows.
		Object before = RecordedFileActivity.record_list;
		rec.findViewById(R.id.btn_do_menu).performClick();
		rec.rec_menu_1.performClick();
		waitFor(() -> RecordedFileActivity.record_list != before && RecordedFileActivity.record_list.size() == 3, 15000);
		// The refresh after expiry must have logged in again, which yields a different session.
		assertNotEquals(session, MainActivity.getSetNASSession(0, rec.mCamObj, null));

		nas.setLoginType("admin", 3);
		nas.expireSessions();
		Object stale = RecordedFileActivity.record_list;
		rec.findViewById(R.id.btn_do_menu).performClick();
		rec.rec_menu_1.performClick();
		answerCaptcha();
		waitFor(() -> RecordedFileActivity.record_list != stale && RecordedFileActivity.record_list.size() == 3, 15000);
	}

	@Test
	public void nasPlaybackDrawsTheSidecarsMotionGraphAndSeeksOnTouch() {
		MainActivity main = mainWithNasCamera(1, "127.0.0.1");
		RecordedFileActivity rec = openList(main, R.id.view_nas_record_btn);
		// Position 2 is the 0105 recording, 300 s long, whose sidecar motion values are drawn.
		rec.recListView.performItemClick(null, 2, 2);
		FilePlayerActivity player = open(FilePlayerActivity.class, rec);
		((TextureView) player.findViewById(R.id.surface)).getSurfaceTextureListener().onSurfaceTextureAvailable(null, 640, 480);
		waitFor(() -> player.mbEnableMotionProgress && player.motion_total_time.getText().toString().equals("05:00"), 15000);

		MotionProgressView graph = player.motion_view;
		assertEquals(90, (int) ReflectionHelpers.getField(graph, "deltaMAX"));
		assertEquals(5, (int) ReflectionHelpers.getField(graph, "deltaMIN"));
		assertEquals(33, (int) ReflectionHelpers.getField(graph, "deltaAvg"));
		assertTrue((boolean) ReflectionHelpers.getField(graph, "mbEnableMotion"));

		// Touching half the width seeks to half of 300 s, 150000 ms; the upper bound allows for
		// the clock running until getTime is read.
		float x = graph.getWidth() / 2f;
		assertTrue(x > 0);
		graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
		MediaPlayer vlc = ReflectionHelpers.getField(player, "mMediaPlayer");
		assertTrue(vlc.getTime() >= 150000 && vlc.getTime() < 152000);
		waitFor(() -> player.motion_elapsed_time.getText().toString().equals("02:30"), 5000);
	}

	@Test
	public void downloadLandsInTheLocalArchiveIsOfferedForSharingAndListedLocally() throws Exception {
		MainActivity main = mainWithNasCamera(1, "127.0.0.1");
		RecordedFileActivity rec = openList(main, R.id.view_nas_record_btn);
		// Long-clicking the 0105 recording; option 1 downloads it and then offers the file through
		// a chooser.
		rec.onItemLongClick(rec.recListView, null, 2, 2);
		chooseOption(1);
		Intent chooser = next(rec);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("video/mp4", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		File folder = new File(Utils.getRecordPath(main), rec.mCamObj.serial);
		File saved = new File(folder, "20240105_102030_nas.mp4");
		// A mismatch result of -1 means the saved file and the NAS file have identical bytes.
		assertEquals(-1, Files.mismatch(saved.toPath(), new File(tmp.getRoot(), "cam1/20240105/10h20m30s_05.mp4").toPath()));

		// a recording gone from the NAS leaves no file behind, and says so
		assertTrue(new File(tmp.getRoot(), "cam1/20240107/12h00m00s_02.mp4").delete());
		// Position 0 is the 0107 recording whose file was just deleted from the NAS, so its
		// download has to fail.
		rec.onItemLongClick(rec.recListView, null, 0, 0);
		chooseOption(1);
		waitFor(() -> "NAS 녹화파일을 내려받지 못하였습니다".equals(notice()), 15000);
		// Only the earlier download remains, so the failed one left no partial file.
		assertEquals(List.of("20240105_102030_nas.mp4"), List.of(folder.list()));

		rec.finish();
		// The local record list reads the same archive folder, so the downloaded file shows up
		// there.
		openList(main, R.id.view_record_btn);
		assertEquals(List.of("20240105_102030_nas.mp4"), names());
	}

	@Test
	public void ddnsNasSharesAWorkingLinkAndAsksCaptchaOnceTheSessionExpired() throws Exception {
		// Type 0 reaches the NAS by its DDNS id, which is why the link host is
		// testnas.ipdisk.co.kr.
		MainActivity main = mainWithNasCamera(0, "testnas");
		RecordedFileActivity rec = openList(main, R.id.view_nas_record_btn);
		rec.onItemLongClick(rec.recListView, null, 2, 2);
		chooseOption(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		String link = sharedText(next(rec));
		assertTrue(link, link.startsWith("http://testnas.ipdisk.co.kr:" + nas.port() + "/share/"));
		HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
		// Fetching the link proves it works: the body length equals the NAS file's length.
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			assertEquals(new File(tmp.getRoot(), "cam1/20240105/10h20m30s_05.mp4").length(), in.readAllBytes().length);
		}

		// With this login type and the session expired, sharing again must pass through the
		// captcha.
		nas.setLoginType("admin", 4);
		nas.expireSessions();
		rec.onItemLongClick(rec.recListView, null, 2, 2);
		chooseOption(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answerCaptcha();
		String second = sharedText(next(rec));
		assertTrue(second.startsWith("http://testnas.ipdisk.co.kr:" + nas.port() + "/share/"));
		// A new login after the captcha gives a share link that differs from the first one.
		assertNotEquals(link, second);
	}
}
