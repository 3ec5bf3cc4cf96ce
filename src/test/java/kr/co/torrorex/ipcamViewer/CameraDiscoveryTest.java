/*
 * Drives the search path of the add-camera menu against running CameraStandIn cameras. A faked
 * Wi-Fi network lets the search start. The test waits for the discovered list, checks the account
 * with wrong and right passwords, then registers and reads the saved row back from MainActivity's
 * cursor. A second test covers the failure notices: no Wi-Fi, no reply to the search, and a camera
 * that stops before its account is checked. Every camera started is stopped after each test.
 */
package kr.co.torrorex.ipcamViewer;

import static kr.co.torrorex.ipcamViewer.AppTestSupport.chooseOption;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.notice;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.startMain;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.camera.CameraStandIn;

/** Adding a discovered camera (WS-Discovery, ONVIF account check, register). */
@RunWith(RobolectricTestRunner.class)
public class CameraDiscoveryTest {
	// CamRegisterManager's notices, copied as the code writes them
	private static final String WRONG_ACCOUNT = "CAM\uc758 \uacc4\uc815 \ub610\ub294 \uc554\ud638\uac00 \ud2c0\ub9bd\ub2c8\ub2e4";
	/**
	 * Matched with equals against notice(), so the text must be exactly what the app shows.
	 */
	private static final String ACCOUNT_OK = "\uacc4\uc815/\uc554\ud638\uac00 \ud655\uc778 \ub418\uc5c8\uc2b5\ub2c8\ub2e4";
	private static final String NO_REPLY = "CAM\uacfc\uc758 \ud1b5\uc2e0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4";
	private static final String NONE_FOUND = "\uac80\uc0c9\ub41c CAM\uc774 \uc5c6\uc2b5\ub2c8\ub2e4";

	/**
	 * Cameras are collected here as they start, so stopCameras shuts them even when an assertion
	 * fails midway.
	 */
	private final List<CameraStandIn> cameras = new ArrayList<>();

	@After
	public void stopCameras() {
		// Runs after every test, pass or fail.
		for (CameraStandIn cam : cameras) cam.stop();
	}

	/**
	 * Marks a connected Wi-Fi network as active on the shadowed ConnectivityManager; without it
	 * the search stops at the wifi_not_connected notice.
	 */
	private static void wifi(MainActivity main) {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The list that the search fills with the cameras that answered.
	 */
	private static ListView found(MainActivity main) {
		return (ListView) main.findViewById(R.id.discovered_cam_listview);
	}

	/**
	 * Builds the row view for position off-screen and reads its cam_name text, which is the
	 * cam_model string, a space, then the model name.
	 */
	private static String model(MainActivity main, int position) {
		ListView list = found(main);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.cam_name)).getText().toString();
	}

	/**
	 * Fills the account fields of the discovered-camera form, taps confirm and waits up to 15 s
	 * for exactly the expected notice; waitFor throws AssertionError on timeout.
	 */
	private static void confirmAccount(MainActivity main, String id, String pw, String expected) {
		((EditText) main.findViewById(R.id.edit_auto_cam_id)).setText(id);
		((EditText) main.findViewById(R.id.edit_auto_cam_pw)).setText(pw);
		// The account check runs in the background, which is why the result is awaited instead of
		// read at once.
		main.findViewById(R.id.confirm_auto_account_btn).performClick();
		waitFor(() -> expected.equals(notice()), 15000);
	}

	@Test
	public void discoveredCameraIsCheckedAndRegistered() throws Exception {
		// Both port arguments are 0; the RTSP port the door camera ends up on is read back later
		// with rtspPort().
		CameraStandIn door = CameraStandIn.start(0, 0, "Door-100", "admin", "secret", "live.mjpg");
		cameras.add(door);
		cameras.add(CameraStandIn.start(0, 0, "Yard-200", "viewer", "pw2", "stream"));

		MainActivity main = startMain();
		wifi(main);
		main.findViewById(R.id.add_cam_btn).performClick();
		chooseOption(0);
		// Waits until both cameras have answered the search.
		waitFor(() -> found(main).getAdapter().getCount() == 2, 15000);
		String prefix = main.getString(R.string.cam_model) + " ";
		// Compared as sets because the rows may come in either order, which is also why door_row
		// is worked out below.
		assertEquals(new HashSet<>(Arrays.asList(prefix + "Door-100", prefix + "Yard-200")),
				new HashSet<>(Arrays.asList(model(main, 0), model(main, 1))));

		// pick the door camera
		int door_row = model(main, 0).endsWith("Door-100") ? 0 : 1;
		// Clicking a row copies that camera's model name and address into the registration form.
		found(main).performItemClick(null, door_row, door_row);
		assertEquals("Door-100", ((TextView) main.findViewById(R.id.edit_auto_cam_name)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) main.findViewById(R.id.edit_auto_cam_addr)).getText().toString());

		// A wrong password gives its notice and leaves confirm enabled, so the user can try again.
		confirmAccount(main, "admin", "wrong", WRONG_ACCOUNT);
		assertTrue(main.findViewById(R.id.confirm_auto_account_btn).isEnabled());
		confirmAccount(main, "admin", "secret", ACCOUNT_OK);
		assertTrue(main.findViewById(R.id.cam_auto_register_btn).isEnabled());

		main.findViewById(R.id.cam_auto_register_btn).performClick();
		// The saved row holds location 0, HTTP off, the camera's RTSP port and source, and the
		// checked account.
		main.mCursor.moveToPosition(0);
		ipCAM_Obj saved = new ipCAM_Obj();
		saved.setCursorData(main.mCursor);
		assertEquals(1, main.mCursor.getCount());
		assertEquals("Door-100", saved.mCamName);
		assertEquals(0, saved.location);
		assertEquals(0, saved.nUseStreamHttp);
		assertEquals("127.0.0.1", saved.ipCamAddr);
		assertEquals(door.rtspPort(), saved.port);
		assertEquals("live.mjpg", saved.strSource);
		assertTrue(saved.bUseAuth);
		assertEquals("admin", saved.mCam_ID);
		assertEquals("secret", saved.mCam_PW);
		assertEquals("Door-100", saved.modelName);
	}

	@Test
	public void discoveryNeedsWifiAndReportsSilenceAndDeadCameras() throws Exception {
		// No network is faked yet, so the first search is refused with the wifi_not_connected
		// notice.
		MainActivity main = startMain();
		// the host's default network is mobile data
		main.findViewById(R.id.add_cam_btn).performClick();
		chooseOption(0);
		assertEquals(main.getString(R.string.wifi_not_connected), notice());

		// nothing answers the probe: the search ends with its notice
		wifi(main);
		main.findViewById(R.id.add_cam_btn).performClick();
		chooseOption(0);
		// No camera is running at this point, so the search ends with NONE_FOUND.
		waitFor(() -> NONE_FOUND.equals(notice()), 15000);

		// a camera that answered the probe but is gone when its account is checked
		CameraStandIn gone = CameraStandIn.start(0, 0, "Gone-1", "admin", "pw", "live.mjpg");
		cameras.add(gone);
		main.findViewById(R.id.add_cam_btn).performClick();
		chooseOption(0);
		waitFor(() -> found(main).getAdapter().getCount() == 1, 15000);
		// Stopped after it answered the search but before the account check, so the check gets no
		// reply and shows NO_REPLY.
		gone.stop();
		confirmAccount(main, "admin", "pw", NO_REPLY);
	}
}
