/*
 * Builds the input page for one QR type and turns what is typed into a stored code. onCreateView
 * shows and labels up to three inputs according to qrType, or gives contact codes to a
 * ContactInputFragment. setContent prefills the inputs when a code is edited. generate maps the
 * inputs to named fields, formats them with QrContentFormatter, replaces any edited history entry,
 * renders the bitmap, adds the item to HistoryManager and opens its detail page. setQrType must
 * run before onCreateView, because the layout branches on qrType only there.
 */
package com.dranoria.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.dranoria.MainActivity;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.QrCodeBitmap;
import com.dranoria.history2.HistoryItem;
import com.dranoria.history2.HistoryManager;
import com.dranoria.history2.QrContentFormatter;
import com.dranoria.parsed.ParsedResult;
import com.dranoria.ui.helper.QrInputHelper;

import java.util.HashMap;

/**
 * Input page of the QR Code Creator for one QR type. A contact code takes its fields from a phone
 * contact through ContactInputFragment, which also generates it. The other types are typed in, and
 * the first input can be taken from a contact's phone, email or URL (ContactSelectionFragment).
 * Generating keeps the code in HistoryManager and opens its detail page.
 */
public class QrEditFragment extends BaseFragment {
	/**
	 * Request code that onActivityResult matches to find the contact picker's result; results for
	 * any other request code are ignored.
	 */
	static final int PICK_CONTACT = 45;
	/**
	 * An input at or above this length makes generate ask the detail page to show its limit tip;
	 * nothing here cuts the input at this length.
	 */
	static final int MAX_LENGTH = 500;

	/**
	 * Every view setup, prefill and field mapping below branches on this value.
	 */
	QrType qrType = QrType.QR_TEXT;
	EditText inputOne = null;
	EditText inputTwo = null;
	EditText inputThree = null;
	Button generateButton = null;
	/**
	 * Created only for contact codes and null for the other types, whose branches never use it.
	 */
	private ContactInputFragment contactInput = null;
	/**
	 * Text of the history item being edited; it is removed when the new code is added.
	 */
	private String editedText = null;

	@Override
	public String getPageName() {
		return "QR Edit";
	}

	public void setQrType(QrType type) {
		qrType = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.qredit, container, false);
		inputOne = (EditText) rootView.findViewById(R.id.qredit_input_one);
		inputTwo = (EditText) rootView.findViewById(R.id.qredit_input_two);
		inputThree = (EditText) rootView.findViewById(R.id.qredit_input_three);
		generateButton = (Button) rootView.findViewById(R.id.qredit_generate);
		Button contactButton = (Button) rootView.findViewById(R.id.qredit_add_from_contact);

		// Plain text has no phone, email or URL to take from a contact, so the picker is not
		// offered.
		if (qrType == QrType.QR_TEXT) {
			contactButton.setVisibility(View.GONE);
		}
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
			}
		});

		// Contact codes use ContactInputFragment's views and its own generate path, so the watcher
		// and generate listener below are never attached for them.
		if (qrType == QrType.QR_CONTACT) {
			inputOne.setVisibility(View.GONE);
			generateButton.setVisibility(View.GONE);
			contactInput = new ContactInputFragment();
			contactInput.setupViews(rootView, inflater);
			return rootView;
		}

		// Only email makes the second input visible here, and only email and message make the
		// third input visible.
		if (qrType == QrType.QR_EMAIL) {
			inputOne.setHint("To");
			inputTwo.setHint("Subject");
			inputThree.setHint("Body");
			inputTwo.setVisibility(View.VISIBLE);
			inputThree.setVisibility(View.VISIBLE);
		} else if (qrType == QrType.QR_MESSAGE) {
			inputOne.setHint("Phone Number");
			inputThree.setHint("Message");
			inputThree.setVisibility(View.VISIBLE);
		} else if (qrType == QrType.QR_URL) {
			inputOne.setHint("URL");
		} else if (qrType == QrType.QR_PHONENUMBER) {
			inputOne.setHint("Phone Number");
		} else if (qrType == QrType.QR_EMAILADDRESS) {
			inputOne.setHint("Email Address");
		} else {
			inputOne.setHint("Text");
		}

		// One shared watcher gets the text changes of all three inputs.
		EnableButtonWatcher watcher = new EnableButtonWatcher(this);
		inputOne.addTextChangedListener(watcher);
		inputTwo.addTextChangedListener(watcher);
		inputThree.addTextChangedListener(watcher);
		generateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generate();
			}
		});
		return rootView;
	}

	/**
	 * Fills the page with a saved code for editing. The views exist already, because the jump
	 * before this call runs the fragment transaction at once.
	 */
	public void setContent(ParsedResult parsed, String rawText) {
		// Kept so generate can remove the old history entry before adding the new one; without it,
		// an edit would leave both codes in the history.
		editedText = rawText;
		if (qrType == QrType.QR_CONTACT) {
			contactInput.setQrItem(parsed);
			contactInput.setTempFile(rawText);
			contactInput.showInfoSections();
		} else if (qrType == QrType.QR_URL) {
			inputOne.setText(parsed.url);
		} else if (qrType == QrType.QR_PHONENUMBER) {
			inputOne.setText(parsed.tel);
		} else if (qrType == QrType.QR_EMAILADDRESS) {
			inputOne.setText(parsed.email);
		} else if (qrType == QrType.QR_EMAIL) {
			inputOne.setText(parsed.emailTo);
			inputTwo.setText(parsed.emailSubject);
			inputThree.setText(parsed.emailBody);
		} else if (qrType == QrType.QR_MESSAGE) {
			inputOne.setText(parsed.smsTo);
			inputThree.setText(parsed.smsBody);
		} else {
			// Plain text, and any type not listed above, gets the raw text back unchanged.
			inputOne.setText(rawText);
		}
	}

	void generate() {
		// The keys differ per type and are the ones QrContentFormatter.formatContent is given for
		// that type; for example, a URL code passes {"url": one}.
		HashMap fields = new HashMap();
		String one = inputOne.getText().toString();
		if (qrType == QrType.QR_URL) {
			fields.put("url", one);
		} else if (qrType == QrType.QR_PHONENUMBER) {
			fields.put("tel", one);
		} else if (qrType == QrType.QR_EMAILADDRESS) {
			fields.put("mailTo", one);
		} else if (qrType == QrType.QR_EMAIL) {
			fields.put("to", one);
			fields.put("subtitle", inputTwo.getText().toString());
			fields.put("body", inputThree.getText().toString());
		} else if (qrType == QrType.QR_MESSAGE) {
			fields.put("phone", one);
			fields.put("body", inputThree.getText().toString());
		} else {
			fields.put("text", one);
		}
		String content = QrContentFormatter.formatContent(qrType, fields);
		// Types the creator doesn't offer (an edited code that parsed as another kind) keep the text.
		if (content == null) {
			content = one;
		}
		// For example, a 500-character email body makes this true, and a 499-character one does
		// not.
		boolean limitReached = inputOne.length() >= MAX_LENGTH || inputTwo.length() >= MAX_LENGTH
				|| inputThree.length() >= MAX_LENGTH;

		// Cleared after the removal, so a second generate from this page adds a code and removes
		// nothing more.
		if (editedText != null) {
			HistoryManager.removeItem(editedText);
			editedText = null;
		}
		QrCodeBitmap qrCodeBitmap = new QrCodeBitmap(content);
		qrCodeBitmap.generate();
		HistoryManager.addItem(new HistoryItem(content, qrCodeBitmap.bitmap));

		// Back to the list (this page and the type or detail page below it), then the new code.
		MainActivity activity = (MainActivity) getActivity();
		activity.fragJumpMgr.popFragment();
		activity.fragJumpMgr.popFragment();
		// The index assumes the new item is the last one in HistoryManager.items; with 7 items
		// after the add, the detail page opens index 6.
		QrDetailFragment detailFragment = QrDetailFragment.newInstance(HistoryManager.items.size() - 1);
		detailFragment.setShowLimitTip(limitReached);
		activity.fragJumpMgr.jumpTo(detailFragment);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, another request or a missing intent leaves the page as it is.
		if (requestCode != PICK_CONTACT || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		// A contact code loads the whole contact into the form and then shows its sections.
		if (qrType == QrType.QR_CONTACT) {
			contactInput.loadContact(data.getData());
			contactInput.showInfoSections();
		} else {
			// Other types open a page that chooses one of the contact's values; the QrInputHelper
			// writes that choice into the first input.
			ContactSelectionFragment selection = new ContactSelectionFragment();
			selection.setInputType(qrType, new QrInputHelper(inputOne));
			selection.loadContact(data.getData());
			((MainActivity) getActivity()).fragJumpMgr.jumpTo(selection);
		}
	}
}
