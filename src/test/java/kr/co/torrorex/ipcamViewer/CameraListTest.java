/*
 * Exercises the camera list screen end to end. It covers the greeting versus the list on start,
 * the manual form's save and its field checks, modify and the read-only NAS form, and delete with
 * its record folder. Each test starts a fresh MainActivity through AppTestSupport. Rows are read
 * by building adapter views off-screen, and saved data through main.mCursor. Long-pressing a row
 * opens an option popup, where option 0 modifies and option 1 deletes.
 */
package kr.co.torrorex.ipcamViewer;

import static kr.co.torrorex.ipcamViewer.AppTestSupport.addManualCamera;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.chooseOption;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.notice;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.startMain;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.type;
import static kr.co.torrorex.ipcamViewer.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import kr.co.torrorex.ipcamViewer.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and camera list, manual registration, modify / NAS info, delete. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

	/**
	 * Asks the adapter for the view at position directly, so the row need not be laid out on
	 * screen.
	 */
	private static View row(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.cam_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Calls the list's long-click listener directly with a null view, which opens that row's
	 * option popup.
	 */
	private static void longPress(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.cam_list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	@Test
	public void startShowsGreetingThenOneRowPerSavedCamera() {
		MainActivity main = startMain();
		// With nothing saved, the greeting shows and the camera list is hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.greeting).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.cam_list).getVisibility());

		addManualCamera(main, "door", "127.0.0.1", 8554, false, null);
		// A second activity is started so the row has to be read back from the database, not from
		// the first activity's state.
		main.finish();

		MainActivity again = startMain();
		assertEquals(View.GONE, again.findViewById(R.id.greeting).getVisibility());
		assertEquals(1, ((ListView) again.findViewById(R.id.cam_list)).getAdapter().getCount());
		View row = row(again, 0);
		assertEquals("door", text(row, R.id.listitem_filename));
		assertEquals("127.0.0.1", text(row, R.id.cam_address));
		// The manual camera's NAS record button is disabled; the NAS camera in a later test has it
		// enabled.
		assertFalse(row.findViewById(R.id.view_nas_record_btn).isEnabled());
	}

	@Test
	public void manualRegistrationSavesTheRowAndEachBadFieldGivesItsNotice() {
		MainActivity main = startMain();
		// Ticking HTTP is saved as location 1 and nUseStreamHttp 1.
		addManualCamera(main, "yard", "192.0.2.1", 80, true, "video.mjpg");
		main.mCursor.moveToPosition(0);
		ipCAM_Obj saved = new ipCAM_Obj();
		saved.setCursorData(main.mCursor);
		assertEquals("yard", saved.mCamName);
		assertEquals(1, saved.location);
		assertEquals(1, saved.nUseStreamHttp);
		assertEquals(80, saved.port);
		assertEquals("video.mjpg", saved.strSource);

		main.findViewById(R.id.add_cam_btn).performClick();
		chooseOption(1);
		// Each tap fixes one field and exposes the next check in order: empty name, duplicate
		// name, empty address, bad port, empty source, empty account, empty password.
		main.findViewById(R.id.cam_register_btn).performClick();
		assertEquals(main.getString(R.string.empty_cam_name), notice());
		type(main, R.id.edit_cam_name, "yard");
		main.findViewById(R.id.cam_register_btn).performClick();
		// "yard" already exists from the first registration, so this notice is the duplicate-name
		// one; only its fixed prefix is compared.
		assertTrue(notice().startsWith("\ucea0\uc774\ub984\uc774 \uc774\ubbf8"));
		type(main, R.id.edit_cam_name, "gate");
		main.findViewById(R.id.cam_register_btn).performClick();
		assertEquals(main.getString(R.string.empty_cam_addr), notice());
		type(main, R.id.edit_cam_addr, "192.0.2.2");
		// 70000 is above the highest TCP port, 65535, so the port check fails.
		type(main, R.id.edit_cam_port, "70000");
		main.findViewById(R.id.cam_register_btn).performClick();
		assertEquals(main.getString(R.string.empty_valid_port), notice());
		type(main, R.id.edit_cam_port, "554");
		main.findViewById(R.id.source_use_layout).performClick();
		main.findViewById(R.id.cam_register_btn).performClick();
		assertEquals(main.getString(R.string.empty_cam_source_url), notice());
		// This second tap unticks the source, so the source check no longer blocks the account
		// checks.
		main.findViewById(R.id.source_use_layout).performClick();
		main.findViewById(R.id.account_use_layout).performClick();
		main.findViewById(R.id.cam_register_btn).performClick();
		assertEquals(main.getString(R.string.empty_cam_account), notice());
		type(main, R.id.edit_cam_id, "admin");
		main.findViewById(R.id.cam_register_btn).performClick();
		assertEquals(main.getString(R.string.empty_cam_pw), notice());
		// Still one row, so none of the rejected attempts saved anything.
		assertEquals(1, main.mCursor.getCount());
	}

	@Test
	public void modifySavesBySerialAndNasCameraOpensReadOnly() {
		MainActivity main = startMain();
		addManualCamera(main, "gate", "192.0.2.2", 554, false, null, "admin", "secret");
		addManualCamera(main, "hall", "192.0.2.3", 554, false, null);
		// The same form view is reused for every row opened for modify.
		View form = main.findViewById(R.id.cam_register_layout);
		longPress(main, 0);
		chooseOption(0);
		assertEquals("secret", text(form, R.id.edit_cam_pw));
		// the form of a camera without an account keeps no account read before it
		longPress(main, 1);
		chooseOption(0);
		assertEquals("", text(form, R.id.edit_cam_id));
		assertEquals("", text(form, R.id.edit_cam_pw));
		// The name cannot be changed in modify mode; the edited address lands on row 1 and the
		// count stays at 2, so the row was updated, not added.
		assertFalse(main.findViewById(R.id.edit_cam_name).isEnabled());
		type(main, R.id.edit_cam_addr, "192.0.2.4");
		main.findViewById(R.id.cam_register_btn).performClick();
		main.mCursor.moveToPosition(1);
		assertEquals("192.0.2.4", main.mCursor.getString(main.mCursor.getColumnIndex("cam_addr")));
		assertEquals(2, main.mCursor.getCount());

		// A NAS camera is built by hand with location 2 and saved straight through
		// registerCAM_to_DB.
		ipCAM_Obj nasCam = new ipCAM_Obj();
		nasCam.location = 2;
		nasCam.mCamName = "nas cam";
		nasCam.ipCamAddr = "192.0.2.5";
		nasCam.port = 554;
		nasCam.nas_inputtype = 1;
		nasCam.nas_addr = "192.0.2.6";
		main.registerCAM_to_DB(0, nasCam);
		assertTrue(row(main, 2).findViewById(R.id.view_nas_record_btn).isEnabled());
		longPress(main, 2);
		chooseOption(0);
		// A NAS camera's form opens read-only: its name is in the title, the address is disabled
		// and the register buttons are hidden.
		assertEquals("nas cam", text(form, R.id.title));
		assertFalse(main.findViewById(R.id.edit_cam_addr).isEnabled());
		assertEquals(View.GONE, main.findViewById(R.id.cam_register_btn_layout).getVisibility());
	}

	@Test
	public void deleteRemovesTheRowAndItsRecordFolder() throws Exception {
		final MainActivity main = startMain();
		addManualCamera(main, "porch", "192.0.2.7", 554, false, null);
		main.mCursor.moveToPosition(0);
		// The record folder is the record root plus the camera's serial column.
		File folder = new File(Utils.getRecordPath(main), main.mCursor.getString(main.mCursor.getColumnIndex("serial")));
		assertTrue(folder.mkdirs());
		// A file is put inside so that delete has to remove a non-empty folder.
		assertTrue(new File(folder, "20260101_101010_000.jpg").createNewFile());

		longPress(main, 0);
		chooseOption(1);
		// The delete goes through only after OK is tapped on the confirmation notice.
		main.mNotiPopup.findViewById(R.id.ok_btn).performClick();
		// waitFor keeps running the main looper until the cursor shows the row gone.
		waitFor(() -> main.mCursor.getCount() == 0, 5000);
		assertFalse(folder.exists());
		assertEquals(View.VISIBLE, main.findViewById(R.id.greeting).getVisibility());
		// A fresh query straight on the database confirms the table is empty, not only the
		// activity's cursor.
		Cursor left = main.mDBHelper.getReadableDatabase().rawQuery(MainActivity.SQL_SELECT_ALL, null);
		assertEquals(0, left.getCount());
		left.close();
	}
}
