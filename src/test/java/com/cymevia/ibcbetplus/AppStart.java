/*
 * Launches the app as a first start and records what its first screen shows. Once the decor view
 * holds any text, it prints every visible text and saves a PNG of the whole screen to
 * target/app-start.png.
 */
package com.cymevia.ibcbetplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cymevia.ibcbetplus.ui.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app as a first start on a device, against the
 * stand-in server, and shows the screen it opens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppRun {

	@Test
	public void start() throws Exception {
		System.out.println("Messenger API stand-in: " + server.getUrl());
		MainActivity main = startApp();
		waitFor("the first tab", () -> !texts(main.getWindow().getDecorView()).isEmpty());
		// Gives work posted after the first text a moment, then runs it, before the capture.
		Thread.sleep(500);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		View screen = main.getWindow().getDecorView();
		System.out.println("Screen of " + main.getClass().getSimpleName() + ":");
		for (String text : texts(screen)) {
			System.out.println("  " + text);
		}
		// The NATIVE graphics mode set on the class makes this draw real pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png");
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
