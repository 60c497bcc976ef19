/*
 * Shows the active profiles from ProfileManager as a list and, when one is tapped, hands it to the
 * hosting MobiAudit activity for certifications, pay or applications. The NAV_ITEM_PARAM argument
 * picks that mode and the matching title, so onListItemClick and getLabel must keep the same value
 * mapping. onCreateView registers the fragment as the profile listener and fills the profiles
 * field, which the adapter reads. onProfilesChanged later replaces that field and refreshes the
 * list.
 */
package com.cylara.mobiaudit.certifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.LocalizationManager;

import java.util.ArrayList;

/**
 * Lists user profiles
 *
 */
public class CertificationsProfilesFragment extends ListFragment implements Countable, Labeled, ProfileManager.ProfileListener {

	private static final String TAG = CertificationsProfilesFragment.class.toString();
	// Data
	private ArrayList<Profile> profiles;

	private String localize(String key){ return LocalizationManager.getInstance().getString(key);}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Get my extras
		MobiAudit host = (MobiAudit) getActivity();
		// position indexes the profiles field, which the adapter also counts, so the tapped row
		// and the profile stay aligned.
		Profile profile = profiles.get(position);
		Bundle args = getArguments();

		// Navigation items 9 (my pay) and 10 (my applications) pass their id as an argument
		if(args != null && args.containsKey("NAV_ITEM_PARAM")){
			// With NAV_ITEM_PARAM 9 the profile goes to showMyPay, and with 10 to
			// showMyApplications. Any other value under that key opens nothing, because the else
			// branch runs only when the key is absent.
			if(9 == args.getInt("NAV_ITEM_PARAM")){
				host.showMyPay(profile);
			}
			if(10 == args.getInt("NAV_ITEM_PARAM")){
				host.showMyApplications(profile);
			}
		// These are profiles
		}else{
			host.showCertifications(profile);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Retrieves the title based on who called it
	 */
	@Override
	public String getLabel() {
		// If we have an array of arguments, we have some form of drawer item
		String label = "title_certifications";
		// Starts from the certifications key and switches it for 9 or 10 under NAV_ITEM_PARAM; for
		// example, 10 yields ma_title_my_applications, which is then localized.
		Bundle args = getArguments();
		if(args != null && args.containsKey("NAV_ITEM_PARAM")){
			if(9 == args.getInt("NAV_ITEM_PARAM")){
				label = "title_my_pay";
			}
			if(10 == args.getInt("NAV_ITEM_PARAM")){
				label = "ma_title_my_applications";
			}
		}

		return localize(label);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	MobiAuditApplication.markSessionStart();

		// Make sure we're displaying our menu
        setHasOptionsMenu(true);

        // Set up views and stuff
        View profileListView = LayoutInflater.from(getActivity()).inflate(R.layout.certifications_profiles_list, null);

        // Get access to the profiles
        final ProfileManager profileManager = ProfileManager.getInstance();
        // Registered here so that later profile changes call onProfilesChanged, which refetches
        // the list and refreshes this adapter.
        profileManager.setListener(this);
        profiles = profileManager.getActiveProfiles();

        // Bind profiles to our list
        setListAdapter(new BaseAdapter() {
        	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			@Override
			public int getCount() {
				// Counts the profiles field rather than refetching, so the count follows whatever
				// onProfilesChanged last assigned.
				return profiles.size();
			}

			@Override
			public Object getItem(int position) {
				return profileManager.getActiveProfiles().get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Get me a view
				View row = inflater.inflate(R.layout.certifications_profiles_list_row, null);

				// Fetch me a profile
				Profile profile = profiles.get(position);
				// Each row shows the username as its title and the short URL as its subtitle; the
				// row is inflated fresh on every call.
				String client = profile.getUrlShort();
				((TextView) row.findViewById(R.id.profileListTitle)).setText(profile.getUsername());
				((TextView) row.findViewById(R.id.profileListSubTitle)).setText(client);

				return row;
			}
		});

		return profileListView;

	}

	@Override
	public int count() {
		// Returns a fixed 31 regardless of how many profiles are listed.
		return 31;
	}

	/**
	 * @see com.cylara.mobiaudit.model.ProfileManager.ProfileListener#onProfilesChanged()
	 */
	@Override
	public void onProfilesChanged() {
    	// getActivity is null once the fragment is detached, so the update is dropped rather than
    	// touching a missing host.
    	FragmentActivity activity = getActivity();

    	// Bail cuz we're gone
    	if(activity == null){
    		return;
    	}

    	// Swapping the field and notifying the adapter are posted to the UI thread, where Android
    	// requires list views to be updated, whichever thread raised the change.
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Update our profiles
				ProfileManager profileManager = ProfileManager.getInstance();
				profiles = profileManager.getActiveProfiles();
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
    	});
	}
}
