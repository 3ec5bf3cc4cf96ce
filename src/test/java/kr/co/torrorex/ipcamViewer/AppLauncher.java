package kr.co.torrorex.ipcamViewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.camera.CameraStandIn;
import stubs.nas.NasStandIn;

/**
 * Starts the app as its host does (README: mvn -B test -Dtest=AppLauncher): the camera and NAS
 * stand-ins on 127.0.0.1, then the manifest's launcher activity past its intro, and writes the
 * screen to target/app-start.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		CameraStandIn.start(8081, 8554, "IPCAM-100", "admin", "cam1234", "live.mjpg");
		Properties nasConfig = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/nas.properties")) {
			nasConfig.load(in);
		}
		new NasStandIn(nasConfig).start(8090, -1);

		MainActivity main = AppTestSupport.startMain();
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
