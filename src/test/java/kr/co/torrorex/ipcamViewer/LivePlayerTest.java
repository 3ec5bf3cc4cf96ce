/*
 * Drives the camera list and the live player under Robolectric against a CameraStandIn that serves
 * an HTTP MJPEG and an RTSP stream, started before each test and stopped after it. A test
 * registers a camera with addManualCamera and taps its list row. It checks the streaming URL that
 * the main screen puts in the launched intent, then builds PlayerActivity from that intent and
 * hands its texture view a host SurfaceTexture. openPlayer then waits for the pause icon, which
 * the tests treat as playback having started, before they press controls, take a snapshot or
 * record. Saved files are read back from the record folder named after the camera row's serial.
 */
package kr.co.torrorex.ipcamViewer;

import static kr.co.torrorex.ipcamViewer.AppTestSupport.addManualCamera;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.startMain;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import kr.co.torrorex.ipcamViewer.utils.Utils;
import kr.co.torrorex.ipcamViewer.utils.ZoomableTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.camera.CameraStandIn;

/** Live view, snapshot, recording, against the camera stand-in's HTTP MJPEG and RTSP streams. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
	/**
	 * Recreated for every test by start and stopped by stop, so each test gets its own listening
	 * ports and no stream is left running into the next test.
	 */
	private CameraStandIn cam;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		cam = CameraStandIn.start(0, 0, "Front-1", "admin", "pw", "live.mjpg");
		main = startMain();
	}

	@After
	public void stop() {
		cam.stop();
	}

	/**
	 * Reads back which drawable resource the ImageView was last given, through the shadow's record
	 * of its creation id. Tests compare it with R.drawable ids to tell play, pause, mute and
	 * recording states apart without rendering anything.
	 */
	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the row the way the ListView itself would: the row view comes from the adapter, and
	 * the position is passed as both position and id. Any OnItemClickListener on the list
	 * therefore runs with the same arguments a real tap would give it.
	 */
	private void tapRow(int position) {
		ListView list = (ListView) main.findViewById(R.id.cam_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Files saved for a camera live under the record path in a folder named after that row's
	 * serial, so the cursor is first moved to the row to read it.
	 */
	private File[] recordings(int row, String ext) {
		main.mCursor.moveToPosition(row);
		String serial = main.mCursor.getString(main.mCursor.getColumnIndex("serial"));
		File[] files = new File(Utils.getRecordPath(main) + "/" + serial).listFiles((FilenameFilter) (d, n) -> n.endsWith(ext));
		// listFiles returns null when the folder does not exist yet, for example before the first
		// save. An empty array keeps the length assertions meaningful in that case.
		return files == null ? new File[0] : files;
	}

	/**
	 * Registers a camera at the stand-in (HTTP or RTSP, account admin with the given password), taps its row,
	 * and shows the player's texture as a display would.
	 */
	private PlayerActivity startPlayer(String name, boolean http, String password) {
		int port = http ? cam.httpPort() : cam.rtspPort();
		addManualCamera(main, name, "127.0.0.1", port, http, "live.mjpg", "admin", password);
		// The camera just added is the last cursor row. Tapping it starts a connection check, and
		// only a reachable camera leads to an activity start, which is why the next line polls for
		// up to 15 s.
		tapRow(main.mCursor.getCount() - 1);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals((http ? "http" : "rtsp") + "://admin:" + password + "@127.0.0.1:" + port + "/live.mjpg",
				intent.getStringExtra("streaming_url"));

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		ZoomableTextureView view = (ZoomableTextureView) player.findViewById(R.id.surface);
		// Robolectric gives the TextureView no surface of its own. The listener is invoked by hand
		// with a 320x240 size, the way a display would report the texture ready, and this is what
		// lets the player attach its output.
		SurfaceTexture texture = new SurfaceTexture(0);
		view.setSurfaceTexture(texture);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
		return player;
	}

	private PlayerActivity openPlayer(String name, boolean http) {
		PlayerActivity player = startPlayer(name, http, "pw");
		// The icon switches to pause once playback is running, so waiting on it keeps later clicks
		// from racing the stream start.
		waitFor(() -> icon(player, R.id.vertical_play_pause_btn) == R.drawable.live_vertical_pause, 15000);
		return player;
	}

	@Test
	public void liveViewPlaysAndItsControlsWork() throws Exception {
		int closed;
		// Binding port 0 lets the OS choose a free port. Closing the socket right away leaves a
		// port where nothing listens, so a connection to it is refused at once instead of timing
		// out.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		addManualCamera(main, "closed", "127.0.0.1", closed, true, null);
		tapRow(0);
		// A refused connection must give this toast and must not start PlayerActivity, which the
		// next assertion confirms through peekNextStartedActivity.
		waitFor(() -> "CAM으로 연결 할 수 없습니다".equals(ShadowToast.getTextOfLatestToast()), 15000);
		assertNull(shadowOf(main).peekNextStartedActivity());

		PlayerActivity player = openPlayer("front", true);
		// Each click toggles playback, so the icon goes from pause to play and back. The 5 s waits
		// leave time for the player to change state off the main thread.
		player.findViewById(R.id.vertical_play_pause_btn).performClick();
		waitFor(() -> icon(player, R.id.vertical_play_pause_btn) == R.drawable.live_vertical_play, 5000);
		player.findViewById(R.id.vertical_play_pause_btn).performClick();
		waitFor(() -> icon(player, R.id.vertical_play_pause_btn) == R.drawable.live_vertical_pause, 5000);

		player.findViewById(R.id.vertical_sound_mute_btn).performClick();
		assertEquals(R.drawable.live_vertical_mute, icon(player, R.id.vertical_sound_mute_btn));

		View info = player.findViewById(R.id.caminfo_layout);
		// The settings button shows the camera info panel, filled from the registered row; the
		// port field must show the HTTP port the camera was added with.
		player.findViewById(R.id.vertical_setting_btn).performClick();
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals(String.valueOf(cam.httpPort()), text(info, R.id.edit_cam_port));
		info.findViewById(R.id.close_btn).performClick();
		assertEquals(View.INVISIBLE, info.getVisibility());

		// a single tap on the picture hides the title bar, another shows it
		View surface = player.findViewById(R.id.surface);
		// Two identical taps run in turn: the first hides the title bar and the second must bring
		// it back, so the toggle is checked in both directions.
		for (int expected : new int[] { View.INVISIBLE, View.VISIBLE }) {
			long t = SystemClock.uptimeMillis();
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 40, 0));
			// Idling the main looper for 500 ms lets any delayed single-tap handling run before
			// the visibility is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(expected, player.findViewById(R.id.title_layout).getVisibility());
		}

		// The zoom button asks for sensor landscape, which Robolectric records as the requested
		// orientation without rotating anything.
		player.findViewById(R.id.zoom_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
	}

	@Test
	public void rtspCameraPlaysWithItsVideoSizeAndAWrongPasswordGivesAnError() {
		PlayerActivity player = openPlayer("rtsp", false);
		// The size fields are private, so they are read by reflection. 320 by 240 are the
		// dimensions the RTSP stream reports, and they differ from nothing else set here, so they
		// show the player took them from the stream.
		assertEquals(320, (int) ReflectionHelpers.getField(player, "mVideoVisibleWidth"));
		assertEquals(240, (int) ReflectionHelpers.getField(player, "mVideoVisibleHeight"));

		// The same RTSP camera registered with a wrong password: the player must show the playback
		// error toast and finish itself.
		PlayerActivity refused = startPlayer("refused", false, "wrong");
		waitFor(() -> "영상을 재생할 수 없습니다 - (Error)".equals(ShadowToast.getTextOfLatestToast()), 15000);
		assertTrue(refused.isFinishing());
	}

	// Robolectric's TextureView has no hardware layer: with the host's SurfaceTexture set, getBitmap gives
	// a blank bitmap of the view's size (without it, null, and the app then saves nothing).
	@Test
	public void snapshotSavesAJpegAndPreviewsItForASecond() throws Exception {
		PlayerActivity player = openPlayer("front", true);
		View preview = player.findViewById(R.id.snapshot_img);
		player.findViewById(R.id.snapshot_btn).performClick();
		// The preview appearing is taken as the sign that the snapshot was written, so the folder
		// is read only after this wait.
		waitFor(() -> preview.getVisibility() == View.VISIBLE, 10000);
		File[] shots = recordings(0, ".jpg");
		assertEquals(1, shots.length);
		byte[] jpeg = Files.readAllBytes(shots[0].toPath());
		// A JPEG starts with the bytes FF D8 (the start-of-image marker), so this checks the file
		// is really JPEG-encoded rather than only named .jpg.
		assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
		// The preview is expected to hide about one second after the snapshot; 1100 ms of looper
		// time gives it a margin of 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.INVISIBLE, preview.getVisibility());
	}

	@Test
	public void recordingLeavesAnMp4AndAFailedOneLeavesNothing() throws Exception {
		PlayerActivity player = null;
		// row 0 records the HTTP MJPEG stream, row 1 the RTSP one
		for (int row = 0; row < 2; row++) {
			// Without the reset, the first pass's completion toast would already satisfy the
			// second pass's wait before that recording ended.
			ShadowToast.reset();
			player = openPlayer(row == 0 ? "front" : "rtsp", row == 0);
			View rec = player.findViewById(R.id.rec_display_layout);
			player.findViewById(R.id.record_btn).performClick();
			// The recording indicator becoming visible is the sign that the recorder started. The
			// record button must then show its on icon.
			waitFor(() -> rec.getVisibility() == View.VISIBLE, 20000);
			assertEquals(R.drawable.rec_on, icon(player, R.id.record_btn));

			// the host's part: its MediaMetadataRetriever reports the clip's length only when told
			Field f = PlayerActivity.class.getDeclaredField("recordVideo");
			f.setAccessible(true);
			// mDstPath is the file the recorder writes. Registering a duration of 3000 ms for it
			// is what the completion toast later shows as 00:00:03.
			ShadowMediaMetadataRetriever.addMetadata(((RecordVideo) f.get(player)).mDstPath,
					MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
			long started = System.currentTimeMillis();
			// Real time, not looper time, must pass so that the on-screen recording counter moves
			// off 00:00. The timeout of 10 s leaves room above the 3 s needed.
			waitFor(() -> System.currentTimeMillis() - started > 3000, 10000);
			assertNotEquals("00:00", text(rec, R.id.rec_display));

			player.findViewById(R.id.record_btn).performClick();
			// The second click stops the recorder; the clip's duration is read back through the
			// metadata registered above.
			waitFor(() -> "녹화가 완료 되었습니다 (00:00:03)".equals(ShadowToast.getTextOfLatestToast()), 20000);
			assertEquals(View.INVISIBLE, rec.getVisibility());
			File[] clips = recordings(row, ".mp4");
			assertEquals(1, clips.length);
			byte[] mp4 = Files.readAllBytes(clips[0].toPath());
			// ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets.
			// The first four bytes are the leading box's size, so ftyp must sit at offsets 4 to 8,
			// and moov and mdat must appear somewhere in the file.
			String boxes = new String(mp4, StandardCharsets.ISO_8859_1);
			assertTrue(mp4.length > 20000);
			assertEquals("ftyp", boxes.substring(4, 8));
			assertTrue(boxes.contains("moov") && boxes.contains("mdat"));
		}

		// the camera is gone: the recorder fails, and the app leaves no clip behind
		cam.stop();
		// With the camera stopped, a new recording on the RTSP player (row 1's, the last one
		// opened) must fail and report it with a toast.
		player.findViewById(R.id.record_btn).performClick();
		waitFor(() -> "녹화에 실패 하였습니다".equals(ShadowToast.getTextOfLatestToast()), 20000);
		// Row 1 still holds only the clip from the loop, so the failed attempt left no partial mp4
		// behind.
		assertEquals(1, recordings(1, ".mp4").length);
	}
}
