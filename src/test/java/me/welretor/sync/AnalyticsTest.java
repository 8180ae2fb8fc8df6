package me.welretor.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** DDTracker: page views and sessions kept one per file, sent in batches of ten through ServerApi.syncMetric. */
public class AnalyticsTest extends SyncTestCase {

	/** Screens of the drawer: with the session start and the feed's view at sign-in, they make ten page views. */
	private static final String[] SCREENS = { "Agenda", "Speakers", "Exhibitors", "Sponsors", "People", "Leaderboard", "Badges" };

	/** The metrics kept on the device, waiting to be sent. */
	private int kept() {
		// Each waiting metric is one file in this cache folder. A sent batch deletes its files.
		return new File(host.app().getCacheDir(), "Welretor").listFiles().length;
	}

	private JsonArray sent() {
		return BackendServer.state().getAsJsonArray("Metrics");
	}

	/** The screens (controllers) of the page views the server got. */
	private List<String> viewsSent() {
		List<String> controllers = new ArrayList<String>();
		for (JsonElement e : sent()) {
			JsonObject m = e.getAsJsonObject();
			// Type 3 marks a page view; the other types carry no ViewData.
			if (m.get("MetricTypeId").getAsInt() == 3) {
				controllers.add(m.getAsJsonObject("ViewData").get("Controller").getAsString());
			}
		}
		return controllers;
	}

	@Test
	public void pageViewsGoToTheServerInBatchesOfTenAndTheSentFilesAreRemoved() {
		startSignedIn();
		for (String screen : SCREENS) {
			openFromDrawer(screen);
		}
		// Exactly one batch of ten went out. Any later metrics wait until ten more are kept.
		assertEquals(10, sent().size());
		assertTrue(kept() < 10);
		JsonObject first = sent().get(0).getAsJsonObject();
		assertEquals(1, first.get("MetricTypeId").getAsInt());
		assertEquals("8701", first.get("GlobalUserId").getAsString());
		assertEquals(BackendServer.CURRENT_EVENT_ID, first.get("ApplicationId").getAsString());
		assertTrue(viewsSent().toString(), viewsSent().contains("leaderboard"));
	}

	@Test
	public void withTheServerUnreachableTheMetricsWaitForTheNextBatch() {
		startSignedIn();
		// The server is stopped before opening screens, so every metric from here piles up on the
		// device.
		BackendServer.stop();
		for (String screen : SCREENS) {
			openFromDrawer(screen);
		}
		// Nothing could be sent, so at least a batch's worth is kept.
		assertTrue(kept() >= 10);

		BackendServer.start();
		// One more view, with the server back, sends the waiting batch.
		openFromDrawer("My Favorites");
		assertEquals(10, sent().size());
		assertTrue(kept() < 10);
		assertTrue(viewsSent().toString(), viewsSent().contains("leaderboard"));
	}
}
