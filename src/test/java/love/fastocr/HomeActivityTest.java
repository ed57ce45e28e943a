/*
 * Robolectric tests of the first start's language data and of MUtil's URL and file rules. Before
 * each test a StandInServer on a free loopback port serves Debian's tessdata folder gzipped, and
 * tessdata.mirror sends DownloadFile there with the URL's own path. After each test the server
 * stops and the property is cleared. waitFor and launch are shared with ScanMainTest, MainTest and
 * StartApp, and ENG is the file each download is compared with.
 */
package love.fastocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import rsg.mailchimp.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * Debian's English data; the server gzips this same file for eng.traineddata.gz, so a good
	 * download and unpack reproduce it byte for byte.
	 */
	static final File ENG = new File(StandInServer.DEBIAN_TESSDATA, "eng.traineddata");
	StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url() then reports; the list map is empty
		// because these tests only fetch /files/.
		server = new StandInServer(0, "key", new File(StandInServer.DEBIAN_TESSDATA), new LinkedHashMap<>());
		// DownloadFile reads this property on each run and keeps the URL's path, so
		// /files/NAME.traineddata.gz reaches the server's file handler.
		System.setProperty("tessdata.mirror", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so the property never outlives the server it names; a later test with no server
		// would otherwise send downloads to a closed port.
		System.clearProperty("tessdata.mirror");
	}

	/** Runs the main looper until done holds, while background tasks work. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 1200 rounds of 25 ms, about 30 seconds. idle runs what background tasks posted
		// to the main looper, such as progress updates and onPostExecute, which Robolectric
		// delivers only there.
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Checked once more, so a condition that came true on the last round still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	static HomeActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup drives the activity through create, start and resume, as a launch from the home
		// screen would, so its first-start work begins inside this call.
		return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
	}

	@Test
	public void firstStartDownloadsLanguageDataOnce() throws Exception {
		launch();
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !pd.isShowing());
		// DownloadFile maps the bytes fetched onto 0 to 50, so a value above 50 shows the unpack
		// step ran after the download.
		assertTrue("unpacking reports into the upper half", pd.getProgress() > 50);
		assertArrayEquals(Files.readAllBytes(ENG.toPath()),
				Files.readAllBytes(new File(MUtil.getTessPath() + "eng.traineddata").toPath()));
		assertFalse(new File(MUtil.getTessPath() + "eng.traineddata.gz").exists());

		// reset forgets the dialogs seen so far; with the data now in place, a second launch is
		// expected to show none and fetch nothing.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void unpackingCutShortLeavesNoDataSoTheNextStartDownloadsAgain() throws Exception {
		// 70000 zero bytes gzipped, of which only the first half is written, so the stream ends
		// before its trailer and unpacking must fail part way.
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(whole)) {
			out.write(new byte[70000]);
		}
		File gz = new File(MUtil.getTessPath() + "eng.traineddata.gz");
		gz.getParentFile().mkdirs();
		Files.write(gz.toPath(), Arrays.copyOf(whole.toByteArray(), whole.size() / 2));
		ProgressDialog pd = new ProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
		// GUnzipFile runs on its own here, with the dialog of a plain activity, so no download
		// takes part.
		new GUnzipFile(pd, gz.getPath()).execute();
		waitFor(() -> !pd.isShowing());
		assertFalse(new File(MUtil.getTessPath() + "eng.traineddata").exists());

		launch();
		// With the data missing, the next start is expected to show its download dialog again.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	@Config(qualifiers = "fr")
	public void languageTheServerLacksLeavesNoDataAndNoCrash() throws Exception {
		launch();
		Dialog pd = ShadowDialog.getLatestDialog();
		waitFor(() -> !pd.isShowing());
		assertEquals("fra", MUtil.getLang());
		assertFalse(new File(MUtil.getTessPath() + "fra.traineddata").exists());
		assertFalse(new File(MUtil.getTessPath() + "fra.traineddata.gz").exists());
	}

	@Test
	public void galleryInFreeBuildOffersUpgradeToPaidStorePage() throws Exception {
		HomeActivity home = launch();
		Dialog download = ShadowDialog.getLatestDialog();
		// Waiting for the first-start download to end makes the gallery's dialog the latest one.
		waitFor(() -> !download.isShowing());
		home.findViewById(R.id.btn_choose).performClick();
		AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(promo.isShowing());
		promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + home.getString(R.string.paidversion), store.getDataString());
	}

	@Test
	public void languageDataRules() throws Exception {
		// Robolectric's default locale is English (US), giving eng on the main host; Arabic maps
		// to ara on a second host, and China and Taiwan to chi_sim and chi_tra.
		assertEquals("https://tesseract-ocr.googlecode.com/files/eng.traineddata.gz", MUtil.getTrainUrl());
		Locale.setDefault(new Locale("ar"));
		assertEquals("https://tesseract-language-files.googlecode.com/files/ara.traineddata.gz", MUtil.getTrainUrl());
		Locale.setDefault(Locale.CHINA);
		assertEquals("https://tesseract-ocr.googlecode.com/files/chi_sim.traineddata.gz", MUtil.getTrainUrl());
		Locale.setDefault(Locale.TAIWAN);
		assertEquals("https://tesseract-ocr.googlecode.com/files/chi_tra.traineddata.gz", MUtil.getTrainUrl());
		// url2Filename keeps the last path segment, the name a download is saved under.
		assertEquals("chi_tra.traineddata.gz", MUtil.url2Filename(MUtil.getTrainUrl()));

		assertEquals("eng.traineddata", MUtil.stripSuffix("eng.traineddata.gz"));
		File gz = File.createTempFile("data", ".gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(new byte[70000]);
		}
		// The uncompressed length, 70000, not the smaller size of the .gz file itself.
		assertEquals(70000, MUtil.getGZipLength(gz.getPath()));
	}
}
