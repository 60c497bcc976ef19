/*
 * Fills the URL input of a profile edit screen. When ServerConfig provides a URL list, the
 * free-text field is hidden and a spinner offers the list with a prompt entry first. The chosen
 * entry's URL is written into the hidden text field, so that field keeps holding the current URL.
 * Without a list, the text field gets a fixed URL and is disabled and hidden.
 */
package com.cylara.mobiaudit.settings;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.URLListItem;
import com.cylara.mobiaudit.model.ServerConfig;
import com.cylara.mobiaudit.model.LocalizationManager;

import java.util.ArrayList;

public class ProfileUrlBinder {

	private String translate(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	public void setupUrlField(View profileEditLayout, Fragment fragment, String initialUrl) {
		final ServerConfig serverConfig = ServerConfig.getInstance();
		final Spinner spinner = (Spinner) profileEditLayout.findViewById(R.id.urlList);
		final EditText urlText = (EditText) profileEditLayout.findViewById(R.id.profileURL);
		if (serverConfig.hasUrlList()) {
			spinner.setVisibility(View.VISIBLE);
			urlText.setVisibility(View.GONE);
			// The server list is copied so the prompt can be put at index 0 without changing
			// ServerConfig's own list.
			ArrayList<URLListItem> titles = new ArrayList<>(serverConfig.getUrlList());
			URLListItem prompt = new URLListItem();
			prompt.setName(translate("R.string.label_select_url"));
			titles.add(0, prompt);

			// ArrayAdapter fills R.id.name2 with each item's toString, getView also sets R.id.name
			// from getName, and the drop-down rows reuse the same view.
			ArrayAdapter<URLListItem> urlAdapter = new ArrayAdapter<URLListItem>(fragment.getActivity(), R.layout.url_list_item, R.id.name2, titles) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					return getView(position, convertView, parent);
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					View view = convertView;
					if (view == null) {
						LayoutInflater inflater = LayoutInflater.from(getContext());
						view = inflater.inflate(R.layout.url_list_item, parent, false);
					}
					((TextView) view.findViewById(R.id.name)).setText(getItem(position).getName());
					return super.getView(position, view, parent);
				}
			};
			spinner.setAdapter(urlAdapter);

			if (initialUrl != null) {
				// Example: if initialUrl equals the URL of the second server entry, that entry
				// sits at index 2 after the prompt and is selected; with no match the prompt at 0
				// stays selected.
				int selection = 0;
				for (int i = 0; i < titles.size(); i++) {
					URLListItem listItem = titles.get(i);
					if (listItem.getUrl() != null && listItem.getUrl().equals(initialUrl)) {
						selection = i;
						break;
					}
				}

				if (selection != 0) {
					spinner.setSelection(selection);
				}
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Picking the prompt writes the prompt item's URL into the field, which
					// replaces any earlier choice.
					URLListItem urlListItem = (URLListItem) parent.getAdapter().getItem(position);
					urlText.setText(urlListItem.getUrl());

					parent.getAdapter().getCount();
					urlText.setVisibility(View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					urlText.setText("");
				}
			});
		} else {
			// Without a URL list, the field is filled with a fixed URL, disabled and greyed along
			// with its icon, and the row holding it, two levels up, is hidden.
			spinner.setVisibility(View.GONE);
			if (!"".equals("https://customer.example")) {
				urlText.setEnabled(false);
				urlText.setText("https://customer.example");
				int color = 0xFFB2B2B2;

				urlText.setTextColor(color);
				ViewGroup parent = (ViewGroup) urlText.getParent().getParent();
				ImageView icon = (ImageView) parent.findViewById(R.id.profile_url_icon);
				icon.setColorFilter(color);

				parent.setVisibility(View.GONE);
			}
		}
	}

}
