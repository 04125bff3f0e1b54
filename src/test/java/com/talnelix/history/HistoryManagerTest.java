/*
 * Tests HistoryManager's HISTORY and FAVORITES entries, keyed by metadata URL. It covers how
 * getMetadata lists them newest first and groups them, and how refreshMetadata fetches metadata
 * from a MockWebServer. A leaf whose metadata names a group is listed at the top level under the
 * group's URL and is found under that URL as parent. Asynchronous results are awaited with
 * waitUntil, which the activity test also uses.
 */
package com.talnelix.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnelix.history.HistoryManager.HistoryType;
import com.talnelix.history.HistoryManager.Row;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

	private final MockWebServer server = new MockWebServer();
	private final HistoryManager hm = HistoryManager.get(RuntimeEnvironment.getApplication());

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, about five
	 * seconds in all. The final assert fails the test if the condition never held.
	 */
	static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/**
	 * Maps rows to their metadata URLs so that order and content compare as plain lists.
	 */
	static List<String> urls(List<Row> rows) {
		List<String> urls = new ArrayList<String>();
		for (Row row : rows) urls.add(row.entry.metadataUrl);
		return urls;
	}

	private void touch(String md, String zap, long date) {
		// Goes through TouchEntryTask, unlike hm.touchEntry, so the write lands later and callers
		// must wait for it.
		new TouchEntryTask().execute(new TouchEntryParam(RuntimeEnvironment.getApplication(), md, zap, HistoryType.HISTORY, new Date(date)));
	}

	@Test
	public void visitsAreStoredAndRefreshedWithTheirDate() throws Exception {
		touch("http://x/a", "zap://a1", 1000);
		touch("http://x/b", "zap://b", 2000);
		// Dates 1000 and 2000 give b before a, newest first.
		waitUntil(() -> hm.getMetadata(HistoryType.HISTORY, "").size() == 2);
		assertEquals(List.of("http://x/b", "http://x/a"), urls(hm.getMetadata(HistoryType.HISTORY, "")));

		// Touching a again at 3000 replaces its zap URL and moves it ahead of b, with no second
		// row and no favourite created.
		touch("http://x/a", "zap://a2", 3000);
		waitUntil(() -> "zap://a2".equals(hm.getEntry("http://x/a", HistoryType.HISTORY).zapUrl));
		assertEquals(List.of("http://x/a", "http://x/b"), urls(hm.getMetadata(HistoryType.HISTORY, "")));
		assertNull(hm.getEntry("http://x/a", HistoryType.FAVORITES));
	}

	@Test
	public void toggleTurnsAFavouriteOnAndOffAndReportsEachChange() {
		int[] changes = { 0 };
		// The counter should reach three: one for the touch and one for each of the two toggles.
		hm.registerChangeListener(() -> changes[0]++);
		hm.touchEntry("http://x/a", "zap://a", HistoryType.HISTORY, new Date(1000));

		// toggleEntry returns true when it adds the favourite and false when it removes it, and
		// the history entry survives both.
		assertTrue(hm.toggleEntry("http://x/a", "zap://a", HistoryType.FAVORITES, new Date(2000)));
		assertEquals("zap://a", hm.getEntry("http://x/a", HistoryType.FAVORITES).zapUrl);
		assertFalse(hm.toggleEntry("http://x/a", "zap://a", HistoryType.FAVORITES, new Date(3000)));
		assertNull(hm.getEntry("http://x/a", HistoryType.FAVORITES));
		assertEquals("zap://a", hm.getEntry("http://x/a", HistoryType.HISTORY).zapUrl);
		assertEquals(3, changes[0]);
	}

	@Test
	public void anEntryOfAKnownGroupListsUnderTheGroupsRow() throws Exception {
		String group = server.url("/g.json").toString();
		String leaf = server.url("/b.json").toString();
		// This single queued answer serves the leaf's refresh and names g.json as its group.
		server.enqueue(new MockResponse().setBody("{\"title\":\"Beta\",\"group\":\"" + group + "\"}"));
		hm.touchEntry(leaf, "zap://b", HistoryType.HISTORY, new Date(1000));
		hm.refreshMetadata(hm.getEntry(leaf, HistoryType.HISTORY));
		// Once the group is known, the top level shows the group's URL instead of the leaf's.
		waitUntil(() -> urls(hm.getMetadata(HistoryType.HISTORY, "")).equals(List.of(group)));

		hm.toggleEntry(leaf, "zap://b", HistoryType.FAVORITES, new Date(2000));
		List<Row> top = hm.getMetadata(HistoryType.FAVORITES, "");
		assertEquals(List.of(group), urls(top));
		// The group's listed row has an empty zap URL, and the leaf is reached by asking for the
		// group's URL as parent, titled from its own metadata.
		assertEquals("", top.get(0).entry.zapUrl);
		List<Row> inGroup = hm.getMetadata(HistoryType.FAVORITES, group);
		assertEquals(List.of(leaf), urls(inGroup));
		assertEquals("Beta", inGroup.get(0).metadata.hierarchyTitle);

		// Un-starring the group's last favourite drops the group's Favourites row, not its Recent one.
		hm.toggleEntry(leaf, "zap://b", HistoryType.FAVORITES, new Date(3000));
		assertTrue(hm.getMetadata(HistoryType.FAVORITES, "").isEmpty());
		assertEquals(List.of(group), urls(hm.getMetadata(HistoryType.HISTORY, "")));
	}

	@Test
	public void aFailedIconKeepsTheTitleAndGroup() throws Exception {
		String group = server.url("/g.json").toString();
		String leaf = server.url("/b.json").toString();
		// The metadata names an icon, and the icon fetch gets the second queued answer, a 404.
		server.enqueue(new MockResponse().setBody("{\"title\":\"Beta\",\"icon\":\"" + server.url("/b.png")
				+ "\",\"group\":\"" + group + "\"}"));
		server.enqueue(new MockResponse().setResponseCode(404));
		hm.touchEntry(leaf, "zap://b", HistoryType.HISTORY, new Date(1000));
		hm.refreshMetadata(hm.getEntry(leaf, HistoryType.HISTORY));
		waitUntil(() -> urls(hm.getMetadata(HistoryType.HISTORY, "")).equals(List.of(group)));

		Row row = hm.getMetadata(HistoryType.HISTORY, group).get(0);
		assertEquals("Beta", row.metadata.hierarchyTitle);
		// Despite the failed icon, the title and group are stored and the row is not dirty.
		assertFalse(row.metadata.dirty);
	}

	@Test
	public void aFailedFetchLeavesTheRowDirtyWithItsUrlForTitle() throws Exception {
		String bad = server.url("/a.json").toString();
		String good = server.url("/b.json").toString();
		// Queued answers are served in order, so the 404 reaches the first refresh and the title
		// reaches the second.
		server.enqueue(new MockResponse().setResponseCode(404));
		server.enqueue(new MockResponse().setBody("{\"title\":\"Beta\"}"));
		hm.touchEntry(bad, "zap://a", HistoryType.HISTORY, new Date(1000));
		hm.touchEntry(good, "zap://b", HistoryType.HISTORY, new Date(2000));

		hm.refreshMetadata(hm.getEntry(bad, HistoryType.HISTORY));
		hm.refreshMetadata(hm.getEntry(good, HistoryType.HISTORY));
		// One fetch at a time: once the second has landed, the first is over.
		waitUntil(() -> !hm.getMetadata(HistoryType.HISTORY, "").get(0).metadata.dirty);
		// The failed row sorts second because of its older date. It stays dirty and shows its
		// metadata URL as title.
		Row failed = hm.getMetadata(HistoryType.HISTORY, "").get(1);
		assertTrue(failed.metadata.dirty);
		assertEquals(bad, failed.metadata.hierarchyTitle);
	}
}
