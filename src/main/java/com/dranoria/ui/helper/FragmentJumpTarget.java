/*
 * Shows url in a JavaScript-enabled WebView built anew in each onCreateView, with title as the
 * page name. When a page finishes loading and the title is unset or "loading", the document's
 * title replaces it. That title is also pushed to the title bar as a non-root page, but only while
 * this fragment is on top.
 */
package com.dranoria.ui.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormerio.push.BaseFragment;
import com.dranoria.MainActivity;

/**
 * The in-app web page that links open in (offers, reviews, deals, scanned URLs). Its name is
 * title; a title left unset or "loading" becomes the page's own title once it has loaded.
 */
public class FragmentJumpTarget extends BaseFragment {
	/**
	 * Must be set before the view is created; a null url loads nothing.
	 */
	public String url;
	public String title;

	@Override
	public String getPageName() {
		return title == null ? "" : title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String loadedUrl) {
				MainActivity activity = (MainActivity) getActivity();
				// The activity can be null after detach, and the current-fragment check stops a
				// page in the background from renaming the bar of the page on top.
				if ((title == null || title.equals("loading")) && activity != null
						&& view.getTitle() != null && view.getTitle().length() > 0
						&& activity.fragJumpMgr.currentFragment() == FragmentJumpTarget.this) {
					// After this the title no longer equals "loading", so later loads in the same
					// view keep the first title.
					title = view.getTitle();
					activity.titleBar.setTitle(title, false);
				}
			}
		});
		if (url != null) {
			webView.loadUrl(url);
		}
		return webView;
	}
}
