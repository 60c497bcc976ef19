package com.cylara.web;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.DatePickerFragment;
import com.cylara.mobiaudit.common.TimePickerFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.SurveyTransfer;
import com.cylara.msp.MspResponse;

/**
 * Shows one page of the server's web app in a WebView with JsBridge as its "JsBridge" interface,
 * a loading indicator, and ErrorView when the network fails. The page of a profile lies under
 * the profile's url; the job board's (MAJ) pages lie under the app's server.
 */
public class WebAppFragment extends Fragment {

	/** The server of the job board's (MAJ) account, whose profile shows no url of its own. */
	public static final String WEB_APP_URL = "https://customer.example";

	private static final String ARG_URL = "ARG_URL";
	private static final String ARG_PROFILE_ID = "ARG_PROFILE_ID";

	private WebView webView;
	private JsBridge bridge;
	private View loadingView;
	private View closeButton;
	private final ErrorView errorView = new ErrorView();

	/**
	 * The page {@code <server>/mobiaudit/<page>} for the profile: its own url, or the web app's
	 * server for a MAJ profile or none.
	 */
	public static WebAppFragment newInstance(Profile profile, String page) {
		// Example: page "Inbox.asp" for a MAJ profile gives WEB_APP_URL + "/mobiaudit/Inbox.asp".
		String server = profile == null || profile.isMAJ() ? WEB_APP_URL : profile.getUrl();
		Bundle args = new Bundle();
		args.putString(ARG_URL, server + "/mobiaudit/" + page);
		// A null id makes getCurrentProfile look up the active profile on every call, so it
		// follows a change of active profile.
		args.putString(ARG_PROFILE_ID, profile == null ? null : profile.getId());
		WebAppFragment fragment = new WebAppFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public String getUrl() {
		// Arguments survive fragment recreation, so the url and the profile id are read from them
		// instead of from fields.
		return getArguments().getString(ARG_URL);
	}

	/** The profile the page works for; the active job board profile when none was given. */
	public Profile getCurrentProfile() {
		String id = getArguments().getString(ARG_PROFILE_ID);
		return id == null ? ProfileManager.getInstance().getActiveProfile() : ProfileManager.getInstance().getProfileById(id);
	}

	private String translate(String key) {
		return LocalizationManager.getInstance().translate(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_app_fragment, container, false);
		webView = (WebView) view.findViewById(R.id.web_view);
		loadingView = view.findViewById(R.id.web_loading);
		closeButton = view.findViewById(R.id.web_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackNotHandled();
			}
		});

		errorView.bindViews(view);
		// The keys are looked up as strings in LocalizationManager, not as Android resources.
		errorView.setRetryText(translate("R.string.ma_maj_button_retry"));
		errorView.setLogoutText(translate("R.string.ma_maj_button_logout"));
		errorView.setRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The error is hidden before the reload; onPageStarted shows the loading view
				// again as well.
				errorView.hide();
				showLoading();
				webView.loadUrl(getUrl());
			}
		});
		errorView.setLogoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		// This setting is static and applies to every WebView in the process.
		WebView.setWebContentsDebuggingEnabled(MobiAuditApplication.isWebViewDebug());
		webView.getSettings().setJavaScriptEnabled(true);
		// DOM storage lets the page use localStorage.
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showLoading();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideLoading();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				cancelLoading();
				showNetworkError();
			}
		});
		// The hosting activity must be a MobiAudit, or this cast throws.
		bridge = new JsBridge((MobiAudit) getActivity(), webView, this);
		// The interface is added before loadUrl, so page scripts can use JsBridge from the first
		// load.
		webView.addJavascriptInterface(bridge, "JsBridge");
		showLoading();
		webView.loadUrl(getUrl());
		return view;
	}

	@Override
	public void onDestroyView() {
		// Runs before super, while the fragment's WebView is still in place.
		bridge.detach();
		webView.removeJavascriptInterface("JsBridge");
		super.onDestroyView();
	}

	/** The page left a back press to the app: back to the screen before, or to the inbox. */
	public void onBackNotHandled() {
		// Pops the fragment back stack; with nothing on it, the inbox is shown instead.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			((MobiAudit) getActivity()).showInbox(false);
		}
	}

	public void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	/** Stops the page's loading and hides the indicator. */
	public void cancelLoading() {
		webView.stopLoading();
		hideLoading();
	}

	/** Covers the page with the error, offering a retry and, for the job board, a logout. */
	public void showNetworkError() {
		Profile profile = getCurrentProfile();
		errorView.setMessage(translate("R.string.sync_unable_to_connect_to_server"));
		errorView.setLogoutVisible(profile != null && profile.isMAJ());
		errorView.show();
	}

	/** Logs the job board account out: its session is dropped and the login page shows. */
	public void logout() {
		Profile profile = getCurrentProfile();
		if (profile != null) {
			// Any profile loses its cookie store, so its next request has no session. Only a MAJ
			// profile is marked logged out and passed to replaceProfile.
			profile.setCookieStore(null);
			if (profile.isMAJ()) {
				profile.setMAJLogedOut(true);
				ProfileManager.getInstance().replaceProfile(profile.getId(), profile);
			}
		}
		((MobiAudit) getActivity()).showLogin();
	}

	/** Makes a new session for the profile in the background, then loads the page again. */
	public void retryWithNewSession() {
		// The profile is read on the UI thread before the background work starts.
		final Profile profile = getCurrentProfile();
		showLoading();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return SurveyTransfer.createSession(profile);
			}

			@Override
			protected void onPostExecute(String session) {
				// The fragment may be detached by the time the task ends, and then webView and the
				// activity must not be touched.
				if (!isAdded()) {
					return;
				}
				if (session == null) {
					cancelLoading();
					showNetworkError();
				} else {
					webView.loadUrl(getUrl());
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Asks the server for the account's MSPs (GetMSPs.asp); each listed server becomes a profile,
	 * the others go, and the account's identity alias is kept.
	 */
	public void syncMsps() {
		final Profile profile = getCurrentProfile();
		if (profile == null) {
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				com.cylara.mobiaudit.util.HttpFileClient client = SurveyTransfer.newClient(profile, "GetMSPs", null);
				// A MAJ profile has no url of its own, so the request goes to the web app server.
				if (profile.isMAJ()) {
					client.setUrl(WEB_APP_URL + "/mobiaudit/GetMSPs.asp");
				}
				MspResponse response = MspResponse.parse(client.execute());
				if (response == null || response.getMsps() == null) {
					// Null means the request or the parse failed; onPostExecute treats null as
					// "nothing changed".
					return null;
				}
				// This runs on a background thread, so ProfileManager is called off the UI thread
				// here.
				boolean changed = ProfileManager.getInstance().syncWithServerList(response.getMsps());
				ProfileManager.getInstance().setActiveIdentityAlias(response.getIdentityAlias());
				return changed;
			}

			@Override
			protected void onPostExecute(Boolean changed) {
				// The activity may be gone after the background work; then the change is not
				// reported.
				if (changed != null && changed && getActivity() != null) {
					((MobiAudit) getActivity()).setProfilesChanged(true);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Runs a script in the page. */
	public void executeJavascript(String script) {
		// WebView methods need the UI thread, so callers on other threads post first, as the
		// pickers do.
		webView.evaluateJavascript(script, null);
	}

	public void openInBrowser(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void setCloseButtonVisible(boolean visible) {
		closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the date picker (month 0-based); the page gets datePickerCallBack(year, month, day),
	 * datePickerCallBack(null) on Clear, datePickerCancelled() on Cancel. May be called off the UI
	 * thread.
	 */
	public void showDatePicker(final String message, final int year, final int month, final int day) {
		// JavascriptInterface methods run on a WebView background thread, hence runOnUiThread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DatePickerFragment picker = new DatePickerFragment();
				picker.configure(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int y, int m, int d) {
						// The month is passed on 0-based, as DatePicker gives it, which matches
						// JavaScript Date months. Example: 5 Jan 2024 gives
						// datePickerCallBack(2024, 0, 5).
						executeJavascript("datePickerCallBack(" + y + ", " + m + ", " + d + ");");
					}
				}, cancelled("datePickerCancelled();"), cleared("datePickerCallBack(null);"), year, month, day);
				picker.show(getFragmentManager(), "datePicker");
			}
		});
	}

	/**
	 * Shows the time picker; the page gets timePickerCallBack(hours, minutes),
	 * timePickerCallBack(null) on Clear, timePickerCancelled() on Cancel. May be called off the UI
	 * thread.
	 */
	public void showTimePicker(final String title, final int hours, final int minutes) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TimePickerFragment picker = new TimePickerFragment();
				picker.configure(new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int h, int m) {
						// The hour is 0–23 as the picker gives it. Example: 14:05 gives
						// timePickerCallBack(14, 5).
						executeJavascript("timePickerCallBack(" + h + ", " + m + ");");
					}
				}, cancelled("timePickerCancelled();"), cleared("timePickerCallBack(null);"), hours, minutes);
				picker.show(getFragmentManager(), "timePicker");
			}
		});
	}

	private DialogInterface.OnCancelListener cancelled(final String script) {
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				executeJavascript(script);
			}
		};
	}

	private DialogInterface.OnClickListener cleared(final String script) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button index (which) is ignored; any click runs the clear script.
				executeJavascript(script);
			}
		};
	}
}
