package alrorio.feeding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric is the host. Starts the real activity on a phone, fires the surface
 * callback the fake surface never fires, runs the game a few seconds and saves the screen as
 * target/screen.png (`mvn -B test -Dtest=StartGame`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame extends GameTestBase {
	@Test
	public void start() throws Exception {
		startOnPhone();
		Hub.Processor.surfaceCreated(Hub.Processor.getHolder());
		waitLevel("menu");
		Thread.sleep(1000);
		Hub.Processor.getThread().pause();

		// The fake surface gives no canvas: draw the window, then the level where its view is.
		View root = controller.get().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(Hub.ResX, Hub.ResY, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		int[] at = new int[2];
		Hub.Processor.getLocationInWindow(at);
		canvas.translate(at[0], at[1]);
		canvas.clipRect(0, 0, Hub.ScreenX, Hub.ScreenY);
		Hub.Levels.getActive().draw(canvas);
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen of level '" + Hub.Levels.getActiveName() + "' saved to target/screen.png");
	}
}
