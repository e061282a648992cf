/*
 * Shows one saved scan-history entry: onCreateView looks up the item at the index stored by
 * newInstance, re-parses its text, and fills a large image from the saved file, a small icon for
 * the code type, and a summary text built per type. The menu actions reuse that state. "Save to
 * Photos" inserts the saved image into the media store and "Send Email" shares a copy of it under
 * a file name made from the entry's text. The edit action opens an editor seeded with the parsed
 * result. onSearch and onTitleChanged read qrRecord, qrContent and contentText, so they rely on
 * onCreateView having run first.
 */
package com.dranoria.ui.contact;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.EmailShare;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.commons.util.image.QrImageHelper;
import com.dranoria.history2.HistoryItem;
import com.dranoria.history2.HistoryManager;
import com.dranoria.parsed.ParsedResult;
import com.dranoria.parsed.QrResultParser;

import java.io.File;
import java.util.regex.Pattern;

public class QrDetailFragment extends BaseFragment {
	public ImageView bigImageView;
	public ImageView smallImageView;
	public TextView contentTextView;
	/**
	 * qrBitmap is the per-type icon loaded from assets. savedBitmap is decoded from the entry's
	 * own image file and stays null when there is none.
	 */
	public Bitmap qrBitmap = null;
	public Bitmap savedBitmap = null;
	public String typeLabel = "";
	public String contentText = "";
	public ParsedResult qrContent = null;
	public View contentView;
	private HistoryItem qrRecord = null;
	/**
	 * Read and cleared in onCreateView, so each setShowLimitTip(true) yields at most one tip
	 * dialog.
	 */
	private boolean showLimitTip;

	/**
	 * The index is put under INDEX_KEY, the key onCreateView reads back. A fragment built any
	 * other way has no arguments to read.
	 */
	public static final QrDetailFragment newInstance(final int index) {
		final QrDetailFragment qrDetailFragment = new QrDetailFragment();
		final Bundle bundle = new Bundle(2);
		bundle.putInt("INDEX_KEY", index);
		qrDetailFragment.setArguments(bundle);
		return qrDetailFragment;
	}

	@Override
	public String getPageName() {
		return "QR Detail";
	}

	@Override
	public int getTitleRes() {
		return 1;
	}

	@Override
	public int getMenuId() {
		return 1;
	}

	@Override
	public void popFragment() {
		((MainActivity) AppUtils.currentActivity).fragJumpMgr.jumpTo(((MainActivity) AppUtils.currentActivity).qr_ge_fragment);
	}

	@Override
	public int[] getIds() {
		return new int[] { R.drawable.navigationbar_more_button };
	}

	@Override
	public int[] getIconIds() {
		return new int[] { R.drawable.navigationbar_rewrite_button };
	}

	/**
	 * The action string must match the one onSearch compares against, and its position pairs it
	 * with the icon in getIconIds.
	 */
	@Override
	public String[] getActions() {
		return new String[] { "edit" };
	}

	@Override
	public void onSearch(final String action) {
		// The editor's type is set before the jump and its content after it. Both come from state
		// built in onCreateView.
		if (action.equals("edit")) {
			final QrEditFragment qrEditFragment = new QrEditFragment();
			qrEditFragment.setQrType(qrContent.barcodeType);
			((MainActivity) getActivity()).fragJumpMgr.jumpTo(qrEditFragment);
			qrEditFragment.setContent(qrContent, qrRecord.text);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
		// The index must be a valid position in HistoryManager's current item list.
		final int index = getArguments().getInt("INDEX_KEY");
		qrRecord = (HistoryItem) HistoryManager.getItems().get(index);
		// The image is decoded only when a path is recorded and the file still exists. Otherwise
		// savedBitmap stays null and the big view keeps its layout default.
		if (qrRecord.filePath != null && new File(qrRecord.filePath).exists()) {
			savedBitmap = BitmapFactory.decodeFile(qrRecord.filePath);
		}
		final QrResultParser qrResultParser = new QrResultParser();
		qrResultParser.parse(qrRecord.text);
		qrContent = qrResultParser.result;
		qrBitmap = ScannerUtils.loadAssetBitmap(QrImageHelper.getImagePath(qrResultParser.result.barcodeType));
		typeLabel = ScannerUtils.toDisplayName(qrResultParser.result.barcodeType);
		// Started afresh, since the email, message and contact summaries below append to it.
		contentText = "";
		if (qrResultParser.result.barcodeType == QrType.QR_TEXT) {
			contentText = qrResultParser.result.text;
		}
		else if (qrResultParser.result.barcodeType == QrType.QR_URL) {
			contentText = qrResultParser.result.url;
		}
		else if (qrResultParser.result.barcodeType == QrType.QR_PHONENUMBER) {
			contentText = qrResultParser.result.tel;
		}
		else if (qrResultParser.result.barcodeType == QrType.QR_EMAILADDRESS) {
			contentText = qrResultParser.result.email;
		}
		else if (qrResultParser.result.barcodeType == QrType.QR_EMAIL) {
			final String emailTo = qrResultParser.result.emailTo;
			if (!emailTo.equals("")) {
				this.contentText = contentText + emailTo + "\n";
			}
			final String emailSubject = qrResultParser.result.emailSubject;
			if (!emailSubject.equals("")) {
				this.contentText = contentText + emailSubject + "\n";
			}
			final String emailBody = qrResultParser.result.emailBody;
			if (!emailBody.equals("")) {
				this.contentText = contentText + emailBody;
			}
		}
		else if (qrResultParser.result.barcodeType == QrType.QR_MESSAGE) {
			final String smsTo = qrResultParser.result.smsTo;
			if (!smsTo.equals("")) {
				this.contentText = contentText + smsTo + "\n";
			}
			final String smsBody = qrResultParser.result.smsBody;
			if (!smsBody.equals("")) {
				this.contentText = contentText + smsBody + "\n";
			}
		}
		else if (qrResultParser.result.barcodeType == QrType.QR_CONTACT) {
			final String name = qrResultParser.result.name;
			if (!name.equals("")) {
				this.contentText = contentText + name + "\n";
			}
			// Show only the first available contact detail
			String detail = null;
			// The precedence is emails, then main phones, then URLs, then work addresses. A
			// contact with no email and two phones shows its name followed by the first phone.
			if (qrResultParser.result.emails.size() != 0) {
				detail = (String) qrResultParser.result.emails.get(0);
			}
			else if (qrResultParser.result.mainPhones.size() != 0) {
				detail = (String) qrResultParser.result.mainPhones.get(0);
			}
			else if (qrResultParser.result.urls.size() != 0) {
				detail = (String) qrResultParser.result.urls.get(0);
			}
			else if (qrResultParser.result.workAddresses.size() != 0) {
				detail = (String) qrResultParser.result.workAddresses.get(0);
			}
			if (detail != null) {
				this.contentText = contentText + detail + "\n";
			}
		}
		// The view is inflated without attaching it, because the returned view is attached by the
		// fragment framework.
		contentView = layoutInflater.inflate(R.layout.qrdetail, viewGroup, false);
		bigImageView = (ImageView) contentView.findViewById(R.id.qrdetailbig);
		smallImageView = (ImageView) contentView.findViewById(R.id.qrdetailsmall);
		contentTextView = (TextView) contentView.findViewById(R.id.qrdetailtext);
		if (savedBitmap != null) {
			bigImageView.setImageBitmap(savedBitmap);
		}
		if (qrBitmap != null) {
			smallImageView.setImageBitmap(qrBitmap);
		}
		contentTextView.setText(contentText);
		contentTextView.setTypeface(ScannerUtils.primaryTypeface);
		// The flag is cleared after showing the dialog, so a later recreation of the view does not
		// show the tip again.
		if (showLimitTip) {
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setMessage("You've reached 500 character limit for QR codes");
			alertDialogBuilder.setTitle("Tips");
			alertDialogBuilder.setPositiveButton("OK", new TipsOkListener(this));
			alertDialogBuilder.create().show();
			showLimitTip = false;
		}
		return contentView;
	}

	@Override
	public String[] getMenuItems(final int row) {
		return new String[] { "Save to Photos", "Send Email" };
	}

	@Override
	public void onTitleChanged(final String title) {
		String dataPath = null;
		if (title.equals("Save to Photos")) {
			// Writing to the media store is attempted only when external storage is mounted.
			// Otherwise the error dialog is shown.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				new AlertDialog.Builder(getActivity()).setTitle("SDCard Error").setMessage("No sd card detected!.").setPositiveButton("OK", new SdCardErrorOkListener(this)).show();
			}
			else {
				final ContentResolver contentResolver = getActivity().getContentResolver();
				// The image title is the summary text plus ".jpg", so "hello" becomes "hello.jpg".
				final StringBuilder imageTitle = new StringBuilder(String.valueOf(contentText));
				imageTitle.append(".jpg");
				final Uri uri = ScannerUtils.insertImageToMediaStore(contentResolver, savedBitmap, imageTitle.toString(), "");
				// The inserted URI is queried back to read its file path from the DATA column. A
				// null cursor raises IllegalArgumentException.
				final Cursor query = contentResolver.query(uri, null, null, null, null);
				if (query == null) {
					throw new IllegalArgumentException("Query on " + uri + " returns null result.");
				}
				try {
					// A path is taken only when exactly one row comes back. The finally block
					// closes the cursor on every path.
					if (query.getCount() == 1 && query.moveToFirst()) {
						dataPath = query.getString(query.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
					}
				}
				finally {
					query.close();
				}
				if (dataPath != null) {
					// Let the media scanner pick up the saved image
					final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(new File(dataPath)));
					AppUtils.appContext.sendBroadcast(intent);
					Toast.makeText(getActivity(), "Saved!", Toast.LENGTH_SHORT).show();
				}
				// The menu is refreshed whether or not a path was found.
				getActivity().invalidateOptionsMenu();
			}
		}
		else if (title.equals("Send Email")) {
			// The shared file is named from the raw entry text plus ".png".
			final StringBuilder nameBuilder = new StringBuilder(String.valueOf(qrRecord.text));
			nameBuilder.append(".png");
			// Strip whitespace and characters not allowed in file names
			final String fileName = Pattern.compile("\\s*|\t|\r|\n").matcher(nameBuilder.toString()).replaceAll("").replace("|", "").replace("\\", "").replace("?", "").replace("*", "").replace("<", "").replace("\"", "").replace(":", "").replace(">", "").replace("/", "");
			// Sharing happens only when the entry records a file path. An immutable copy of
			// savedBitmap is handed over.
			if (qrRecord.filePath != null) {
				EmailShare.shareImage(savedBitmap.copy(savedBitmap.getConfig(), false), fileName);
			}
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * This takes effect at the next onCreateView, where the tip dialog is shown and the flag
	 * reset.
	 */
	public void setShowLimitTip(final boolean showLimitTip) {
		this.showLimitTip = showLimitTip;
	}

	/**
	 * Its onClick is empty; the button still closes the dialog, as AlertDialog buttons do by
	 * default.
	 */
	private class SdCardErrorOkListener implements DialogInterface.OnClickListener {
		final QrDetailFragment fragment;
        
		SdCardErrorOkListener(final QrDetailFragment fragment) {
            this.fragment = fragment;
		}
        
		@Override
		public void onClick(final DialogInterface dialogInterface, final int n) {
		}
	}
    
	/**
	 * This listener dismisses the tip dialog explicitly when OK is pressed.
	 */
	private class TipsOkListener implements DialogInterface.OnClickListener {
		final QrDetailFragment fragment;
        
		TipsOkListener(final QrDetailFragment fragment) {
            this.fragment = fragment;
		}
		
		@Override
		public void onClick(final DialogInterface dialogInterface, final int n) {
			dialogInterface.dismiss();
		}
	
	}
    
}
