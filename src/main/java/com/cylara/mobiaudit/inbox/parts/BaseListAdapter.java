package com.cylara.mobiaudit.inbox.parts;

import android.widget.BaseAdapter;

/**
 * Common base of the inbox list adapters (projects, sample points, scripts, instances and the
 * survey inbox). The fragments only rely on it being a BaseAdapter: BaseInboxFragment refreshes
 * it through notifyDataSetChanged, or through onSurveysChanged when the adapter is also a
 * SurveyManager.SurveyListener.
 */
public abstract class BaseListAdapter extends BaseAdapter {
}
