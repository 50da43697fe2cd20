/*
 * Shows the open-source license screen: it inflates its layout, gives the toolbar a title, back
 * icon and click handler, and loads an HTML file from the app's assets into a WebView. The
 * hardware back key and a toolbar tap both go to the host through OpenSourceLicenseListener, which
 * the host must implement. The reference is taken in onAttach and dropped in onDetach. Views are
 * fetched through findCachedView, which remembers findViewById results until onDestroyView clears
 * them.
 */
package app.license;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.renvetro.kdi02.R;

import java.util.HashMap;

import app.settings.ViewIds;

public final class OpenSourceLicenseFragment extends Fragment {
	/**
	 * Maps a view id to the view found under the current root. It is created on the first lookup
	 * and emptied in onDestroyView, so views from a destroyed hierarchy are not handed out.
	 */
	private HashMap viewCache;

	/**
	 * Null before attach and after detach, so each use checks it first.
	 */
	private OpenSourceLicenseListener listener;

	static {
		new Companion();
	}

	public interface OpenSourceLicenseListener {
		void onNavigateBack();
	}

	public static final class Companion {
		private Companion() {
		}
	}

	/**
	 * Lets the anonymous listeners below read the private field.
	 */
	public static final OpenSourceLicenseListener getListener(OpenSourceLicenseFragment fragment) {
		return fragment.listener;
	}

	private final void attachListener(Context context) {
		if (!(context instanceof OpenSourceLicenseListener)) {
			// Fails at attach time if the host does not implement the interface, instead of on the
			// first back press.
			throw new RuntimeException(context + " must implement OpenSourceLicenseListener");
		}
		this.listener = (OpenSourceLicenseListener) context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach(Context) always attaches, so this overload attaches only on API 22 and below
		// and returns early above that.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			return;
		}
		attachListener(activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachListener(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_kdi_open_source_license, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearViewCache();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	public void clearViewCache() {
		HashMap hashMap = this.viewCache;
		if (hashMap != null) {
			hashMap.clear();
		}
	}

	/**
	 * Returns null, caching nothing, when getView() is null. A null from findViewById is stored,
	 * but a null hit starts a fresh lookup, so that id is looked up again on each call.
	 */
	public View findCachedView(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}
		HashMap hashMap = this.viewCache;
		View view = (View) hashMap.get(Integer.valueOf(id));
		if (view == null) {
			View root = getView();
			if (root == null) {
				return null;
			}
			view = root.findViewById(id);
			hashMap.put(Integer.valueOf(id), view);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Consumes only the back key's ACTION_DOWN: it returns true and calls onNavigateBack once
		// per press. ACTION_UP and every other key return false.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				boolean isBackKeyDown = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						isBackKeyDown = true;
					}
				}
				OpenSourceLicenseListener listener = OpenSourceLicenseFragment.getListener(OpenSourceLicenseFragment.this);
				if (isBackKeyDown && listener != null) {
					listener.onNavigateBack();
				}
				return isBackKeyDown;
			}
		});
		// The root must hold focus to receive key events, so it is made focusable and given focus.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		Toolbar toolbar = (Toolbar) findCachedView(ViewIds.openSourceLicenseToolbar);
		toolbar.setTitle(getString(R.string.title_open_source_license));
		((Toolbar) findCachedView(ViewIds.openSourceLicenseToolbar)).setNavigationIcon(R.drawable.arrow_back);
		findCachedView(ViewIds.openSourceLicenseToolbar).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				OpenSourceLicenseListener listener = OpenSourceLicenseFragment.getListener(OpenSourceLicenseFragment.this);
				if (listener != null) {
					listener.onNavigateBack();
				}
			}
		});
		WebView webView = (WebView) findCachedView(ViewIds.openSourceLicenseWebView);
		// With a WebViewClient set, links in the page open in this WebView rather than in another
		// app.
		webView.setWebViewClient(new WebViewClient());
		((WebView) findCachedView(ViewIds.openSourceLicenseWebView)).loadUrl("file:///android_asset/open_source_license.html");
	}
}
