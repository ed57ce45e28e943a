/*
 * Robolectric tests of the scan screen, from photo to OCR text, word selection and hand-off to the
 * mail screen. Setup copies Debian's English data into the tess path, so the start screen needs no
 * download and no server, then presses Photo and builds ScanMain from the intent that started it.
 * takePhoto feeds a drawn picture through the camera result and then through the FeatherActivity
 * editor result, and waits for the OCR dialog to close. touch selects words by tapping their
 * boxes.
 */
package love.fastocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.aviary.android.feather.FeatherActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import love.scanchimplite.Main;
import rsg.mailchimp.R;

@RunWith(RobolectricTestRunner.class)
public class ScanMainTest {
	ScanMain scan;
	IntentForResult camera;

	/** From the start screen's Photo button to the camera that ScanMain opens. */
	@Before
	public void openCamera() throws Exception {
		// With the data already present, HomeActivity is expected to start no download, so no
		// dialog stands in the way of the Photo button.
		File data = new File(MUtil.getTessPath() + "eng.traineddata");
		data.getParentFile().mkdirs();
		Files.copy(HomeActivityTest.ENG.toPath(), data.toPath());
		HomeActivity home = HomeActivityTest.launch();
		home.findViewById(R.id.btn_photo_new).performClick();
		// ScanMain is built from the intent that Photo started, and the test expects it to ask for
		// the camera at once.
		scan = Robolectric.buildActivity(ScanMain.class, shadowOf(home).getNextStartedActivity()).setup().get();
		camera = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
	}

	/** The camera writes a photo of three lines to its output URI; the editor and OCR follow. */
	void takePhoto() throws Exception {
		Bitmap photo = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(56);
		canvas.drawText("HELLO WORLD", 20, 80, paint);
		canvas.drawText("GOOD DAY", 20, 180, paint);
		canvas.drawText("bob@example.com", 20, 280, paint);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The PNG is served at the URI that ScanMain gave as EXTRA_OUTPUT, where a camera app
		// would have written its picture.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(scan.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// After the camera result ScanMain starts the editor; that activity runs here from its
		// intent, and its result code and intent are handed back as Android would hand them.
		IntentForResult editor = shadowOf(scan).getNextStartedActivityForResult();
		FeatherActivity feather = Robolectric.buildActivity(FeatherActivity.class, editor.intent).setup().get();
		shadowOf(scan).receiveResult(editor.intent, shadowOf(feather).getResultCode(),
				shadowOf(feather).getResultIntent());
		// OCR runs in the background, and diaProgress closes when it is done.
		HomeActivityTest.waitFor(() -> !scan.diaProgress.isShowing());
	}

	void touch(Rect box) {
		// A DOWN and then an UP at the box's center, each with the current uptime as both down
		// time and event time and with no meta state.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long now = SystemClock.uptimeMillis();
			scan.imgCrop.dispatchTouchEvent(
					MotionEvent.obtain(now, now, action, box.exactCenterX(), box.exactCenterY(), 0));
		}
	}

	@Test
	public void photoGivesWordBoxesAndTextThatEditAndEmailPassOn() throws Exception {
		takePhoto();
		assertEquals(View.VISIBLE, scan.layoutManip.getVisibility());
		ArrayList<Rect> boxes = scan.imgCrop.boxRects;
		assertEquals(5, boxes.size());
		// Blank lines are collapsed and the ends trimmed, so the check covers only the words and
		// their line order.
		assertEquals("HELLO WORLD\nGOOD DAY\nbob@example.com", scan.fullText.replaceAll("\n+", "\n").trim());

		// Edit switches from the image to the text, which the test expects to equal the full text
		// unchanged.
		scan.btnEdit.performClick();
		assertEquals(View.VISIBLE, scan.txtResult.getVisibility());
		assertEquals(View.GONE, scan.imgCrop.getVisibility());
		assertEquals(scan.fullText, scan.txtResult.getText().toString());

		scan.btnEmail.performClick();
		Intent email = shadowOf(scan).getNextStartedActivity();
		// Email starts Main with the text as its email extra.
		assertEquals(Main.class.getName(), email.getComponent().getClassName());
		assertEquals(scan.fullText, email.getStringExtra("email"));

		// A second press goes back to the image and hides Email.
		scan.btnEdit.performClick();
		assertEquals(View.VISIBLE, scan.imgCrop.getVisibility());
		assertEquals(View.GONE, scan.txtResult.getVisibility());
		assertEquals(View.GONE, scan.btnEmail.getVisibility());

		// The fifth box is the address; after Edit the test expects its text, read in the
		// background, appended after a space.
		touch(boxes.get(4));
		scan.btnEdit.performClick();
		HomeActivityTest.waitFor(() -> !scan.diaProgress.isShowing());
		assertEquals(scan.fullText + " bob@example.com", scan.txtResult.getText().toString());
	}

	@Test
	public void touchTogglesBoxesAndFreeBuildRefusesAFifth() throws Exception {
		takePhoto();
		ArrayList<Rect> boxes = scan.imgCrop.boxRects;
		// touchedRects is static on ScanMain, and a tap on a box adds it there.
		touch(boxes.get(0));
		assertTrue(ScanMain.touchedRects.contains(boxes.get(0)));
		// A second tap on the same box removes it again.
		touch(boxes.get(0));
		assertFalse(ScanMain.touchedRects.contains(boxes.get(0)));

		for (Rect box : boxes.subList(0, 4))
			touch(box);
		assertEquals(4, ScanMain.touchedRects.size());
		// In the free build a fifth selection is refused: the count stays at four and a dialog
		// other than the progress one shows.
		touch(boxes.get(4));
		assertEquals(4, ScanMain.touchedRects.size());
		Dialog promo = ShadowDialog.getLatestDialog();
		assertFalse(promo instanceof ProgressDialog);
		assertTrue(promo.isShowing());
	}

	@Test
	public void quarterTurnKeepsTheWholeImage() {
		// 4 by 2, all blue except red at the top left.
		Bitmap image = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		image.setPixel(0, 0, Color.RED);
		// A clockwise quarter turn maps (x, y) to (height - 1 - y, x): the red pixel at (0, 0)
		// goes to (1, 0), and the result is 2 wide by 4 high.
		Bitmap turned = MUtil.rotateBitmap(image, 90);
		assertEquals(2, turned.getWidth());
		assertEquals(Color.RED, turned.getPixel(1, 0));
		// All eight pixels are opaque, so no part of the image was cut off or left empty.
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 2; x++)
				assertTrue(turned.getPixel(x, y) != Color.TRANSPARENT);
	}

	@Test
	public void cancellingTheCameraClosesTheScreen() {
		// The test expects ScanMain to finish when the camera comes back cancelled.
		shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertTrue(scan.isFinishing());
	}
}
