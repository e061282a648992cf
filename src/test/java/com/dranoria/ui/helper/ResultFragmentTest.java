/*
 * Drives a scanned QR text through MainActivity the way the scanner leaves it. The text is set in
 * the static ScannerUtils fields and the activity is paused and resumed, so that the start takes
 * up the scan and opens a ResultFragment. The page's title and rows are read back as "key: value"
 * strings. Row taps and title-bar menu choices are then checked through the next intent that
 * Robolectric records as started, or through the clipboard and the current fragment. One test per
 * QR type covers URL, vCard, meCard, phone, SMS, email message, geo, calendar event and plain
 * text.
 */
package com.dranoria.ui.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.ihandysoft.barcode.R;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.parsed.QrResultParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Scanned QR texts of each type, from the start taking up the scan to the intents handed to the system. */
@RunWith(RobolectricTestRunner.class)
public class ResultFragmentTest {

	/**
	 * Kept so that each show call can pause and resume the same activity instead of building a new
	 * one.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Set by show and used by tap and menu, so show must run first in each test.
	 */
	private ResultFragment page;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Lets the posted work from setup finish before a test starts scanning.
		idle();
	}

	private static void idle() {
		// Runs only the tasks due now on the paused main looper; it does not advance the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scans the text, as the scanner leaves it for the start; returns the page's title and rows as "key: value". */
	private List<String> show(String raw) {
		// All three fields must be set before the resume, which is when the activity looks for a
		// pending scan.
		ScannerUtils.hasScanResult = true;
		ScannerUtils.isQrCodeResult = true;
		ScannerUtils.lastValue = raw;
		// A pause and resume stands in for coming back from the scanner.
		controller.pause().resume();
		idle();
		// The cast fails if the scan did not open a ResultFragment.
		page = (ResultFragment) activity.fragJumpMgr.currentFragment();
		List<String> shown = new ArrayList<String>();
		shown.add(((TextView) page.getView().findViewById(R.id.qr_result_titleview)).getText().toString());
		ListView rows = (ListView) page.getView().findViewById(R.id.qrcode_result_listview);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Each row is a map whose "keyname" entry holds the key, and the value is stored under
			// that key, so the lookup is done twice.
			Map entry = (Map) rows.getAdapter().getItem(i);
			shown.add(entry.get("keyname") + ": " + entry.get(entry.get("keyname")));
		}
		return shown;
	}

	private Intent tap(int row) {
		((ListView) page.getView().findViewById(R.id.qrcode_result_listview)).performItemClick(null, row, row);
		idle();
		// Returns null if the tap started no activity; Robolectric removes the intent from its
		// queue, so each call sees only the newest one.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A choice of the page's title-bar menu. */
	private Intent menu(String title) {
		// Checking that the title is in the menu first makes a misspelt choice fail here rather
		// than do nothing.
		assertTrue(Arrays.asList(page.getMenuItems(0)).contains(title));
		// Calls the handler the title bar would call when that entry is picked.
		page.onTitleChanged(title);
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private String clipboard() {
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	@Test
	public void urlOpensInTheAppAndIsShared() {
		assertEquals(Arrays.asList("URL", "url: http://example.com/a"), show("http://example.com/a"));
		Intent sms = menu("Send SMS");
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("http://example.com/a", sms.getStringExtra("sms_body"));
		assertEquals("http://example.com/a", menu("Send Email").getStringExtra(Intent.EXTRA_TEXT));
		menu("Copy");
		// The Copy choice copies the row as "key: value", not the bare URL.
		assertEquals("url: http://example.com/a", clipboard());
		tap(0);
		// Tapping a URL row opens it in an in-app page, not through an external intent.
		assertEquals("http://example.com/a", ((FragmentJumpTarget) activity.fragJumpMgr.currentFragment()).url);
	}

	@Test
	public void vCardRowsDialMailAndFillANewContact() throws Exception {
		// The card uses "\n" line ends; the mailed file below must keep them byte for byte.
		String card = "BEGIN:VCARD\nVERSION:3.0\nN:Smith;John\nTEL;TYPE=WORK:5551234\nEMAIL:john@example.com\n"
				+ "ADR;TYPE=HOME:1 Main St\nEND:VCARD";
		assertEquals(Arrays.asList("Contact", "name: John Smith", "work: 5551234", "email: john@example.com",
				"home: 1 Main St"), show(card));
		// Row 0 is the name, so row 1 is the work phone and row 2 is the email.
		Intent dial = tap(1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:5551234"), dial.getData());
		assertArrayEquals(new String[] { "john@example.com" }, tap(2).getStringArrayExtra(Intent.EXTRA_EMAIL));

		Intent contact = menu("Add New Contact");
		assertEquals(Insert.ACTION, contact.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, contact.getData());
		assertEquals("John Smith", contact.getStringExtra(Insert.NAME));
		assertEquals("5551234", contact.getStringExtra(Insert.PHONE));
		assertEquals("john@example.com", contact.getStringExtra(Insert.EMAIL));
		assertEquals("1 Main St", contact.getStringExtra(Insert.POSTAL));
		// Adding to an existing contact carries the same address extra as adding a new one.
		assertEquals("1 Main St", menu("Add to Existing Contact").getStringExtra(Insert.POSTAL));

		Intent mail = menu("Send Email");
		// The card is sent as an attached file; its URI path is read straight from disk.
		File file = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(card, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void meCardIsAddedToAContactAndMailedAsAVCard() throws Exception {
		// The comma inside ADR becomes a line break, while the comma inside NOTE stays, so meCard
		// fields are split on semicolons.
		assertEquals(Arrays.asList("Contact", "name: John Smith", "main: 5550000", "email: jo@example.com",
				"address: 1 Main St\nUppsala", "notes: met at fair, Oslo"),
				show("MECARD:N:Smith,John;TEL:5550000;EMAIL:jo@example.com;ADR:1 Main St,Uppsala;NOTE:met at fair, Oslo;;"));
		Intent edit = menu("Add to Existing Contact");
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
		assertEquals("John Smith", edit.getStringExtra(Insert.NAME));
		assertEquals("5550000", edit.getStringExtra(Insert.PHONE));
		assertEquals("met at fair, Oslo", edit.getStringExtra(Insert.NOTES));
		assertEquals("met at fair, Oslo", menu("Add New Contact").getStringExtra(Insert.NOTES));
		Intent mail = menu("Send Email");
		File file = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String card = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// When mailed, the meCard is turned into a vCard with CRLF line ends. N becomes
		// "Smith;John", the address comma becomes ";", and the note's comma is escaped as "\,".
		assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Smith;John\r\nTEL:5550000\r\nEMAIL:jo@example.com\r\n"
				+ "ADR:1 Main St;Uppsala\r\nNOTE:met at fair\\, Oslo\r\nEND:VCARD\r\n", card);
		QrResultParser parser = new QrResultParser();
		// Parsing the mailed card again turns the ";" in ADR back into a line break; trim drops
		// any whitespace the parser leaves around it.
		parser.parse(card);
		assertEquals("1 Main St\nUppsala", ((String) parser.result.addresses.get(0)).trim());
	}

	@Test
	public void phoneNumberIsCalledAndTexted() {
		assertEquals(Arrays.asList("Phone", "tel: 5551234"), show("TEL:5551234"));
		assertEquals(Uri.parse("tel:5551234"), tap(0).getData());
		// Both tapping the row and the Call choice produce the same tel: URI.
		assertEquals(Uri.parse("tel:5551234"), menu("Call").getData());
		Intent sms = menu("Send SMS");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:5551234"), sms.getData());
		assertEquals("5551234", menu("Create New Contact").getStringExtra(Insert.PHONE));
	}

	@Test
	public void smsIsSentWithItsBody() {
		// Only the first colon after the number ends it, so the body keeps "10:30" whole.
		assertEquals(Arrays.asList("SMS", "to: 5551234", "body: see you at 10:30"), show("SMSTO:5551234:see you at 10:30"));
		// Tapping the "to" row dials the number rather than texting it.
		assertEquals(Uri.parse("tel:5551234"), tap(0).getData());
		Intent sms = menu("Send SMS");
		assertEquals(Uri.parse("smsto:5551234"), sms.getData());
		assertEquals("see you at 10:30", sms.getStringExtra("sms_body"));
	}

	@Test
	public void emailMessageIsMailedWithSubjectAndBody() {
		assertEquals(Arrays.asList("Email Msg", "to: jo@example.com", "subject: Hi", "body: See you"),
				show("MATMSG:TO:jo@example.com;SUB:Hi;BODY:See you;;"));
		// Tapping the "to" row starts an email with that single recipient.
		assertArrayEquals(new String[] { "jo@example.com" }, tap(0).getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent mail = menu("Send Email");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "jo@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("jo@example.com", menu("Create New Contact").getStringExtra(Insert.EMAIL));
	}

	@Test
	public void geoShowsTheMapAndSharesLatitudeFirst() {
		// The map is checked after a package with this name is registered in Robolectric's package
		// manager.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(gms);
		assertEquals(Arrays.asList("Map", "lat: 40.5", "lng: -74.25"), show("geo:40.5,-74.25"));
		MapView map = (MapView) page.getView().findViewById(R.id.map_view);
		// The wrapper is shown and holds one marker at the scanned coordinates.
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.mapViewWrapper).getVisibility());
		LatLng marker = map.getMap().getMarkers().get(0).getPosition();
		assertEquals(40.5, marker.latitude, 0);
		assertEquals(-74.25, marker.longitude, 0);

		Intent view = tap(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent adds an empty "?q=" to the scanned geo URI.
		assertEquals(Uri.parse("geo:40.5,-74.25?q="), view.getData());
		// The shared text gives latitude first, exactly as scanned.
		assertEquals("geo:40.5,-74.25", menu("Send SMS").getStringExtra("sms_body"));
		assertEquals("geo:40.5,-74.25", menu("Send Email").getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eventIsAddedToTheCalendar() {
		// The rows show the Z times unshifted, with 18:00 shown as 06:00 PM, so they are shown in
		// UTC here.
		assertEquals(Arrays.asList("Event", "summary: Party", "location: Hall", "starts: 12/24/2026 06:00 PM",
				"ends: 12/24/2026 10:00 PM"), show("BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Party\nLOCATION:Hall\n"
				+ "DTSTART:20261224T180000Z\nDTEND:20261224T220000Z\nEND:VEVENT\nEND:VCALENDAR"));
		Intent event = menu("Add to Calendar");
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("Party", event.getStringExtra("title"));
		assertEquals("Hall", event.getStringExtra("eventLocation"));
		// The two extras differ by 14400000 ms, which is 4 hours and matches 18:00 to 22:00 UTC.
		assertEquals(1798135200000L, event.getLongExtra("beginTime", 0));
		assertEquals(1798149600000L, event.getLongExtra("endTime", 0));
	}

	@Test
	public void textIsCopiedSharedAndLongPressCopiesARow() {
		assertEquals(Arrays.asList("Text", "Text: hello world"), show("hello world"));
		assertEquals("hello world", menu("Send SMS").getStringExtra("sms_body"));
		assertEquals("hello world", menu("Send Email").getStringExtra(Intent.EXTRA_TEXT));

		ListView rows = (ListView) page.getView().findViewById(R.id.qrcode_result_listview);
		// Calls the long-press listener directly with a null view; the page opens a copy dialog.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		ListView copy = (ListView) page.copyDialog.findViewById(R.id.dialog_ui_list);
		// Unlike the Copy menu choice, the dialog copies the bare value without its "Text: " key,
		// and closes.
		copy.performItemClick(null, 0, 0);
		assertEquals("hello world", clipboard());
		assertTrue(!page.copyDialog.isShowing());

		// Popping the result page returns to history, not to the page the scan came from.
		page.popFragment();
		idle();
		assertSame(activity.history_fragment, activity.fragJumpMgr.currentFragment());
	}
}
