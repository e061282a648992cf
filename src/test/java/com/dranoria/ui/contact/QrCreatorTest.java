/*
 * Drives the QR code creator screens end to end under Robolectric with native graphics, so the
 * generated bitmaps are real and can be decoded back with the ZXing QRCodeReader. Each test starts
 * the main activity fresh and moves through the list page, the type list, the edit page and the
 * detail page through fragJumpMgr. It reads HistoryManager.items, where each generated code is
 * appended with its text, parsed result and image file path. The helpers chain: openEditor reaches
 * the edit page, generate fills it and submits, and decode reads an image back. Contact tests
 * register a provider for the contacts authority and answer the picker by hand.
 */
package com.dranoria.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoria.MainActivity;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.commons.util.image.QrImageHelper;
import com.dranoria.history2.HistoryItem;
import com.dranoria.history2.HistoryManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCreatorTest {
	/**
	 * Row positions in the type list; openEditor clicks the row at this index.
	 */
	private static final int TEXT = 0, CONTACT = 1, URL = 2, PHONE = 3, EMAILADDRESS = 4, EMAIL = 5, SMS = 6;

	private MainActivity activity;

	@Before
	public void start() {
		// A new process: the statics that the start fills.
		HistoryManager.items = null;
		AppUtils.appContext = null;
		// setup() takes the activity through create, start and resume, which fills those statics
		// again, including the saved codes in HistoryManager.items.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.fragJumpMgr.jumpTo(activity.qr_ge_fragment);
		// Fragment transactions are posted to the main looper; idling it runs them, so the list
		// page has a view before the tests look it up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BaseFragment page() {
		return activity.fragJumpMgr.currentFragment();
	}

	/** The list's add row, then the row of the type list. */
	private QrEditFragment openEditor(int typeRow) {
		// Jumps back to the list first, so a test can open several editors in a row.
		activity.fragJumpMgr.jumpTo(activity.qr_ge_fragment);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.qr_ge_fragment.getView().findViewById(R.id.QRGENLISTVIEW);
		// Row 0 of the list adapter is the add row, so codes start at row 1. Clicking its button
		// opens the type list.
		list.getAdapter().getView(0, null, list).findViewById(R.id.addnewQRcode).performClick();
		QrTypeFragment types = (QrTypeFragment) page();
		View row = types.listView.getAdapter().getView(typeRow, null, types.listView);
		// Every type row must show an icon.
		assertNotNull(((ImageView) row.findViewById(R.id.qrtypelisticon)).getDrawable());
		// The row index is passed as both position and id.
		types.listView.performItemClick(null, typeRow, typeRow);
		return (QrEditFragment) page();
	}

	private HistoryItem generate(int typeRow, String one, String two, String three) {
		QrEditFragment edit = openEditor(typeRow);
		edit.inputOne.setText(one);
		if (two != null) edit.inputTwo.setText(two);
		// A null input leaves that field untouched, for types with fewer fields.
		if (three != null) edit.inputThree.setText(three);
		edit.generateButton.performClick();
		assertTrue(page() instanceof QrDetailFragment);
		// A newly generated code is the last item of the history list.
		return (HistoryItem) HistoryManager.items.get(HistoryManager.items.size() - 1);
	}

	/**
	 * Copies the pixels into an ARGB int array, the form RGBLuminanceSource takes, then binarises
	 * and decodes them. It throws if no QR code is found.
	 */
	private static String decode(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
	}

	private static String decode(String path) throws Exception {
		return decode(BitmapFactory.decodeFile(path));
	}

	private Uri addContact(ContentProvider contacts) {
		ContentValues c = new ContentValues();
		c.put("display_name", "John Smith");
		c.put("has_phone_number", 1);
		Uri contact = contacts.insert(ContactsContract.Contacts.CONTENT_URI, c);
		// The new contact's id is the last segment of the returned URI, and each data row links to
		// it through contact_id.
		String id = contact.getLastPathSegment();
		String[][] rows = {
				{ StructuredName.CONTENT_ITEM_TYPE, "John Smith", "John", "Smith" },
				{ Phone.CONTENT_ITEM_TYPE, "555 0101", String.valueOf(Phone.TYPE_MOBILE), null },
				{ Email.CONTENT_ITEM_TYPE, "john@example.com", String.valueOf(Email.TYPE_WORK), null } };
		for (String[] row : rows) {
			ContentValues d = new ContentValues();
			d.put("contact_id", id);
			d.put("mimetype", row[0]);
			// data1 holds the value. For the name row, data2 and data3 hold the given and family
			// names; for the phone and email rows, data2 holds the type code.
			d.put("data1", row[1]);
			d.put("data2", row[2]);
			d.put("data3", row[3]);
			contacts.insert(ContactsContract.Data.CONTENT_URI, d);
		}
		return contact;
	}

	/** Presses "Add from Contacts" and answers the picker with the contact. */
	private void pickContact(QrEditFragment edit, Uri contact) {
		edit.getView().findViewById(R.id.qredit_add_from_contact).performClick();
		// The press must start a pick activity for a result on the contacts URI. receiveResult
		// then hands the contact back as a user's choice would.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
	}

	@Test
	public void typedContentOfEachTypeBecomesAQrCodeThatDecodesBack() throws Exception {
		// Each row gives the type row, up to three inputs (null where the type has no such field),
		// and the exact text the code must carry, including the prefix added for that type.
		String[][] cases = {
				{ "" + TEXT, "Hello QR", null, null, "Hello QR" },
				{ "" + URL, "example.com/a", null, null, "URL:example.com/a" },
				{ "" + PHONE, "5550101", null, null, "TEL:5550101" },
				{ "" + EMAILADDRESS, "a@example.com", null, null, "MAILTO:a@example.com" },
				{ "" + EMAIL, "a@example.com", "Hi", "See you", "MATMSG:TO:a@example.com;SUB:Hi;BODY:See you;" },
				{ "" + SMS, "5550101", null, "On my way", "SMSTO:5550101:On my way" } };
		for (String[] c : cases) {
			HistoryItem item = generate(Integer.parseInt(c[0]), c[1], c[2], c[3]);
			assertEquals(c[4], item.text);
			assertEquals(c[4], decode(item.filePath));
			QrDetailFragment detail = (QrDetailFragment) page();
			// The same text must come back from the saved file and from the bitmap on the detail
			// page, so both outputs are checked.
			assertEquals(c[4], decode(((BitmapDrawable) detail.bigImageView.getDrawable()).getBitmap()));
		}
	}

	@Test
	public void contactFromTheProviderBecomesAVCardQrCode() throws Exception {
		// The provider registered here answers the contacts authority when the picked contact is
		// read.
		Uri contact = addContact(Robolectric.setupContentProvider(SystemProvider.class, ContactsContract.AUTHORITY));
		QrEditFragment edit = openEditor(CONTACT);
		pickContact(edit, contact);
		// The contact editor has a generate button of its own.
		edit.getView().findViewById(R.id.qr_contact_generator).performClick();

		HistoryItem item = (HistoryItem) HistoryManager.items.get(HistoryManager.items.size() - 1);
		assertTrue(page() instanceof QrDetailFragment);
		// The name line comes first in the "N;:" form that the parser accepts.
		assertTrue(item.text.startsWith("BEGIN:VCARD\nN;:John Smith\n"));
		// The phone's own label, upper-case as the parser reads TYPE values.
		assertTrue(item.text.contains("TEL;TYPE=MOBILE:555 0101\n"));
		assertTrue(item.text.contains("EMAIL;TYPE=WORK:john@example.com\n"));
		// The parsed result is kept on the item, and the work email lands in workEmails.
		assertEquals("john@example.com", item.parsed.workEmails.get(0));
		assertEquals(item.text, decode(item.filePath));
		// The list shows the name as entered.
		activity.fragJumpMgr.jumpTo(activity.qr_ge_fragment);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.qr_ge_fragment.getView().findViewById(R.id.QRGENLISTVIEW);
		// Row 1, the first code after the add row, shows the name and the phone on two lines.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("John Smith\n555 0101", ((TextView) row.findViewById(R.id.qrgenlist_content)).getText().toString());
	}

	@Test
	public void aContactThatCantBeReadWarnsAndGoesBack() {
		Robolectric.setupContentProvider(SystemProvider.class, ContactsContract.AUTHORITY);
		QrEditFragment edit = openEditor(CONTACT);
		// The provider holds no contact with this id, so reading it fails and the page shows the
		// access warning.
		pickContact(edit, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "99"));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This app does not have access to your contacts. You can enable access in settings",
				shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the warning returns to the type list.
		assertTrue(page() instanceof QrTypeFragment);
	}

	@Test
	public void aContactsPhoneNumberIsPickedIntoTheInput() {
		Uri contact = addContact(Robolectric.setupContentProvider(SystemProvider.class, ContactsContract.AUTHORITY));
		QrEditFragment edit = openEditor(PHONE);
		pickContact(edit, contact);
		// Picking a contact for a phone code opens a page listing its numbers, and the test
		// contact has one.
		ContactSelectionFragment selection = (ContactSelectionFragment) page();
		ListView numbers = (ListView) selection.getView().findViewById(R.id.qrgen_addfromcontact_listview);
		assertEquals(1, numbers.getAdapter().getCount());
		numbers.performItemClick(null, 0, 0);

		assertTrue(page() == edit);
		assertEquals("555 0101", edit.inputOne.getText().toString());
		// Choosing the number returns to the same editor object, fills its input and enables
		// generating.
		assertTrue(edit.generateButton.isEnabled());
	}

	@Test
	public void theListKeepsItsCodesAcrossARestartAndDeleteRemovesThem() {
		HistoryItem first = generate(TEXT, "first", null, null);
		generate(TEXT, "second", null, null);

		// start() reloads from saved state, so both codes must have been written out.
		start();
		assertEquals(2, HistoryManager.items.size());
		assertEquals("first", ((HistoryItem) HistoryManager.items.get(0)).text);
		ListView list = (ListView) activity.qr_ge_fragment.getView().findViewById(R.id.QRGENLISTVIEW);
		// Two codes plus the add row.
		assertEquals(3, list.getAdapter().getCount());

		// A long press on row 1 (the first code) enters edit mode with it selected.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// Title bar actions arrive through onSearch; "Delete" removes the selected codes.
		activity.qr_ge_fragment.onSearch("Delete");
		assertEquals(1, HistoryManager.items.size());
		assertEquals("second", ((HistoryItem) HistoryManager.items.get(0)).text);
		// The deleted code's image file is removed as well.
		assertFalse(new File(first.filePath).exists());

		start();
		assertEquals(1, HistoryManager.items.size());
	}

	@Test
	public void theDetailPageSendsTheImageByEmailAndSavesItToPhotos() throws Exception {
		Robolectric.setupContentProvider(SystemProvider.class, MediaStore.AUTHORITY);
		// A media provider and mounted external storage are needed for saving to photos.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HistoryItem item = generate(URL, "http://example.com/a", null, null);
		QrDetailFragment detail = (QrDetailFragment) page();

		// This title bar action attaches the image file as a stream to a send intent.
		detail.onTitleChanged("Send Email");
		Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment must decode to the same code.
		assertEquals(item.text, decode(attachment.getPath()));
		// The page keeps showing its own image after sending.
		assertFalse(((BitmapDrawable) detail.bigImageView.getDrawable()).getBitmap().isRecycled());

		// Saving shows a toast and broadcasts a media scan for the new file.
		detail.onTitleChanged("Save to Photos");
		assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
		String saved = null;
		for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			if (sent.getAction().equals("android.intent.action.MEDIA_SCANNER_SCAN_FILE")) saved = sent.getData().getPath();
		}
		// The path of the last media scan broadcast is the saved image, and it must decode to the
		// code's text.
		assertEquals(item.text, decode(saved));
	}

	@Test
	public void aRecreatedDetailViewShowsItsSummaryOnce() {
		generate(EMAIL, "a@example.com", "Hi", "See you");
		QrDetailFragment detail = (QrDetailFragment) page();
		activity.getSupportFragmentManager().beginTransaction().detach(detail).commit();
		activity.getSupportFragmentManager().beginTransaction().attach(detail).commit();
		// Detaching and attaching rebuild the view, and executePendingTransactions runs both
		// commits before the check.
		activity.getSupportFragmentManager().executePendingTransactions();
		// One line each for address, subject and body, with nothing repeated after the view is
		// built again.
		assertEquals("a@example.com\nHi\nSee you", detail.contentTextView.getText().toString());
	}

	@Test
	public void editModeSelectsThePressedCodeAndDeselectAllClearsTheSelection() {
		generate(TEXT, "first", null, null);
		generate(TEXT, "second", null, null);
		generate(TEXT, "third", null, null);
		activity.fragJumpMgr.jumpTo(activity.qr_ge_fragment);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.qr_ge_fragment.getView().findViewById(R.id.QRGENLISTVIEW);
		// The first long press enters edit mode with row 1, the first code, selected.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// In edit mode row 1 is the second code.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		activity.qr_ge_fragment.onSearch("Delete");
		// The delete removes "second", so "first" and "third" remain in order.
		assertEquals("first", ((HistoryItem) HistoryManager.items.get(0)).text);
		assertEquals("third", ((HistoryItem) HistoryManager.items.get(1)).text);

		// Select all, then deselect all: no row is marked, and a tap selects one code.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		android.widget.Spinner selectAll = (android.widget.Spinner) activity.titleBar.view.findViewById(R.id.title_select_all);
		selectAll.setSelection(0);
		// Selecting entry 0 twice is expected to select all and then deselect all, leaving the
		// count at 0.
		selectAll.setSelection(0);
		assertEquals("0 selected", ((TextView) activity.titleBar.selectAllView).getText().toString());
		View row = list.getAdapter().getView(1, null, list);
		// A row that is not selected hides its selection mask.
		assertEquals(View.GONE, row.findViewById(R.id.qrgenlist_background_mask).getVisibility());
		list.performItemClick(null, 1, 1);
		// In edit mode row 1 is "third", so a tap selects that one code.
		assertEquals("1 selected", ((TextView) activity.titleBar.selectAllView).getText().toString());
		activity.qr_ge_fragment.onSearch("Delete");
		assertEquals(1, HistoryManager.items.size());
		// Deleting the tapped code leaves only "first".
		assertEquals("first", ((HistoryItem) HistoryManager.items.get(0)).text);
	}

	@Test
	public void anImageThatCantBeSavedForMailingIsNotMailed() {
		// Its file name, the text with ".png", is longer than a file name can be.
		generate(TEXT, new String(new char[300]).replace('\0', 'x'), null, null);
		// Clears the activities started while generating, so the check sees only what the send
		// starts.
		shadowOf(activity).clearNextStartedActivities();
		((QrDetailFragment) page()).onTitleChanged("Send Email");
		// No mail intent starts when the image file cannot be written.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void editingACodeReplacesIt() {
		generate(TEXT, "old text", null, null);
		QrDetailFragment detail = (QrDetailFragment) page();
		// "edit" opens the editor filled with the code's text.
		detail.onSearch("edit");
		QrEditFragment edit = (QrEditFragment) page();
		assertEquals("old text", edit.inputOne.getText().toString());
		edit.inputOne.setText("new text");
		edit.generateButton.performClick();

		// The edited code replaces the old one instead of being added as a second.
		assertEquals(1, HistoryManager.items.size());
		assertEquals("new text", ((HistoryItem) HistoryManager.items.get(0)).text);
	}

	@Test
	public void aTextCutAt500CharactersKeepsItsImageAndShowsTheLimitTip() throws Exception {
		HistoryItem item = generate(TEXT, new String(new char[600]).replace('\0', 'x'), null, null);
		assertEquals(500, item.text.length());
		// The 600-character input is cut to 500, and the image carries the cut text.
		assertEquals(item.text, decode(item.filePath));
		assertEquals("You've reached 500 character limit for QR codes",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void emailNeedsAllThreeFieldsAndSmsItsNumberAndMessage() {
		QrEditFragment email = openEditor(EMAIL);
		assertFalse(email.generateButton.isEnabled());
		email.inputOne.setText("a@example.com");
		email.inputThree.setText("body");
		assertFalse(email.generateButton.isEnabled());
		email.inputTwo.setText("subject");
		// The email editor enables generating only once address, subject and body are all filled;
		// address and body alone are not enough.
		assertTrue(email.generateButton.isEnabled());

		QrEditFragment sms = openEditor(SMS);
		sms.inputOne.setText("5550101");
		assertFalse(sms.generateButton.isEnabled());
		sms.inputThree.setText("hi");
		// An SMS needs both the number and the message; the number alone keeps generating
		// disabled.
		assertTrue(sms.generateButton.isEnabled());
	}

	@Test
	public void historyIconsAreKeyedByTheScanCategory() {
		// The image map is keyed by the display name of a scan type. The URL type maps to an asset
		// path that loadAssetBitmap can open.
		String path = (String) QrImageHelper.getImageMap().get(ScannerUtils.toDisplayName(QrType.QR_URL));
		assertEquals("QRCodeImages/history_qr_url.png", path);
		assertNotNull(ScannerUtils.loadAssetBitmap(path));
	}
}
