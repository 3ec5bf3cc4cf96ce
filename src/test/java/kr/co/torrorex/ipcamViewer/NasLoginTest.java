/*
 * Checks importing cameras from a NAS under Robolectric, against a NasStandIn configured through
 * Properties with two accounts and two cameras. Each test opens the NAS login form from the
 * add-camera button, fills it and taps login. Then it reads CamRegisterManager's state: mMode, the
 * discovered camera list, the check list and mNasDevice's session and captcha fields. The login
 * helper can wait for the progress dialog to close and for the manager's worker thread to stop,
 * which is the order the assertions rely on. Registered cameras are read back from MainActivity's
 * cursor as ipCAM_Obj rows.
 */
package kr.co.torrorex.ipcamViewer;

import static kr.co.torrorex.ipcamViewer.AppTestSupport.addManualCamera;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.chooseOption;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.notice;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.startMain;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.type;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.nas.NasStandIn;

/** Cameras imported from a NAS (login by address or DDNS id, captcha, camera list, registering). */
@RunWith(RobolectricTestRunner.class)
public class NasLoginTest {
	/**
	 * Gives the NAS a fresh recordings folder for each test; the folder's path comes back later as
	 * each registered camera's record path.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	NasStandIn nas;

	/** A NAS with a password account (admin), a captcha account (guard) and two cameras. */
	static NasStandIn startNas(TemporaryFolder tmp, int lookupPort) throws Exception {
		Properties p = new Properties();
		p.setProperty("recordings", tmp.getRoot().getPath());
		p.setProperty("ddns_ids", "testnas");
		p.setProperty("account.admin.password", "pw1234");
		// The logintype values differ between the two accounts: admin signs in with its password,
		// while guard is the account that gets a captcha.
		p.setProperty("account.admin.logintype", "1");
		p.setProperty("account.guard.password", "pw5678");
		p.setProperty("account.guard.logintype", "3");
		String[][] cams = {{"Front Door", "cam1", "8554"}, {"Back Yard", "cam2", "8555"}};
		// Each camera i gets keys prefixed camera.i., with its own port and a password of cam0 or
		// cam1.
		for (int i = 0; i < cams.length; i++) {
			p.setProperty("camera." + i + ".name", cams[i][0]);
			p.setProperty("camera." + i + ".internal_name", cams[i][1]);
			p.setProperty("camera." + i + ".addr", "127.0.0.1");
			p.setProperty("camera." + i + ".port", cams[i][2]);
			p.setProperty("camera." + i + ".source", "live.sdp");
			p.setProperty("camera." + i + ".auth", "1");
			p.setProperty("camera." + i + ".id", "viewer");
			p.setProperty("camera." + i + ".pw", "cam" + i);
		}
		// A bind failure is retried every 200 ms. Once tries has passed 100, that is after about
		// 20 s, the exception is thrown.
		for (int tries = 0; ; tries++) {
			try {
				return new NasStandIn(p).start(0, lookupPort);
			} catch (BindException e) { // port 80 held by another run on this machine
				if (tries > 100) throw e;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * -1 is passed as the lookup port for the ordinary tests; only the DDNS test restarts the NAS
	 * with lookup on port 80.
	 */
	@Before public void setUp() throws Exception { nas = startNas(tmp, -1); }
	@After public void tearDown() { nas.stop(); }

	private static CamRegisterManager openLoginForm(MainActivity main) {
		main.findViewById(R.id.add_cam_btn).performClick();
		// Option 2 of the add-camera chooser opens the NAS login form handled by MainActivity's
		// registerManager.
		chooseOption(2);
		return main.registerManager;
	}

	/** Fills the form and taps login; with wait, until the login (and a captcha load) is over. */
	private static void login(MainActivity main, String addr, String port, String user, String pw, boolean wait) {
		type(main, R.id.serverList_edit_nas_addr, addr);
		type(main, R.id.serverList_edit_nas_port, port);
		type(main, R.id.serverList_edit_nas_usrid, user);
		type(main, R.id.serverList_edit_nas_usrpw, pw);
		main.findViewById(R.id.nas_login_btn).performClick();
		// Waiting on the latest dialog means the click must have shown one: when a field check
		// fails before any dialog, the call has to pass wait as false.
		if (wait) waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !main.registerManager.mbThreadIsRunning, 15000);
	}

	private static List<String> names(List<ipCAM_Obj> cams) {
		List<String> names = new ArrayList<>();
		for (ipCAM_Obj c : cams) names.add(c.mCamName);
		return names;
	}

	@Test
	public void loginByAddressListsNasCamerasAndRegistersCheckedOnesUnderFreeNames() {
		MainActivity main = startMain();
		addManualCamera(main, "Front Door", "127.0.0.1", 554, false, null);
		CamRegisterManager rm = openLoginForm(main);
		login(main, "127.0.0.1", "" + nas.port(), "admin", "pw1234", true);

		assertEquals(3, rm.mMode);
		assertEquals("127.0.0.1", rm.title_nas_addr.getText().toString());
		assertEquals(List.of("Front Door", "Back Yard"), names(rm.discovered_list));
		ListView list = rm.discovered_cam_listview;
		list.getAdapter().getView(1, null, list).findViewById(R.id.nas_cam_check_layout).performClick();
		// Tapping row 1's check area adds index 1 to the check list. Check-all then adds the
		// missing index 0, giving the indexes in row order.
		assertEquals(List.of(1), rm.nascam_checklist);
		main.findViewById(R.id.checkall_nascam).performClick();
		assertEquals(List.of(0, 1), rm.nascam_checklist);
		main.findViewById(R.id.cam_register_btn).performClick();
		// One manual row plus the two imported ones makes three cursor rows.
		waitFor(() -> main.mCursor.getCount() == 3, 10000);

		List<ipCAM_Obj> rows = new ArrayList<>();
		for (int i = 1; i < 3; i++) {
			main.mCursor.moveToPosition(i);
			ipCAM_Obj c = new ipCAM_Obj();
			c.setCursorData(main.mCursor);
			rows.add(c);
		}
		// The name already in use gets the suffix (1), while Back Yard keeps its own name.
		assertEquals(List.of("Front Door (1)", "Back Yard"), names(rows));
		ipCAM_Obj c = rows.get(0);
		// The remaining fields come from the NAS's data for cam1 and from the login: the camera's
		// internal name, port and id, the NAS address, port and account, and its record path. The
		// session id must be set.
		assertEquals(2, c.location);
		assertEquals("cam1", c.internalName);
		assertEquals(8554, c.port);
		assertEquals("viewer", c.mCam_ID);
		assertEquals(1, c.nas_inputtype);
		assertEquals("127.0.0.1", c.nas_addr);
		assertEquals(nas.port(), c.nas_http_port);
		assertEquals("admin", c.nas_usrid);
		assertEquals("pw1234", c.nas_usrpw);
		assertEquals(1284, c.firmwareVersionInt);
		assertEquals(nas.recordPath(), c.recordAbsolutePath);
		assertNotNull(c.m_session_id);
	}

	@Test
	public void captchaLoginTypeShowsTheCaptchaAndItsCodeLogsIn() {
		MainActivity main = startMain();
		CamRegisterManager rm = openLoginForm(main);
		login(main, "127.0.0.1", "" + nas.port(), "guard", "pw5678", true);

		assertEquals(View.VISIBLE, main.findViewById(R.id.login_captcha_layout).getVisibility());
		// The guard account makes the form show a captcha image, and nas.captchaCode gives the
		// code for the image name the app loaded.
		assertNotNull(((ImageView) main.findViewById(R.id.refresh_captcha_image)).getDrawable());
		type(main, R.id.refresh_captcha_code, nas.captchaCode(rm.mNasDevice.m_captcha_image_name));
		main.findViewById(R.id.nas_login_btn).performClick();
		// mMode reaching 3 is the state a successful login leaves, with both cameras in
		// discovered_list.
		waitFor(() -> rm.mMode == 3, 15000);
		assertEquals(2, rm.discovered_list.size());
	}

	@Test
	public void loginFormNoticesEmptyFieldsAndToastsEachNasRefusal() {
		MainActivity main = startMain();
		CamRegisterManager rm = openLoginForm(main);
		String port = "" + nas.port();
		// Each row leaves one field empty or puts the port out of range (70000 is above 65535),
		// and gives the notice expected for it. Login runs without waiting, because the check
		// answers before any request.
		Object[][] notices = {
				{"", port, "admin", "pw1234", R.string.empty_nas_addr},
				{"127.0.0.1", "", "admin", "pw1234", R.string.empty_valid_port},
				{"127.0.0.1", "70000", "admin", "pw1234", R.string.empty_valid_port},
				{"127.0.0.1", port, "", "pw1234", R.string.empty_nas_account},
				{"127.0.0.1", port, "admin", "", R.string.empty_nas_pw}};
		for (Object[] n : notices) {
			login(main, (String) n[0], (String) n[1], (String) n[2], (String) n[3], false);
			assertEquals(main.getString((Integer) n[4]), notice());
		}

		login(main, "127.0.0.1", port, "admin", "wrong", true);
		assertEquals(main.getString(R.string.logo_error_login_idpw), ShadowToast.getTextOfLatestToast());
		// A NAS reporting firmware 1.2.80 is refused with the low-version toast; 1.2.84 is set
		// again so that the logins that follow pass that check.
		nas.setFirmware("1.2.80");
		login(main, "127.0.0.1", port, "admin", "pw1234", true);
		assertEquals(main.getString(R.string.ipcam_low_nasversion), ShadowToast.getTextOfLatestToast());
		nas.setFirmware("1.2.84");

		login(main, "127.0.0.1", port, "guard", "pw5678", true);
		String firstCaptcha = rm.mNasDevice.m_captcha_image_name;
		// A four-character code gets the empty-captcha notice at once, with no request.
		type(main, R.id.refresh_captcha_code, "1234");
		main.findViewById(R.id.nas_login_btn).performClick();
		assertEquals(main.getString(R.string.empty_captcha), notice());
		type(main, R.id.refresh_captcha_code, "11111");
		// A five-character wrong code goes to the NAS and is refused. The form must then load a
		// new captcha image and stay in mode 2.
		main.findViewById(R.id.nas_login_btn).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !rm.mbThreadIsRunning, 15000);
		assertEquals(main.getString(R.string.captcha_is_wrong), ShadowToast.getTextOfLatestToast());
		assertNotNull(rm.mNasDevice.m_captcha_image_name);
		assertNotEquals(firstCaptcha, rm.mNasDevice.m_captcha_image_name);
		assertEquals(2, rm.mMode);
	}

	/** The DDNS id is looked up (port 80, as the app's lookup URL has none) and the NAS reached by the same name the record list uses. */
	@Test
	public void ddnsIdLoginReachesTheNasUnderTheRecordListsHostName() throws Exception {
		nas.stop();
		nas = startNas(tmp, 80);
		MainActivity main = startMain();
		CamRegisterManager rm = openLoginForm(main);
		// Choosing item 0 of the address type dialog switches the form to a DDNS id, which hides
		// the port field.
		main.findViewById(R.id.nas_layout_addr_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(View.GONE, main.findViewById(R.id.severList_layout_port).getVisibility());

		login(main, "nobody", "", "admin", "pw1234", true);
		// An id the NAS lookup does not know gives the no-user toast.
		assertEquals(main.getString(R.string.logo_error_serviceid_nouser), ShadowToast.getTextOfLatestToast());
		login(main, "testnas", "", "admin", "pw1234", true);
		assertEquals(3, rm.mMode);
		assertEquals("testnas.ipdisk.co.kr", rm.title_nas_addr.getText().toString());
		// The NAS is reached under the DDNS host name plus the NAS's own port, and a session id
		// comes back.
		assertEquals("http://testnas.ipdisk.co.kr:" + nas.port(), rm.mNasDevice.NasURL);
		assertTrue(rm.mNasDevice.m_session_id.length() > 0);
	}
}
