/*
 * Loads asset images with an optional cache, picks random integers, and shows a Yes/No dialog. The
 * dialog's answer goes back into the game's message queue as message 7.
 */
package alrorio.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import alrorio.feeding.Hub;
import alrorio.feeding.R;

public class Utils {
	// Decodes an image from the assets; cached images are kept in Hub.ResManager.
	public static Bitmap loadImage(String path, boolean cached) {
		// A failed decode is logged and returns null. Null is never cached, so the next call tries
		// the file again.
		if (cached && Hub.ResManager != null) {
			Bitmap bmp = Hub.ResManager.getImage(path);
			if (bmp != null)
				return bmp;
		}
		Bitmap bmp = null;
		try {
			InputStream in = Hub.MainContext.getAssets().open(path);
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			Hub.LogError("Can't load image " + path);
			Hub.Log(e);
		}
		if (cached && bmp != null && Hub.ResManager != null)
			Hub.ResManager.putImage(path, bmp);
		return bmp;
	}

	// Returns 0..n, both ends included.
	public static int getRandomInt(int n) {
		// Math.random is in [0, 1), so times n + 1 and truncated, n = 2 gives 0, 1 or 2, each
		// about a third of the time.
		return (int) (Math.random() * (n + 1));
	}

	// A Yes/No box; the answer comes to the active level as message 7 with yesId or noId.
	public static void launchQueryBox(final String text, final int yesId, final int noId) {
		// The flag is set here, before the dialog is built, so Hub.DialogShown reads true at once
		// on the calling thread.
		Hub.DialogShown = true;
		// The dialog is built on the UI thread; runOnUiThread posts it there from whatever thread
		// calls.
		Hub.MainContext.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Hub.MainContext)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("Tap'n'Feed")
					.setMessage(text)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Hub.Processor.postMessage(7, yesId, 0);
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Hub.Processor.postMessage(7, noId, 0);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Cancelling, for example with Back, answers No, so the level still
						// receives message 7.
						public void onCancel(DialogInterface dialog) {
							Hub.Processor.postMessage(7, noId, 0);
						}
					})
					.show();
			}
		});
	}
}
