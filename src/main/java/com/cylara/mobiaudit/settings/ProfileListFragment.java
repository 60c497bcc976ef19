/*
 * Shows the user's profiles in a list backed by the ProfileManager singleton, with one row per
 * profile giving its username, short URL, status icon and an active switch. The fragment registers
 * itself as the manager's listener in onCreateView, and onProfilesChanged then refreshes the
 * adapter on the UI thread. Flipping a switch goes through toggleProfileActive, which toggles the
 * stored profile, flags the activity's profiles as changed and, on deactivation, removes that
 * profile's opportunities. While a sync is running the flip is refused and the row is redrawn. Row
 * taps open the profile, and the floating button opens the add-profile screen, both through the
 * MobiAudit activity.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.sync.SyncManager;

public class ProfileListFragment extends ListFragment implements Countable, Labeled, ProfileManager.ProfileListener {

	private static final String TAG = ProfileListFragment.class.toString();

	/**
	 * Menu titles come from LocalizationManager keys rather than from resources, so the add item
	 * is retitled after inflation.
	 */
	private void localizeMenu(Menu menu) {
		menu.findItem(R.id.menu_add_profile).setTitle(translate("R.string.button_add_profile"));
	}

	/**
	 * Reads the profile and its status image from the tags that getView put on the switch, so only
	 * a switch built by this adapter can be passed here.
	 */
	private void toggleProfileActive(CompoundButton buttonView) {
		Profile profile = (Profile) buttonView.getTag(R.id.keyProfileListItem);
		ImageView statusImage = (ImageView) buttonView.getTag(R.id.keyProfileListStatusImage);
		// Uses the profile returned by toggleActive rather than the tagged instance, so the branch
		// below follows the stored state after the flip.
		profile = ProfileManager.getInstance().toggleActive(profile.getId());
		((MobiAudit) getActivity()).setProfilesChanged(true);

		String toastText;
		if (profile.getActive()) {
			statusImage.setImageResource(R.drawable.profile_active);
			toastText = "R.string.profile_activated";
		} else {
			statusImage.setImageResource(R.drawable.profile_deactived);
			// Deactivating also drops the profile's opportunities from OpportunityManager;
			// activating restores none here.
			OpportunityManager.getInstance().removeProfileOpportunities(profile.getId());
			toastText = "R.string.profile_deactivated";
		}
		showToast(translate(toastText));
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Keys are plain strings looked up in LocalizationManager, for example
	 * "R.string.title_profiles", and not Android resource ids.
	 */
	private String translate(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final ProfileManager profileManager = ProfileManager.getInstance();
		// The list position is used directly as the ProfileManager index, which matches the
		// adapter's getItem.
		final Profile profile = profileManager.getProfile(position);

		((MobiAudit) getActivity()).openProfile(profile.getId());

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public String getLabel() {
		return translate("R.string.title_profiles");
	}

	/**
	 * Creates the fragment.
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Creates the menu and adds the menu items.
	 *
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.profile_list_fragment, menu);

		// The inflated add item is hidden, so adding goes through the floating button, which calls
		// the same showAddProfile.
		menu.findItem(R.id.menu_add_profile).setVisible(false);

		localizeMenu(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MobiAuditApplication.markSessionStart();
		setHasOptionsMenu(true);

		LayoutInflater layoutInf = LayoutInflater.from(getActivity());
		View profileListLayout = layoutInf.inflate(R.layout.settings_profiles_list, null);

		final ProfileManager profileManager = ProfileManager.getInstance();
		// Makes this fragment the target of the manager's change callbacks, so onProfilesChanged
		// can refresh the list.
		profileManager.setListener(this);

		// The adapter keeps no copy of its own: the count and every row are read live from
		// ProfileManager.
		BaseAdapter adapter = new BaseAdapter() {

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			@Override
			public int getCount() {
				return profileManager.getProfileCount();
			}

			@Override
			public Object getItem(int position) {
				return profileManager.getProfile(position);
			}

			@Override
			public long getItemId(int position) {
				// Item ids are positions, so an id does not stay with its profile when the list
				// order changes.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call, and convertView is not reused.
				View row = inflater.inflate(R.layout.settings_profiles_list_row, null);
				final Profile profile = profileManager.getProfile(position);
				String urlString = profile.getUrlShort();

				((TextView)row.findViewById(R.id.profileListTitle)).setText(profile.getUsername());
				((TextView)row.findViewById(R.id.profileListSubTitle)).setText(urlString);
				final ImageView profileImage = (ImageView)row.findViewById(R.id.profileListImage);

				final SwitchCompat statusSwitch = (SwitchCompat)row.findViewById(R.id.status_switch);
				if (profile.getActive()) {
					profileImage.setImageResource(R.drawable.profile_active);
					statusSwitch.setChecked(true);
				} else {
					profileImage.setImageResource(R.drawable.profile_deactived);
					statusSwitch.setChecked(false);
				}

				// In read-only mode the switch still shows the state but cannot be flipped.
				if (MobiAuditApplication.isReadOnly()) {
					statusSwitch.setEnabled(false);
				}

				// Both the profile and its status image ride on the switch, so the listener can
				// reach them from buttonView alone.
				statusSwitch.setTag(R.id.keyProfileListItem, profile);
				statusSwitch.setTag(R.id.keyProfileListStatusImage, profileImage);

				statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// A running sync blocks the toggle: the user gets a warning dialog, and
						// the profile's active flag is left unchanged.
						if (SyncManager.getInstance().running) {
							MessageDialog messageDialog = MessageDialog.newInstance();
							messageDialog.setTitle(translate("R.string.title_warning"));
							messageDialog.setMessage(translate("R.string.message_error_syncing"));
							messageDialog.setOkButton(translate("R.string.button_ok"));
							messageDialog.show(getActivity().getSupportFragmentManager(), "SYNCING_WARNING");

							// The switch has already flipped by this point, and rebuilding the
							// rows from the stored active flag sets it back.
							notifyDataSetChanged();
							return;
						}
						toggleProfileActive(buttonView);
					}
				});
				return row;
			}

		};

		setListAdapter(adapter);

		FloatingActionButton addProfileButton = (FloatingActionButton)profileListLayout.findViewById(R.id.add_profile_button);
		addProfileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MobiAudit)getActivity()).showAddProfile();
			}
		});

		return profileListLayout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add_profile:
				((MobiAudit) getActivity()).showAddProfile();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public int count() {
		// Returns a constant for Countable that does not depend on the number of profiles.
		return 31;
	}

	@Override
	public void onProfilesChanged() {
		// getActivity is null once the fragment is detached, and a change reported then is
		// dropped; otherwise the refresh is posted to the UI thread, whatever thread reported it.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
			});
		}
	}

}
