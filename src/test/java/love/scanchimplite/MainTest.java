/*
 * Robolectric tests of the mail screen: showing an account's lists and subscribing the scanned
 * address to one. Before each test a StandInServer on a free loopback port holds two lists, and
 * both the mailchimp.endpoint property and the stored endpoint point at it, with the key it
 * accepts. start builds Main as ScanMain would and waits for its lists request; tap clicks a list
 * and waits for the subscribe request's dialog to close.
 */
package love.scanchimplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import love.fastocr.HomeActivityTest;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	StandInServer server;

	/** The account's key and endpoint, stored as a sign-in would, point at the stand-in server. */
	@Before
	public void signIn() throws Exception {
		// LinkedHashMap keeps a1 before b2, the order in which the server lists them and the
		// adapter shows them.
		Map<String, String> lists = new LinkedHashMap<>();
		lists.put("a1", "Newsletter");
		lists.put("b2", "Customers");
		server = new StandInServer(0, "key", new File(StandInServer.DEBIAN_TESSDATA), lists);
		// ListMethods sends its calls to this property when it is set, instead of to the host that
		// the key names.
		System.setProperty("mailchimp.endpoint", server.url());
		// Stored as a sign-in would store them, so Main finds a key and an endpoint without a
		// sign-in screen.
		Persist.persistString(RuntimeEnvironment.getApplication(), Persist.API_KEY, "key");
		Persist.persistString(RuntimeEnvironment.getApplication(), Persist.API_ENDPOINT, server.url());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("mailchimp.endpoint");
	}

	/** Main as ScanMain starts it, once its lists request is answered. */
	ListView start(String email) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("email", email);
		Main main = Robolectric.buildActivity(Main.class, i).setup().get();
		// AsyncTask runs its tasks one after another: when this one runs, the request is done.
		CountDownLatch answered = new CountDownLatch(1);
		// Queued behind Main's request on the same serial executor, so the latch opens only once
		// the request task has run.
		AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
		assertTrue(answered.await(10, TimeUnit.SECONDS));
		// onPostExecute is posted to the main looper; idle delivers it, so the adapter is set
		// before the list view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) main.findViewById(R.id.list_main);
	}

	/** Taps a list: the request leaves the UI thread free, its dialog shows until the answer. */
	void tap(ListView lv, int position) throws Exception {
		shadowOf(lv).performItemClick(position);
		Dialog pd = ShadowDialog.getLatestDialog();
		// The dialog already shows when the click returns, so the request did not block the UI
		// thread.
		assertTrue(pd.isShowing());
		HomeActivityTest.waitFor(() -> !pd.isShowing());
	}

	@Test
	public void listsShowAndTheFirstSubscribesTheAddress() throws Exception {
		ListView lv = start("bob@example.com");
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Newsletter", lv.getAdapter().getItem(0));
		assertEquals("Customers", lv.getAdapter().getItem(1));

		tap(lv, 0);
		// The server keeps members per list, and members returns a copy for the comparison.
		assertEquals(Set.of("bob@example.com"), server.members("a1"));
		assertEquals("'bob@example.com' added to 'Newsletter'", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notAnAddressToastsTheApiError() throws Exception {
		// HELLO WORLD fails the server's address pattern; its error message comes back through
		// MailChimpApiException and is shown as the toast.
		tap(start("HELLO WORLD"), 0);
		assertEquals(Set.of(), server.members("a1"));
		assertEquals("Invalid Email Address: HELLO WORLD", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondListInFreeBuildOffersUpgradeAndSubscribesNothing() throws Exception {
		// No tap here: the free build is expected to offer the upgrade without sending a request,
		// so there is no progress dialog to wait for.
		shadowOf(start("bob@example.com")).performItemClick(1);
		Dialog promo = ShadowDialog.getLatestDialog();
		assertTrue(promo.isShowing());
		assertEquals(Set.of(), server.members("b2"));
	}

	@Test
	public void wrongKeyLeavesTheListEmpty() throws Exception {
		// The server answers an unknown key with an error object, so no lists arrive and the test
		// expects no adapter at all.
		Persist.persistString(RuntimeEnvironment.getApplication(), Persist.API_KEY, "wrong");
		assertEquals(null, start("bob@example.com").getAdapter());
	}
}
