/*
 * Builds the inbox view of surveys. reload gathers surveys from the inboxes of all active profiles
 * on a background task, then on the UI thread stores them as loadedSurveys, filters and sorts them
 * into the static allSurveys, and notifies the screen. Filter selections become a map of section
 * key to accepted values; applyFilters keeps the surveys that match every non-empty section, drops
 * hidden ones and orders the rest by inbox priority. The project, sample point and script
 * selections then narrow allSurveys for the drill-down lists, grouping surveys by string keys made
 * by joining ids and names.
 */
package com.cylara.mobiaudit.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.FilterFragment;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class SurveyManager  extends SurveyList
{
	@SuppressWarnings("unused")
	private static final String TAG = SurveyManager.class.getName();
	public interface SurveyListener
	{
		void onSurveysChanged();
	}

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static SurveyManager instance;
	/**
	 * Maps a filter section key to the values the user checked; null or empty means no filtering.
	 */
	HashMap<String, HashSet<String>> filters;
	MobiAudit mobiAudit;
	/**
	 * Static and always holds the filtered, sorted result; getSurvey and getSurveyCount index into
	 * it. loadedSurveys holds the unfiltered set that was loaded.
	 */
	private static ArrayList<Survey> allSurveys = new ArrayList<Survey>();
	private ArrayList<Survey> loadedSurveys = new ArrayList<Survey>();
	/**
	 * notifyUi clears this and restarts the inbox loader once filtering is done, unless a pending
	 * start-survey command takes precedence.
	 */
	public boolean refreshPending;
	/**
	 * Drill-down selections; each non-null one narrows what the getters below return.
	 */
	private Project project = null;
	private SamplePoint samplePoint = null;
	private Script script = null;
	SurveyListener listener;

	private SurveyManager()
	{

	}

	public static SurveyManager getInstance()
	{
		if(instance == null)
		{
			instance = new SurveyManager();
		}
		return instance;
	}

	/**
	 * Applies all filter criteria and returns a new array matching the criteria specified.
	 * @param source Surveys to filter
	 * @return New array matching criteria.
	 */
	private ArrayList<Survey> applyFilters(final ArrayList<Survey> source)
	{
		final ArrayList<Survey> filtered = new ArrayList<Survey>();

		// With no filters the source is cloned first, because removeHidden deletes from the list
		// it is given and would otherwise shrink the caller's list.
		if (filters == null || filters.size() == 0)
		{
			return sortForInbox(removeHidden((ArrayList<Survey>)source.clone()));
		}

		final HashSet<String> cities = filters.get("CITY");
		final HashSet<String> locations = filters.get("LOCATION ");
		final HashSet<String> inbox = filters.get("SURVEY");

		// A section that is present but empty counts as no filter for that section. Example: CITY
		// {X} with an empty SURVEY set keeps only the surveys in city X, whatever their name.
		final boolean filterByCity = cities != null && cities.size() > 0;
		final boolean filterByLocation = locations !=null && locations.size() > 0;
		final boolean filterByInbox = inbox != null && inbox.size() > 0;

        for (final Survey survey : source)
        {
        	if (filterByCity && !cities.contains(survey.getCity()))
        	{
        		// city does not match filter criteria
        		continue;
        	}

        	if (filterByLocation && !locations.contains(survey.getLocation()))
        	{
        		// location does not match filter criteria
        		continue;
        	}

        	if (filterByInbox && !inbox.contains(survey.getName()))
        	{
        		// survey name does not match filter criteria
        		continue;
        	}

            filtered.add(survey);
        }

		return sortForInbox( removeHidden(filtered) );
	}


	/**
	 * Loops over a copy so that removing from list does not disturb the iteration; the list is
	 * changed in place and returned.
	 */
	private ArrayList<Survey> removeHidden( ArrayList<Survey> list )
	{
		for( Survey s : new ArrayList<Survey>( list ) )
		{
			if( !s.isInboxVisibility() )
				list.remove( s );
		}

		return list;
	}

	/**
	 * Puts each survey in the first bucket whose test it passes, so a returned survey that is also
	 * overdue stays in the returned bucket. Output order: returned, overdue, acceptance-only,
	 * certification, template, other, then saved submit-on-completion surveys.
	 */
	private ArrayList<Survey> sortForInbox( ArrayList<Survey> list )
	{
		ArrayList<Survey> returnList = new ArrayList<Survey>();
		ArrayList<Survey> overDueList = new ArrayList<Survey>();
		ArrayList<Survey> acceptList = new ArrayList<Survey>();
		ArrayList<Survey> certifyList = new ArrayList<Survey>();
		ArrayList<Survey> templateList = new ArrayList<Survey>();
		ArrayList<Survey> surveyList = new ArrayList<Survey>();
		ArrayList<Survey> submitOnCompletionList = new ArrayList<Survey>();
		Date now = new Date();
		for( Survey s : list )
		{
			if( s.isReturnedToShopper() )
			{
				returnList.add( s );
			}
			else if( s.getDueUtcDate() != null && s.getDueUtcDate().before( now ) )
			{
				overDueList.add( s );
			}
			else if( s.isAcceptanceRequired() && !s.isCertificationRequired() )
			{
				acceptList.add( s );
			}
			else if( s.isCertificationRequired() )
			{
				certifyList.add( s );
			}
			else if( s.isTemplate() )
			{
				templateList.add( s );
			}
			else if( s.isShouldSubmitOnCompleted() && s.getSaved() )
			{
				submitOnCompletionList.add( s );
			}
			else
			{
				surveyList.add( s );
			}
		}

		// Earlier due dates come first; surveys without a due date come last.
		Comparator byDueDate = new Comparator()
		{

			@Override
			public int compare(Object object1, Object object2)
			{
				return compareByDueDate( (Survey) object1, (Survey) object2);
			}

		    public int compareByDueDate(Survey object1, Survey object2)
		    {
		        Date d1 = object1.getDueUtcDate();
		        Date d2 = object2.getDueUtcDate();

		        if (d1 == null && d2 == null)
		        {
		        	return 0;
		        }

		        if (d1 == null)
		        {
		        	return 1;
		        }

		        if (d2 == null)
		        {
		        	return -1;
		        }

		        return d1.compareTo(d2);
		    }
		};

		Comparator byPlannedDate = new Comparator()
		{

			@Override
			public int compare(Object object1, Object object2)
			{
				return compareByPlannedDate( (Survey) object1, (Survey) object2);
			}

		    public int compareByPlannedDate(Survey object1, Survey object2)
		    {
		        Date d1 = object1.getPlannedDate();
		        Date d2 = object2.getPlannedDate();

		        // The opposite of byDueDate: surveys with no planned date sort first.
		        if (d1 == null && d2 == null)
		        {
		        	return 0;
		        }

		        if (d1 == null)
		        {
		        	return -1;
		        }

		        if (d2 == null)
		        {
		        	return 1;
		        }

		        return d1.compareTo(d2);
		    }
		};

		// Collections.sort is stable, so surveys with equal dates keep their incoming order.
		Collections.sort(returnList, byDueDate);
		Collections.sort(overDueList, byDueDate);
		Collections.sort(acceptList, byDueDate);
		Collections.sort(certifyList, byDueDate);
		Collections.sort(templateList, byDueDate);

		Collections.sort(submitOnCompletionList, byPlannedDate);
		Collections.sort(surveyList, byPlannedDate);

		// returnList doubles as the output list, so the returned bucket leads.
		returnList.addAll(overDueList);
		returnList.addAll(acceptList);
		returnList.addAll(certifyList);
		returnList.addAll(templateList);
		returnList.addAll(surveyList);

		// Put the surveys that should be submitted automatically upon completion last.
		returnList.addAll( submitOnCompletionList );

		return returnList;
	}

	/**
	 * Reads the filtered allSurveys rather than the inherited list, so positions match what the
	 * inbox shows.
	 */
	@Override
	public Survey getSurvey(final int position)
	{
		return allSurveys.get(position);
	}

	public void setMobiAudit(MobiAudit mobiAudit)
	{
		this.mobiAudit = mobiAudit;
	}

	public void setProject(final Project project)
	{
		this.project = project;

        applyFilters(loadedSurveys);
	}

	public void  setSamplePoint(final SamplePoint samplePoint)
	{
		this.samplePoint = samplePoint;
        applyFilters(loadedSurveys);
	}

	public void setScript(final Script script)
	{
		this.script = script;
        applyFilters(loadedSurveys);
	}

	/**
	 * Removes the survey from both the loaded set and the visible list, so it disappears without a
	 * reload.
	 */
	public void removeSurvey(final Survey survey) {

		loadedSurveys.remove( survey );
        allSurveys.remove(survey);

	}

	public void setListener(final SurveyListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Rebuilds the filter map from the checked items only, grouping their keys by section
	 * filterKey. The count reported is the number of sections, not items: two cities and one
	 * survey name give 2.
	 */
	public void applyFilterSelections(final ArrayList<FilterFragment.FilterItem> selectedItems)
	{
		mobiAudit.showLoading();
		filters = new HashMap<String, HashSet<String>>();
		for (final FilterFragment.FilterItem item : selectedItems)
		{
			if (item.checked)
			{
				HashSet<String> section = filters.get(item.section.filterKey);
				if (section == null)
				{
					section = new HashSet<String>();
					filters.put(item.section.filterKey, section);
				}
				section.add(item.key);
			}
		}
		mobiAudit.setFilterCount(filters.size());

        allSurveys = applyFilters(loadedSurveys);
		notifyUi();
	}

	public HashMap<String, HashSet<String>> getFilters()
	{
		if (filters == null)
		{
			filters = new HashMap<String, HashSet<String>>();
		}
	    return filters;
	}

	/**
	 * Clears loadedSurveys at once and collects, on a background task, the surveys of every active
	 * profile's inbox, tagging each survey with its profile. The fields are replaced only later,
	 * in onPostExecute.
	 */
	@SuppressLint("NewApi")
	public void reload()
	{
		loadedSurveys.clear();
		if(mobiAudit != null)
		{
			try
			{
				mobiAudit.showLoading();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		// Load the inbox surveys in the background
		final AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>()
		{
			ArrayList<Survey> surveysFound = new ArrayList<Survey>();
		    ArrayList<Survey> sortedAndFiltered = new ArrayList<Survey>();

			@Override
			protected Integer doInBackground(Integer... params)
			{
				final ProfileStore profileStore = ProfileStore.getInstance();

				for (final Profile profile : ProfileManager.getInstance().getActiveProfiles())
				{
					final Inbox inbox = profileStore.getInbox(profile.getId());

					if (inbox != null)
					{
						ArrayList<Survey> inboxSurveys = inbox.getSurveys();

						for( Survey s : inboxSurveys )
							s.setProfile( profile );

						surveysFound.addAll(inboxSurveys);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute( final Integer result)
			{
                // The results are filtered and published on the UI thread, which alone changes the
                // filters, so that readers of loadedSurveys and allSurveys never see a half-built list.
                sortedAndFiltered = applyFilters(surveysFound);
                loadedSurveys=surveysFound;
                allSurveys=(ArrayList<Survey>) sortedAndFiltered.clone();

				notifyUi();
			}
        };

        // From Honeycomb on, execute runs tasks one at a time, so the thread-pool executor is used
        // to let this load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
        }
        else
        {
        	task.execute(new Integer[0]);
        }
	}

	/**
	 * Posts the work to the UI thread, so it may be called from any thread. If mobiAudit is null,
	 * the runOnUiThread call throws, the exception is printed, and no listener is told.
	 */
	public void notifyUi()
	{
		try
		{
			mobiAudit.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (mobiAudit != null)
					{
	                    mobiAudit.setSurveyCount(getSurveyCount());
						mobiAudit.hideLoading();

						// Check for a pending start survey command
						StartSurveyCommand pendingCommand = SyncManager.getInstance().getPendingCommand();
						// A pending start-survey command wins over a pending refresh. With runSync
						// it starts a sync and leaves the command pending; otherwise it clears the
						// command and opens that survey.
						if (pendingCommand != null)
						{
							if (pendingCommand.isRunSync())
							{
								refreshPending = false;
								mobiAudit.startSync();
							}
							else
							{
							    SyncManager.getInstance().setPendingCommand(null);
							    refreshPending = false;
							    mobiAudit.startSurvey(pendingCommand);
							}
						}
						else if (refreshPending)
						{
							refreshPending = false;
							// We were waiting to complete filtering before restarting the inbox loader
							mobiAudit.restartInboxLoader(true);
						}
					}

					if (listener != null)
					{
						listener.onSurveysChanged();
					}
				}
			});
		}
		catch(Exception  e)
		{
			e.printStackTrace();
		}


	}

	/**
	 * Counts the filtered allSurveys, which keeps it consistent with getSurvey.
	 */
	@Override
	public int getSurveyCount()
	{
		return allSurveys.size();
	}

	/**
	 * Shallow copy of the unfiltered loaded set; the Survey objects are shared with the manager.
	 */
	public ArrayList<Survey> getSurveysCopy()
	{
		return (ArrayList<Survey>) loadedSurveys.clone();
	}

	/**
	 * Clears every filter and rebuilds allSurveys from loadedSurveys; hidden surveys are still
	 * dropped and the result is still sorted.
	 */
	public void rebuildVisible()
	{
		// remove filters
		filters = null;

        allSurveys = applyFilters(loadedSurveys);


		mobiAudit.setFilterCount(0);
		notifyUi();
	}
	public int getFilterCount()
	{
		return filters != null ? filters.size() : 0;
	}

	/**
	 * Groups the visible surveys by client id plus client name. Each project counts its surveys
	 * and its distinct sample points (location id plus location), and is marked closed if any of
	 * its surveys is closed. Example: three surveys of one client at two locations give 3
	 * instances and 2 sample points. Closed surveys count here, unlike in getSamplePoints and
	 * getScripts.
	 */
	public ArrayList<Project> getProjects()
	{
		// Project that also collects the distinct sample points of its surveys
		class ProjectEntry extends Project
		{
			HashSet<String> samplePoints = new HashSet<String>();
		}

		HashMap<String, ProjectEntry> projectMap = new HashMap<String, ProjectEntry>();

		for (int i = 0; i < allSurveys.size(); i++)
		{
			Survey s = allSurveys.get(i);
			ProjectEntry project = projectMap.get(s.getClientID()+s.getClientName());
			if (project == null)
			{
				project = new ProjectEntry();

				project.setClosed(false);
				project.setId(s.getClientID());
				project.setName(s.getClientName());
				projectMap.put(s.getClientID()+s.getClientName(), project);
			}

			if (s.isClosed())
			{
				project.setClosed(true);
			}

			int instances = project.getInstanceCount();
			instances++;
			project.setInstanceCount(instances);

			HashSet<String> samplePoints = project.samplePoints;
			samplePoints.add(s.getLocid()+s.getLocation());

			project.setSamplePoints(samplePoints.size());
		}

		ArrayList<Project> projectsSorted = new ArrayList<Project>(projectMap.values());
		// The order comes from Project's own compareTo.
		Collections.sort(projectsSorted);
		return projectsSorted;
	}

	/**
	 * Counts open surveys per sample point, limited to the selected project when one is set.
	 */
	public ArrayList<SamplePoint> getSamplePoints()
	{
		HashMap<String, SamplePoint> samplePointMap = new HashMap<String, SamplePoint>();

		String clientKey = project != null ? project.getId()+project.getName() : null;

		for (int i = 0; i < allSurveys.size(); i++)
		{
			Survey s = allSurveys.get(i);

			if (clientKey != null)
			{
				String scriptClientKey = s.getClientID()+s.getClientName();
				if (!scriptClientKey.equals(clientKey))
				{
					// survey does not apply to selected client
					continue;
				}
			}

			if (s.isClosed())
			{
				// Do not show closed surveys on sample point list
				continue;
			}

			String key = s.getLocid()+s.getLocation();
			SamplePoint samplePoint = samplePointMap.get(key);
			if (samplePoint == null)
			{
				samplePoint = new SamplePoint();
				samplePoint.setLocID(s.getLocid());
				samplePoint.setLocation(s.getLocation());
				samplePointMap.put(key, samplePoint);
			}

			int instances = samplePoint.getInstances();
			instances++;
			samplePoint.setInstances(instances);
		}

		ArrayList<SamplePoint> samplePointsSorted = new ArrayList<SamplePoint>(samplePointMap.values());
		Collections.sort(samplePointsSorted);

		return samplePointsSorted;
	}

	/**
	 * Counts open surveys per script key, limited by the selected project and sample point. Each
	 * script keeps, as its first instance, the first matching survey in allSurveys order.
	 */
	public ArrayList<Script> getScripts()
	{
		HashMap<String, Script> scriptMap = new HashMap<String, Script>();

		String clientKey = project != null ? project.getId()+project.getName() : null;
		String samplePointKey = samplePoint != null ? samplePoint.getLocID()+samplePoint.getLocation() : null;


	    // loop through all surveys (after filters)
		for (int i = 0; i < allSurveys.size(); i++)
		{
			Survey s = allSurveys.get(i);

			if (clientKey != null)
			{
				String scriptClientKey = s.getClientID()+s.getClientName();
				if (!scriptClientKey.equals(clientKey))
				{
					// script does not apply to selected client
					continue;
				}
			}

			if (samplePointKey != null)
			{
				String samplePointClientKey = s.getLocid()+s.getLocation();
				if (!samplePointClientKey.equals(samplePointKey))
				{
					// script does not apply to selected samplepoint
					continue;
				}
			}

			if (s.isClosed()) continue;


			String key = s.getScriptKey();
			Script script = scriptMap.get(key);
			if (script == null)
			{
				script = new Script();
				script.setId(s.getScriptKey());
				script.setName(s.getScriptTitle());
				script.setFirstInstance(s);
				scriptMap.put(key, script);
			}

			int instances = script.getInstances();
			instances++;
			script.setInstances(instances);
		}

		ArrayList<Script> scriptsSorted = new ArrayList<Script>(scriptMap.values());
		Collections.sort(scriptsSorted);

		return scriptsSorted;
	}


	/**
	 * Returns the open surveys that match every selection that is set, sorted again into inbox
	 * order. allSurveys has already had hidden surveys removed, so no removeHidden step is needed
	 * here.
	 */
	public ArrayList<Survey> getFilteredSurveys()
	{
		ArrayList<Survey> filteredSurveys = new ArrayList<Survey>();

		String clientKey = project != null ? project.getId()+project.getName() : null;
		String pointKey = samplePoint != null ? samplePoint.getLocID() + samplePoint.getLocation() : null;
		String scriptKey = script != null ? script.getId() : null;


	    // loop through all surveys (after filters)
		for (int i = 0; i < allSurveys.size(); i++)
		{
			Survey s = allSurveys.get(i);

			if (clientKey != null)
			{
				String scriptClientKey = s.getClientID()+s.getClientName();
				if (!scriptClientKey.equals(clientKey))
				{
					// survey does not apply to selected client
					continue;
				}
			}

			if (pointKey != null)
			{
				String pointClientKey = s.getLocid() + s.getLocation();
				if (!pointClientKey.equals(pointKey))
				{
					// survey does not apply to selected point
					continue;
				}
			}

			if (scriptKey != null)
			{
				String surveyScriptKey = s.getScriptKey();
				if (!surveyScriptKey.equals(scriptKey))
				{
					// survey does not apply to selected script
					continue;
				}
			}

			if (s.isClosed())
			{
				continue;
			}

			filteredSurveys.add(s);
		}

		// Sort in inbox order
		return sortForInbox( filteredSurveys );
	}

	public Project getProject()
	{
		return project;
	}

	public SamplePoint getSamplePoint()
	{
		return samplePoint;
	}

	public Script getScript()
	{
		return script;
	}
}
