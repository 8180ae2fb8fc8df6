/*
 * Drives the leads screen end to end as the signed-in exhibitor. scan answers the scanner app's
 * intent, and each test then checks where the lead should reach: the screen's texts, the app's
 * leads provider through storedLeads, and BackendServer's JSON state through serverLeads.
 * setNetwork together with BackendServer.stop and start takes the app offline and back. startsOf
 * counts starts of the sync service, so a test can tell whether a network change triggered one.
 * The export test follows the notification's intent to the written spreadsheet and reads it.
 */
package me.welretor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import me.welretor.db.tables.LeadsTable;
import me.welretor.ui.LeadScannerActivity;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.util.offline.CacheBoundService;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exhibitor's lead capture: scanning badges, syncing the leads to the server, the list and its export. */
public class LeadsTest extends AppTestCase {

	/**
	 * Action of the scanner app's intent; scan answers the request made with this action.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	/**
	 * Badge payloads: fields separated by '|', the first being the badge identifier that the
	 * server and storedLeads report. OLGA is a MECARD code with no such identifier, used as the
	 * unmatched code.
	 */
	private static final String CARLA = "100705|Carla|Connor|carla@example.com|Founder|Fibre Works";
	private static final String OLGA = "MECARD:N:Orchard,Olga;;";
	private static final String SAM = "100704|Sam|Speaker|sam@example.com|Design Director|Studio North";

	/** The exhibitor, signed in, on the leads microapp picked in the drawer. */
	private LeadListFragmentActivity openLeads() {
		Activity main = startSignedIn(BackendServer.EXHIBITOR_EMAIL, BackendServer.EXHIBITOR_PASSWORD);
		openFromDrawer(main, "Leads");
		return host.top(LeadListFragmentActivity.class);
	}

	/** Taps the lead scanner button and answers the scanner app's screen with this result. */
	private void scan(int resultCode, String code, String format) {
		host.tap("Scan a lead");
		host.top(LeadScannerActivity.class);
		// On a cancelled scan, code and format are null, so both extras are put as null.
		host.answer(SCAN, resultCode, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
	}

	/** The server's leads of the current event. */
	private static List<JsonObject> serverLeads() {
		List<JsonObject> leads = new ArrayList<JsonObject>();
		// The leads sit under Events, then the current event id, then Leads. The list keeps the
		// server array's order, which the cancelled-scan test relies on when it reads index 1.
		JsonArray all = BackendServer.state().getAsJsonObject("Events").getAsJsonObject(BackendServer.CURRENT_EVENT_ID)
				.getAsJsonArray("Leads");
		for (JsonElement e : all) {
			leads.add(e.getAsJsonObject());
		}
		return leads;
	}

	private static JsonObject serverLead(String badgeId) {
		for (JsonObject l : serverLeads()) {
			// Matches the badge id against LeadUser.Identifier; returns null when no server lead
			// carries it.
			if (badgeId.equals(l.getAsJsonObject("LeadUser").get("Identifier").getAsString())) {
				return l;
			}
		}
		return null;
	}

	/** The stored leads: badge id, synced flag and scan type of each. */
	private List<String> storedLeads() {
		List<String> rows = new ArrayList<String>();
		// Rows come sorted by scan time, oldest first.
		Cursor c = host.app().getContentResolver().query(LeadsTable.CONTENT_URI,
				new String[] { "lead_identifer", "lead_synced", "lead_scan_type" }, null, null, "lead_scanned_at");
		while (c.moveToNext()) {
			// A row reads like "100705 synced=1 type=2". A lead with no badge id prints as "null",
			// since getString yields null and string concatenation renders it that way.
			rows.add(c.getString(0) + " synced=" + c.getInt(1) + " type=" + c.getInt(2));
		}
		c.close();
		return rows;
	}

	private int startsOf(Class<?> service) {
		int n = 0;
		for (Intent i : host.startedServices()) {
			// Matches on the started intent's component class name. The tests compare counts
			// before and after an action rather than absolute values.
			n += service.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
		}
		return n;
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Installs a Wi-Fi network, connected or disconnected, as the active one. The broadcast's
		// EXTRA_NO_CONNECTIVITY is the opposite of connected, so receivers see the state and the
		// flag agree; settle lets them run before the test asserts.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		host.settle();
	}

	@Test
	public void aScannedBadgeBecomesALeadOnTheServer() {
		LeadListFragmentActivity leads = openLeads();

		scan(Activity.RESULT_OK, CARLA, "CODE_128");

		assertTrue(Host.texts(leads), Host.texts(leads).contains("Carla Connor | Founder"));
		// The provider already holds one lead, which the cancelled-scan test finds as one stored
		// row before any scan, so one scan makes the total 2.
		assertTrue(Host.texts(leads), Host.texts(leads).contains("Total scanned leads: 2"));
		// A CODE_128 scan is stored with type 2. synced=1 shows the upload finished before the
		// assertion.
		assertTrue(storedLeads().toString(), storedLeads().contains("100705 synced=1 type=2"));
		JsonObject lead = serverLead("100705");
		// The server resolved badge 100705 to the user whose Id is 705 and kept the raw scanned
		// text unchanged.
		assertEquals("705", lead.getAsJsonObject("LeadUser").get("Id").getAsString());
		assertEquals(2, lead.get("ScanType").getAsInt());
		assertEquals(CARLA, lead.get("ScannedData").getAsString());
	}

	@Test
	public void aCancelledScanAddsNoLeadAndAnUnmatchedCodeIsStoredAndSentAsScanned() {
		LeadListFragmentActivity leads = openLeads();

		scan(Activity.RESULT_CANCELED, null, null);
		host.top(LeadListFragmentActivity.class);
		assertEquals(1, storedLeads().size());
		scan(Activity.RESULT_OK, OLGA, "QR_CODE");

		host.top(LeadListFragmentActivity.class);
		assertTrue(Host.texts(leads), Host.texts(leads).contains("Total scanned leads: 2"));
		// QR scans are stored with type 1. The MECARD payload carries no badge identifier, so the
		// row's id column is null, yet the row is still synced.
		assertTrue(storedLeads().toString(), storedLeads().contains("null synced=1 type=1"));
		assertEquals(2, serverLeads().size());
		JsonObject lead = serverLeads().get(1);
		assertEquals(OLGA, lead.get("ScannedData").getAsString());
		// The server stored the raw text but attached no badge identifier to the lead's user.
		assertFalse(lead.getAsJsonObject("LeadUser").has("Identifier"));
	}

	@Test
	public void aLeadScannedOfflineWaitsAndIsSentWhenTheServerIsBack() {
		LeadListFragmentActivity leads = openLeads();
		// Records every value the status line takes, in order, so the test can check transitions
		// that the final screen no longer shows.
		final List<String> statuses = new ArrayList<String>();
		((TextView) leads.findViewById(R.id.lead_status_overview_textview)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				statuses.add(s.toString());
			}
		});
		BackendServer.stop();
		setNetwork(false);

		scan(Activity.RESULT_OK, SAM, "QR_CODE");

		assertTrue(Host.texts(leads), Host.texts(leads).contains("Waiting for network"));
		assertTrue(Host.texts(leads), Host.texts(leads).contains("Sam Speaker"));
		// While offline the lead is stored with synced=0 and still listed by name.
		assertTrue(storedLeads().toString(), storedLeads().contains("100704 synced=0 type=1"));

		BackendServer.start();
		setNetwork(true);

		assertTrue(Host.texts(leads), Host.texts(leads).contains("All leads synced"));
		// A first sync attempt falls back to waiting; reconnecting starts a second attempt, which
		// succeeds.
		assertEquals("[Syncing…, Waiting for network, Syncing…, All leads synced]", statuses.toString());
		assertEquals("Sam", serverLead("100704").getAsJsonObject("LeadUser").get("FirstName").getAsString());
		assertTrue(storedLeads().toString(), storedLeads().contains("100704 synced=1 type=1"));
		// back on the network, the app stops listening: a later change starts no sync
		int syncs = startsOf(CacheBoundService.class);
		setNetwork(true);
		assertEquals(syncs, startsOf(CacheBoundService.class));
	}

	@Test
	public void exportWritesASpreadsheetOfTheLeadsAndPostsANotificationThatOpensIt() throws Exception {
		// Export writes to external storage, so the shadow must report it mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openLeads();
		scan(Activity.RESULT_OK, CARLA, "QR_CODE");

		host.tap("Export");

		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = null;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Keeps the last notification titled "Leads exported". If none was posted, done stays
			// null and the next line throws, failing the test.
			done = "Leads exported".equals(shadowOf(n).getContentTitle().toString()) ? n : done;
		}
		// The content intent's saved intent is what a tap opens: an ACTION_VIEW of the file with
		// the Excel MIME type.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.ms-excel", open.getType());
		File file = new File(open.getData().getPath());
		assertEquals(shadowOf(done).getContentText().toString(), file.getName());

		Workbook workbook = Workbook.getWorkbook(file);
		Sheet sheet = workbook.getSheet("Leads");
		// Three rows: the header, the earlier lead and the scanned one.
		assertEquals(3, sheet.getRows());
		// The header row spans every column, and the loop below requires each header cell to be
		// non-empty.
		assertEquals(sheet.getColumns(), sheet.getRow(0).length);
		int email = -1;
		for (int x = 0; x < sheet.getColumns(); x++) {
			assertFalse("column " + x + " has no header", sheet.getCell(x, 0).getContents().isEmpty());
			// Finds the Email column by its header rather than a fixed index, keeping the last
			// match.
			email = "Email".equals(sheet.getCell(x, 0).getContents()) ? x : email;
		}
		assertEquals("carla@example.com", sheet.getCell(email, 1).getContents());
		// Column 3 holds first names: the scanned lead in row 1, the earlier one in row 2.
		assertEquals("Carla", sheet.getCell(3, 1).getContents());
		assertEquals("Ben", sheet.getCell(3, 2).getContents());
		workbook.close();
	}
}
