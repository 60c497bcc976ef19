package com.cylara.mobiaudit.inbox.parts;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.RateUsHelper;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.SurveyManager.SurveyListener;
import com.cylara.mobiaudit.sync.SingleSurveySync;
import com.cylara.mobiaudit.sync.SurveySync;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

/**
 * Base of the inbox screens. Each screen is one level of the inbox (projects, sample points,
 * scripts, instances, or the flat survey inbox); opening an entry asks MobiAudit for the level
 * after getLevel(). The subclasses inflate R.layout.inbox_layout and hand it to initView, which
 * wires the pull-to-refresh (a sync) and the empty state. The list adapters are SurveyManager's
 * listeners; this fragment re-registers its adapter whenever it comes back to the front.
 */
public abstract class BaseInboxFragment extends ListFragment implements View.OnClickListener {

  /** Argument holding the fragment's inbox level, an int; 0 when absent. */
  public static final String ARG_LEVEL = "level";

  /**
   * Added to the start parameter for practice mode (answers are not uploaded), on its own or
   * after the caller's parameter with "&".
   */
  static final String PARAM_PRACTICE = "practice=1";

  private ListView listView;

  private View emptyView;

  private SwipeRefreshLayout swipeLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The scripts and instances screens add their report and self-assign items to the menu.
    setHasOptionsMenu(true);
  }

  /**
   * This screen's level in the inbox navigation, from the arguments (ARG_LEVEL); count() is
   * getLevel() + 10.
   */
  public int getLevel() {
    Bundle arguments = getArguments();
    return arguments != null ? arguments.getInt(ARG_LEVEL, 0) : 0;
  }

  /**
   * Wires the inflated inbox layout: the list (android:id/list), the empty state
   * (android:id/empty, which ListFragment makes the list's empty view) and the
   * MeasureAwareSwipeRefreshLayout, found by its type, whose pull starts a sync.
   */
  public void initView(View view) {
    listView = (ListView) view.findViewById(android.R.id.list);
    emptyView = view.findViewById(android.R.id.empty);
    if (emptyView instanceof TextView) {
      ((TextView) emptyView).setText(LocalizationManager.getInstance().translate("R.string.message_no_surveys"));
    }

    swipeLayout = findSwipeLayout(view);
    if (swipeLayout != null) {
      swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          FragmentActivity activity = getActivity();
          if (activity instanceof MobiAudit) {
            ((MobiAudit) activity).startSync();
          }
          // The sync dialog shows the progress from here on.
          swipeLayout.setRefreshing(false);
        }
      });
      // The list sits inside a container, so the layout cannot see on its own whether the list
      // is scrolled; a pull only refreshes from the top of the list.
      swipeLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
        @Override
        public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
          return listView != null && listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
        }
      });
    }
  }

  private static SwipeRefreshLayout findSwipeLayout(View view) {
    if (view instanceof SwipeRefreshLayout) {
      return (SwipeRefreshLayout) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        SwipeRefreshLayout found = findSwipeLayout(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Override
  public void onResume() {
    super.onResume();
    FragmentActivity activity = getActivity();
    if (activity instanceof MobiAudit) {
      ((MobiAudit) activity).currentFragment = this;
    }
    // SurveyManager has a single listener slot, which a deeper level's adapter may hold now.
    ListAdapter adapter = getListAdapter();
    if (adapter instanceof SurveyListener) {
      SurveyManager.getInstance().setListener((SurveyListener) adapter);
      ((SurveyListener) adapter).onSurveysChanged();
    }
  }

  @Override
  public void onDestroyView() {
    listView = null;
    emptyView = null;
    swipeLayout = null;
    super.onDestroyView();
  }

  /**
   * Re-reads SurveyManager's data into the adapter (through its onSurveysChanged when it is a
   * SurveyListener) and redraws the list.
   */
  public void refreshContent() {
    if (swipeLayout != null) {
      swipeLayout.setRefreshing(false);
    }
    ListAdapter adapter = getListAdapter();
    if (adapter instanceof SurveyListener) {
      ((SurveyListener) adapter).onSurveysChanged();
    } else if (adapter instanceof BaseAdapter) {
      ((BaseAdapter) adapter).notifyDataSetChanged();
    }
  }

  /**
   * Shows the empty state in place of the list. The adapters call it even when the fragment is
   * detached, so it does nothing without a view.
   */
  public void showEmptyState() {
    if (swipeLayout != null) {
      swipeLayout.setRefreshing(false);
    }
    if (getView() == null || emptyView == null) {
      return;
    }
    ListAdapter adapter = getListAdapter();
    if (adapter == null || adapter.getCount() == 0) {
      emptyView.setVisibility(View.VISIBLE);
      if (listView != null) {
        listView.setVisibility(View.GONE);
      }
    }
  }

  /** The row tapped in a survey list: grayed or submitting surveys cannot be opened. */
  public void selectSurvey(Survey survey) {
    if (survey == null || survey.grayed || survey.submitting) {
      return;
    }
    openSurvey(survey, false);
  }

  /**
   * Opens a survey: a survey that needs a certificate opens the certificate; otherwise the
   * StartSurveyDialog offers start, practice and cancel, unless skipDialog starts it right away.
   * Nothing starts while a sync runs.
   */
  public void openSurvey(Survey survey, boolean skipDialog) {
    FragmentActivity activity = getActivity();
    if (survey == null || survey.getProfile() == null || survey.submitting || !(activity instanceof MobiAudit)) {
      return;
    }
    if (SyncManager.getInstance().running) {
      showMessage(LocalizationManager.getInstance().translate("R.string.title_warning"), LocalizationManager.getInstance().translate("R.string.message_error_syncing"), "message_error_syncing");
      return;
    }
    if (survey.isCertificationRequired()) {
      ((MobiAudit) activity).openCertificate(survey);
      return;
    }
    if (skipDialog) {
      startSurvey(survey, false, null);
      return;
    }
    StartSurveyDialog dialog = new StartSurveyDialog();
    dialog.setSurvey(survey);
    dialog.setListener(this);
    dialog.show(activity.getSupportFragmentManager(), "START_SURVEY");
  }

  /**
   * Hands the start to MobiAudit. param is passed on to the survey screen as it is; practice mode
   * adds PARAM_PRACTICE to it.
   */
  public void startSurvey(Survey survey, boolean practiceMode, String param) {
    FragmentActivity activity = getActivity();
    if (survey == null || survey.getProfile() == null || !(activity instanceof MobiAudit)) {
      return;
    }
    if (practiceMode) {
      param = param == null || param.length() == 0 ? PARAM_PRACTICE : param + "&" + PARAM_PRACTICE;
    }
    ((MobiAudit) activity).startSurvey(new StartSurveyCommand(survey.getId(), survey.getProfile().getId(), param, false));
  }

  /**
   * The row buttons that SurveyRowBinder wires to the fragment: submit uploads the survey, accept
   * opens it. The survey inbox's own buttons (open, open returned, create new, certificate,
   * decline) are handled by SurveyInboxFragment, which then calls this. Grayed surveys ignore
   * clicks.
   */
  @Override
  public void onClick(View view) {
    if (!(view.getTag() instanceof Survey)) {
      return;
    }
    Survey survey = (Survey) view.getTag();
    if (survey.grayed || survey.getProfile() == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.surveySubmit) {
      submitSurvey(survey);
    } else if (id == R.id.surveyAccept) {
      openSurvey(survey, false);
    }
  }

  /**
   * Uploads one survey while its row shows the submitting progress: a completed survey the way
   * the sync sends it (SurveySync), an incomplete one that may be sent as it is (SingleSurveySync).
   * On success a sync fetches the inbox without it (the upload is marked synced, so the sync does
   * not send it again).
   */
  private void submitSurvey(final Survey survey) {
    if (survey.submitting) {
      return;
    }
    if (SyncManager.getInstance().running) {
      showMessage(LocalizationManager.getInstance().translate("R.string.title_warning"), LocalizationManager.getInstance().translate("R.string.message_error_syncing"), "message_error_syncing");
      return;
    }
    survey.submitting = true;
    refreshContent();
    if ("complete".equals(survey.getStat())) {
      new SurveySync().start(survey, new SurveySync.Callback() {
        @Override
        public void onSuccess(Survey s) {
          onSubmitted(s);
        }

        @Override
        public void onFailed() {
          onSubmitFailed(survey);
        }
      });
      return;
    }
    new SingleSurveySync().start(survey, new SingleSurveySync.Callback() {
      @Override
      public void onSuccess(Survey s) {
        onSubmitted(s);
      }

      @Override
      public void onFailed() {
        onSubmitFailed(survey);
      }
    });
  }

  private void onSubmitted(Survey s) {
    s.submitting = false;
    FragmentActivity activity = getActivity();
    if (activity != null) {
      new RateUsHelper(activity).onSubmitSuccess();
    }
    if (activity instanceof MobiAudit) {
      ((MobiAudit) activity).startSync();
    }
  }

  private void onSubmitFailed(Survey survey) {
    survey.submitting = false;
    if (getActivity() != null) {
      refreshContent();
      showMessage(LocalizationManager.getInstance().translate("R.string.title_error"), LocalizationManager.getInstance().translate("R.string.message_error_submit"), "message_error_submit");
    }
  }

  private void showMessage(String title, String message, String tag) {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    MessageDialog dialog = MessageDialog.newInstance();
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setOkButton(LocalizationManager.getInstance().translate("R.string.button_ok"));
    dialog.show(activity.getSupportFragmentManager(), tag);
  }
}
