package love.fastocr;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The app's start under Robolectric, not a test: HomeActivity launched as Android's launcher does,
 * with the stand-in server serving the language data, its first-start work let finish, then the
 * end. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer(0, "key", new File(StandInServer.DEBIAN_TESSDATA),
				new LinkedHashMap<>());
		System.setProperty("tessdata.mirror", server.url());
		HomeActivity home = HomeActivityTest.launch();
		Dialog download = ShadowDialog.getLatestDialog();
		if (download != null)
			HomeActivityTest.waitFor(() -> !download.isShowing());
		ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View b = buttons.getChildAt(i);
			System.out.println("HomeActivity shows " + b.getContentDescription() + " button: "
					+ (b.isShown() ? "showing" : "hidden") + ", " + b.getWidth() + "x" + b.getHeight());
		}
		System.out.println("Language data: " + new File(MUtil.getTessPath() + MUtil.getLang() + ".traineddata"));
		server.stop();
	}
}
