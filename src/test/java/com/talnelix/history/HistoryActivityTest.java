/*
 * Exercises HistoryActivity against a MockWebServer that serves entry metadata, with entries
 * stored through HistoryManager. The top list's first row opens Recent and its second opens
 * Favourites. Group rows open a sub-list, and leaf rows finish the screen with the entry's deep
 * link. The helpers idle the main looper before reading the ListView, and waitUntil polls because
 * metadata arrives asynchronously.
 */
package com.talnelix.history;

import static com.talnelix.history.HistoryManagerTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnelix.history.HistoryManager.HistoryType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	/**
	 * Decoded once and served as the body of /a.png, the icon named in a.json.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	private final MockWebServer server = new MockWebServer();
	/**
	 * Entries stored through this manager are the ones the activity lists.
	 */
	private final HistoryManager hm = HistoryManager.get(RuntimeEnvironment.getApplication());
	private HistoryActivity activity;

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	private String url(String path) {
		return server.url(path).toString();
	}

	/** a.json: "Alpha" with an icon; b.json: "Beta" in the group g.json, "Group". */
	private void serveMetadata() {
		// The dispatcher answers by path, so fetches may arrive in any order or repeat, and any
		// other path gets a 404. Icon and group URLs are built from url() so they point back at
		// this server.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				switch (request.getPath()) {
				case "/a.json": return new MockResponse().setBody("{\"title\":\"Alpha\",\"icon\":\"" + url("/a.png") + "\"}");
				case "/b.json": return new MockResponse().setBody("{\"title\":\"Beta\",\"group\":\"" + url("/g.json") + "\"}");
				case "/g.json": return new MockResponse().setBody("{\"title\":\"Group\"}");
				case "/a.png": return new MockResponse().setBody(new Buffer().write(PNG));
				default: return new MockResponse().setResponseCode(404);
				}
			}
		});
	}

	private void start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("barcolor", Color.RED);
		activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
	}

	private <T extends View> T view(View in, String id) {
		return in.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	private ListView list() {
		// Idling first lets queued adapter updates land before the rows are read.
		ShadowLooper.idleMainLooper();
		return activity.findViewById(android.R.id.list);
	}

	private void pick(int position) {
		ListView list = list();
		// getChildAt returns the on-screen child, which matches the adapter position only while
		// the list is not scrolled.
		list.performItemClick(list.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) view(list.getChildAt(i), "erHistoryTitle")).getText().toString());
		return titles;
	}

	private String barTitle() {
		return ((TextView) activity.findViewById(activity.getResources().getIdentifier("erBaseActivityTitle", "id", activity.getPackageName()))).getText().toString();
	}

	private void leftButton() {
		view(activity.getWindow().getDecorView(), "erLeftButton").performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void historyScreenListsRowsOpensGroupsAndReturnsTheLeafLink() throws Exception {
		serveMetadata();
		// The later date puts a first, and b is listed under its group's row once its metadata
		// names the group.
		hm.touchEntry(url("/b.json"), "zap://b", HistoryType.HISTORY, new Date(1000));
		hm.touchEntry(url("/a.json"), "zap://a", HistoryType.HISTORY, new Date(2000));
		start();
		// The "barcolor" extra passed in start() must become the action bar's background color.
		assertEquals(Color.RED, ((ColorDrawable) view(activity.getWindow().getDecorView(), "erActionBar").getBackground()).getColor());
		assertEquals("History", barTitle());

		pick(0);
		// Titles appear only after the metadata fetches finish, so the test polls instead of
		// asserting at once.
		waitUntil(() -> titles().equals(List.of("Alpha", "Group")));
		assertEquals("Recent", barTitle());
		assertNotNull(((ImageView) view(list().getChildAt(0), "erHistoryIcon")).getDrawable());
		// The group row carries no zap link of its own, and its zap button is hidden.
		assertEquals(View.GONE, view(list().getChildAt(1), "erZapButton").getVisibility());

		pick(1);
		waitUntil(() -> titles().equals(List.of("Beta")));
		assertEquals("Group", barTitle());

		// Inside a group, the left button steps back to Recent instead of leaving the screen.
		leftButton();
		waitUntil(() -> titles().equals(List.of("Alpha", "Group")));
		pick(0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("zap://a", result.getStringExtra("launchDeepLink"));
		// The -1 default makes a missing method extra fail the check, so 0 must really be set.
		assertEquals(0, result.getIntExtra("launchDeepLinkMethod", -1));
	}

	@Test
	public void leftButtonAtTheTopCancels() {
		start();
		// With no sub-list open, the left button leaves the screen with RESULT_CANCELED.
		leftButton();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void openListReloadsWhenAFavouriteIsToggled() throws Exception {
		serveMetadata();
		start();
		pick(1);
		assertEquals("Favourites", barTitle());
		// Nothing has been starred in this test yet, so Favourites opens empty.
		assertEquals(0, list().getCount());

		// Toggling while the list is open must reload it with no tap. The first toggle adds Alpha,
		// and the second removes it again.
		hm.toggleEntry(url("/a.json"), "zap://a", HistoryType.FAVORITES, new Date(1000));
		waitUntil(() -> titles().equals(List.of("Alpha")));
		hm.toggleEntry(url("/a.json"), "zap://a", HistoryType.FAVORITES, new Date(2000));
		waitUntil(() -> list().getCount() == 0);
	}
}
