/*
 * Builds a checkable, sectioned list of filter values (cities, locations and survey names) from
 * the surveys the survey manager currently holds. A value starts checked if it is in the manager's
 * stored selections. All rows sit in one flat list ordered by section, and each section records
 * where its range starts and how long it is, so the adapter can map list positions to section
 * headers, including a pinned header. Tapping a row flips its checked flag and restyles it. Apply,
 * or leaving the fragment, hands every item to the manager. Clear instead rebuilds the visible set
 * and raises a flag so the next onPause skips saving the selections once.
 */
package com.cylara.mobiaudit;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.AmazingListView;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.SectionedAdapter;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class FilterFragment extends ListFragment implements Countable, Labeled {
	/**
	 * One row: text is the HTML-rendered label shown to the user, key is the raw value matched
	 * against stored selections, and section is the header group it belongs to.
	 */
	public class FilterItem {
		public Spanned text;
		public String key;
		public FilterSection section;
		public boolean checked = false;
	}

	/**
	 * A header group whose items occupy a contiguous range of the flat list, from startPosition
	 * for itemCount rows; e.g. with 3 cities and 2 locations, the location section starts at 3
	 * with a count of 2.
	 */
	public class FilterSection {
		public String title;
		public int itemCount;
		public String filterKey;
		public int startPosition;
	}

	/**
	 * Orders rows by their rendered text rather than their raw key, using case-sensitive
	 * String.compareTo, so uppercase labels sort before lowercase ones.
	 */
	public class ItemComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareItems((FilterItem) o1, (FilterItem) o2);
		}

		public int compareItems(FilterItem i1, FilterItem i2) {
			return i1.text.toString().compareTo(i2.text.toString());
		}
	}

	SurveyManager filterStore = SurveyManager.getInstance();
	/**
	 * Flat list of all rows in display order; an index into it equals the adapter position used by
	 * getItem and onListItemClick.
	 */
	ArrayList<FilterItem> items;
	ArrayList<FilterSection> sections;

	LayoutInflater inflater;
	/**
	 * Set by Clear so the following onPause does not write the current checked states back;
	 * onPause resets it.
	 */
	private boolean clearRequested;

	float density;

	/**
	 * Accesses localized strings
	 * via the LocalizationManager
	 */
	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	private void setMenuTitles(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.menu_clear);
		item.setTitle(localize("R.string.button_clear"));
		item = menu.findItem(R.id.menu_apply);
		item.setTitle(localize("R.string.button_apply_filter"));
	}

	/**
	 * Marks a row selected with the pressed drawable and a visible, checked box; unhighlightRow
	 * reverses this and uses GONE, so the hidden box takes no space.
	 */
	private void highlightRow(ViewGroup container) {
		Drawable d = getResources().getDrawable(R.drawable.item_pressed);
		container.setBackgroundDrawable(d);

		CheckBox checkbox = (CheckBox) container.findViewById(R.id.checkbox);
		checkbox.setChecked(true);
		checkbox.setVisibility(View.VISIBLE);
	}

	private void unhighlightRow(ViewGroup container) {
		container.setBackgroundColor(getResources().getColor(R.color.listbg));

		CheckBox checkbox = (CheckBox) container.findViewById(R.id.checkbox);
		checkbox.setChecked(false);
		checkbox.setVisibility(View.GONE);
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		FilterItem item = items.get(position);

		item.checked = !item.checked;

		// Only the tapped row is restyled here; other rows take their look from the checked flag
		// when createItemView builds them.
		ViewGroup container = (ViewGroup) v.findViewById(R.id.background);
		if (item.checked) {
			highlightRow(container);
		} else {
			unhighlightRow(container);
		}
	}

	/**
	 * Passes every item, checked or not, to the survey manager, then tells the activity that the
	 * filters changed.
	 */
	void applyFilters() {
		filterStore.applyFilterSelections(items);
		((MobiAudit)getActivity()).onFiltersChanged(true);
	}
	

	@Override
	public String getLabel() {
		return localize("R.string.title_inbox_filter");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.filters_fragment, menu);
		setMenuTitles(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		MobiAuditApplication.markSessionStart();

		// Without this call the Clear and Apply menu items would not be shown.
		setHasOptionsMenu(true);

		Resources res = getActivity().getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		density = metrics.density;

		View v = inflater.inflate(R.layout.filters_layout, container, false);
		this.inflater = inflater;

		items = new ArrayList<FilterItem>();
		ArrayList<FilterItem> section_items = new ArrayList<FilterItem>();
		sections = new ArrayList<FilterSection>();

		// The lists are rebuilt on each view creation, so checked states come from the stored
		// filters rather than from earlier item objects.
		ArrayList<Survey> current_surveys = filterStore.getSurveysCopy();

		// Sets remove duplicates: two surveys in the same city give one city row. Their iteration
		// order is arbitrary, which is why each section is sorted below.
		HashSet<String> cities = new HashSet<String>();
		HashSet<String> locations = new HashSet<String>();
		HashSet<String> names = new HashSet<String>();

		for (Survey existing : current_surveys) {
			cities.add(existing.getCity());
			locations.add(existing.getLocation());
			names.add(existing.getName());
		}

		ItemComparator comparator = new ItemComparator();

		// Stored selections are keyed by the same strings used as filterKey below; a missing key
		// means nothing in that section is checked.
		HashMap<String, HashSet<String>> selected = filterStore.getFilters();

		// Check for keys that might be null
		HashSet<String> checked_cities = selected.get("CITY");
		if (checked_cities == null)
			checked_cities = new HashSet<String>();

		HashSet<String> checked_locations = selected.get("LOCATION ");
		if (checked_locations == null)
			checked_locations = new HashSet<String>();

		HashSet<String> checked_names = selected.get("SURVEY");
		if (checked_names == null)
			checked_names = new HashSet<String>();

		FilterSection section;
		// Running start index of the next section in the flat list.
		int position = 0;

		section = new FilterSection();
		section.title = localize("R.string.title_filter_city");
		section.filterKey = "CITY";
		// The label is unescaped and encoded before being parsed as HTML for display, while key
		// keeps the raw value so it matches the stored selections.
		for (String title : cities.toArray(new String[0])) {
			FilterItem entry = new FilterItem();

			entry.text = Html.fromHtml(StringUtils.unescapeAndEncode(title));
			entry.key = title;
			entry.section = section;
			entry.checked = checked_cities.contains(title);

			section_items.add(entry);
		}

		// Sorting happens per section, so sections stay in the fixed order city, location, survey.
		Collections.sort(section_items, comparator);
		items.addAll(section_items);

		// A fresh list keeps the next section's sort from including rows already added.
		section_items = new ArrayList<FilterItem>();

		// One row is added per set element, so the set size is the row count; e.g. 4 cities give a
		// city section at 0 with count 4, and locations start at 4.
		section.itemCount = cities.size();

		section.startPosition = position;
		position += cities.size();

		sections.add(section);

		section = new FilterSection();
		section.title = localize("R.string.title_filter_location");
		section.filterKey = "LOCATION ";
		for (String title : locations.toArray(new String[0])) {
			FilterItem entry = new FilterItem();

			entry.text = Html.fromHtml(StringUtils.unescapeAndEncode(title));
			entry.key = title;
			entry.section = section;
			entry.checked = checked_locations.contains(title);

			section_items.add(entry);
		}

		Collections.sort(section_items, comparator);
		items.addAll(section_items);

		section_items = new ArrayList<FilterItem>();

		section.itemCount = locations.size();

		section.startPosition = position;
		position += locations.size();

		sections.add(section);

		section = new FilterSection();
		section.title = localize("R.string.title_filter_name");
		section.filterKey = "SURVEY";

		for (String title : names.toArray(new String[0])) {
			FilterItem entry = new FilterItem();

			entry.text = Html.fromHtml(StringUtils.unescapeAndEncode(title));
			entry.key = title;
			entry.section = section;
			entry.checked = checked_names.contains(title);

			section_items.add(entry);
		}

		Collections.sort(section_items, comparator);
		items.addAll(section_items);

		section.itemCount = names.size();

		section.startPosition = position;
		position += names.size();

		sections.add(section);

		// AmazingListView
		AmazingListView lv = (AmazingListView) v.findViewById(android.R.id.list);

		// The list is passed as parent only for layout parameters; the header is not attached, and
		// the list draws it as the pinned header.
		View pinned = inflater.inflate(R.layout.filter_list_header,
									   lv,
									   false);
		lv.setPinnedHeaderView(pinned);

		// The adapter reads the items and sections fields directly, so both must be filled in
		// before this point.
		setListAdapter(new SectionedAdapter() {
			  @Override
			  public Object getItem(int position) {
				  return items.get(position);
			  }

			  @Override
			  public long getItemId(int position) {
				  return position;
			  }

			  @Override
			  public int getCount() {
				  return items.size();
			  }

			  // Draws the pinned header during a fade: alpha (0 to 255) goes into the top byte.
			  // The text is white, and the accent colour keeps its RGB but gets this alpha; e.g.
			  // alpha 128 gives text colour 0x80FFFFFF.
			  @Override
			  public void bindView(View v, int position, int alpha) {
				  TextView view = (TextView) v.findViewById(R.id.header);
				  // The position is converted to a section index here.
				  FilterSection title_section = sections.get(getSectionForPosition(position));
				  view.setText(title_section.title);
				  view.setTextColor(0x00FFFFFF | (alpha << 24));
				  v.setBackgroundColor((0x00FFFFFF & getResources().getColor(R.color.color_accent)) | (alpha << 24));
			  }

			  @Override
			  public View createItemView(int index, View v, ViewGroup p) {
				  FilterItem item = items.get(index);

				  // A new row is inflated on each call, and its style is set from the item's
				  // checked flag.
				  v = inflater.inflate(R.layout.filter_list_item, null);

				  TextView itemView = (TextView) v.findViewById(R.id.filterItemText);
				  ViewGroup container = (ViewGroup) v.findViewById(R.id.background);

				  itemView.setText(item.text);

				  if (item.checked) {
					  highlightRow(container);
				  } else {
					  unhighlightRow(container);
				  }

				  return v;
			  }

			  @Override
			  protected void onLoadMore(int page) {}

			  // Returns -1 for a section index past the last section.
			  @Override
			  public int getPositionForSection(int section) {
				  if (sections.size() <= section)
					  return -1;

				  return sections.get(section).startPosition;
			  }

			  @Override
			  public int getSectionForPosition(int position) {
				  // FilterSection does not override equals, so indexOf matches the item's own
				  // section object and yields 0, 1 or 2.
				  return sections.indexOf(items.get(position).section);
			  }

			  @Override
			  public Object[] getSections() {
				  return sections.toArray();
			  }

			  @Override
			  protected void bindHeader(View v, int position, boolean isPinned) {
				  // Only the pinned header is shown; otherwise its container is hidden.
				  if (isPinned) {
					  v.findViewById(R.id.header_container).setVisibility(View.VISIBLE);

					  TextView view = (TextView) v.findViewById(R.id.header);
					  FilterSection title_section = sections.get(getSectionForPosition(position));
					  view.setVisibility(View.VISIBLE);
					  view.setTextColor(0xffffffff);
					  view.setText(title_section.title);
				  } else {
					  v.findViewById(R.id.header_container).setVisibility(View.GONE);
				  }
			  }
		  });

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Clear does not uncheck the items held here; it asks the manager to rebuild its visible
		// set and tells the activity.
		if (item.getItemId() == R.id.menu_clear) {
			clearRequested = true;
			filterStore.rebuildVisible();
			((MobiAudit)getActivity()).onFiltersChanged(true);
		} else if (item.getItemId() == R.id.menu_apply) {
			applyFilters();
		}

		// Both menu branches still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Leaving the fragment saves the current selections unless Clear was just chosen, in which
		// case the flag is consumed instead.
		if (!clearRequested) {
			filterStore.applyFilterSelections(items);
		} else {
			clearRequested = false;
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		((MobiAudit)getActivity()).currentFragment = this;

		super.onResume();
	}

	@Override
	public int count() {
		return 50;
	}

}
