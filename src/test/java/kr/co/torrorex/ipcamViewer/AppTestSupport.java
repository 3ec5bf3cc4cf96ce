package kr.co.torrorex.ipcamViewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as its launcher does and drives its dialogs, for the tests of every job. */
public final class AppTestSupport {
	private AppTestSupport() {}

	/** Launches the manifest's launcher activity, grants storage as the user would, and waits past the intro. */
	public static MainActivity startMain() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		waitFor(() -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE, 10000);
		return main;
	}

	/** Runs the main looper (advancing its clock) until the condition holds, letting background work go on. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next activity that from starts, and returns its intent. */
	public static Intent next(Activity from) {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 15000);
		return started[0];
	}

	/** Waits for from to start an activity of the given type, and brings that activity up. */
	public static <T extends Activity> T open(Class<T> type, Activity from) {
		Intent intent = next(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The message of the notice (NotiPopup) shown last, or null. */
	public static String notice() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView tv = d == null ? null : (TextView) d.findViewById(R.id.noti_message);
		return tv == null ? null : tv.getText().toString();
	}

	/** Taps row k (counted below the title) of the option popup shown last. */
	public static void chooseOption(int k) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
		list.performItemClick(list.getAdapter().getView(k, null, list), k, k);
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Registers a camera through the add button's manual form; source null leaves the source unticked. */
	public static void addManualCamera(MainActivity main, String name, String addr, int port, boolean http, String source) {
		addManualCamera(main, name, addr, port, http, source, null, null);
	}

	/** As above, with the camera's account when user is not null. */
	public static void addManualCamera(MainActivity main, String name, String addr, int port, boolean http, String source,
			String user, String password) {
		main.findViewById(R.id.add_cam_btn).performClick();
		chooseOption(1);
		type(main, R.id.edit_cam_name, name);
		type(main, R.id.edit_cam_addr, addr);
		type(main, R.id.edit_cam_port, String.valueOf(port));
		if (http) main.findViewById(R.id.http_layout).performClick();
		if (source != null) {
			main.findViewById(R.id.source_use_layout).performClick();
			type(main, R.id.edit_cam_source, source);
		}
		if (user != null) {
			main.findViewById(R.id.account_use_layout).performClick();
			type(main, R.id.edit_cam_id, user);
			type(main, R.id.edit_cam_pw, password);
		}
		main.findViewById(R.id.cam_register_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
