/*
 * Base for tests that start from an open survey: openSurvey runs SurveyTest's app start and opens
 * survey A-1001 through it, keeping the controller. lastScript and started then read the survey
 * activity through that controller.
 */
package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;

import org.junit.After;
import org.junit.ClassRule;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The input tests' start: alice's survey A-1001 open as SurveyTest opens it, and what it starts for a result. */
public abstract class OpenSurveyTest {

    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    /**
     * A fresh SurveyTest instance for each test supplies the start, open and cleanup steps.
     */
    final SurveyTest app = new SurveyTest();
    /**
     * Set only by openSurvey, so lastScript and started must not be called before it.
     */
    ActivityController<SurveyActivity> survey;

    @After
    public void removeProfiles() {
        app.removeProfiles();
    }

    MobiAuditJSStuff openSurvey() throws Exception {
        app.startApp();
        survey = app.start("A-1001", false);
        return SurveyTest.page(survey);
    }

    String lastScript() {
        return SurveyTest.lastScript(survey);
    }

    ShadowActivity.IntentForResult started() {
        return shadowOf(survey.get()).getNextStartedActivityForResult();
    }
}
