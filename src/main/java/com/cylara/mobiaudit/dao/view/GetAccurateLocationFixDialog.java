/*
 * Shows a non-cancelable dialog that waits, for a limited time, for a location fix at least as
 * accurate as a required number of meters. On resume it registers a listener with the
 * application's location manager, and each non-null update refreshes the accuracy text and closes
 * the dialog once the threshold is met. A countdown started in onActivityCreated shows the time
 * left every second and closes the dialog when it runs out. Closing cancels the timer, detaches
 * the listener, reports success and the last location to the host activity if it implements the
 * callback interface, then dismisses.
 */
package com.cylara.mobiaudit.dao.view;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.LocalizationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Use the {@link GetAccurateLocationFixDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GetAccurateLocationFixDialog extends DialogFragment {
    /**
     * The UTC zone is set before each use, so a millisecond count formats as elapsed minutes and
     * seconds, e.g. 90000 ms gives "01:30".
     */
    SimpleDateFormat timeFormatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
    /**
     * Required accuracy in meters; a fix succeeds when getAccuracy() is less than or equal to
     * this.
     */
    float accuracy;
    int timeoutSeonds;
    private View view;
    private TextView timeRemainingTextView;
    /**
     * Most recent non-null location received, not necessarily the most accurate one; null until
     * the first update.
     */
    private Location bestLocation;
    private com.google.android.gms.maps.LocationSource.OnLocationChangedListener geoListener;
    private CountDownTimer countDown;

    /**
     * Reads from the stored view, so it only works after onViewCreated; shows "--" before any fix,
     * and "%6.0f" pads to width six with no decimals, e.g. 12.4 becomes "    12".
     */
    private void bestLocationChanged() {
        TextView currentAccuracyTextView = (TextView) view.findViewById(R.id.currentAccuracy);

        String currentAccuracyText;
        if (bestLocation != null) {
            currentAccuracyText = getMyString("ma_message_current_accuracy").replace("%accuracy%", String.format("%6.0f", bestLocation.getAccuracy()));
        } else {
            currentAccuracyText = getMyString("ma_message_current_accuracy").replace("%accuracy%", "--");
        }

        currentAccuracyTextView.setText(currentAccuracyText);
    }

    private void closeDialog() {
        if (countDown != null) {
            countDown.cancel();
        }
        // Success is computed before the activity check, e.g. a required 20 m and a last fix of 25
        // m gives false when the timer ends.
        boolean accurateFix = bestLocation != null && bestLocation.getAccuracy() <= accuracy;

        FragmentActivity activity = getActivity();
        // A detached fragment returns here without notifying anyone or dismissing.
        if (activity == null) {
            return;
        }

        ((MobiAuditApplication) activity.getApplication()).locationManager.setChangeListenerLocationFixDialog(null);

        if (getActivity() instanceof LocationFixDialogClosedListenner) {
            ((LocationFixDialogClosedListenner) getActivity()).locationFixDialogClosed(accurateFix, bestLocation);
        }

        // Dismisses without throwing even if the activity has already saved its state.
        dismissAllowingStateLoss();
    }

    private String getMyString(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    /**
     * Synchronized so overlapping updates are handled one at a time; a null location leaves the
     * previous bestLocation in place.
     */
    private synchronized void locationUpdate(Location location) {
        if (location == null)
            return;

        bestLocation = location;

        bestLocationChanged();

        // The first qualifying fix ends the wait, e.g. a required 20 m and a fix of 15 m closes
        // the dialog at once.
        if (bestLocation.getAccuracy() <= accuracy) {
            // And we're done!
            closeDialog();
        }
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param accuracy      required accuracy in meters
     * @param timeoutSecond time limit in seconds
     * @return A new instance of fragment GetAccurateLocationFixDialog.
     */
    public static GetAccurateLocationFixDialog newInstance(int accuracy, int timeoutSecond) {
        GetAccurateLocationFixDialog fragment = new GetAccurateLocationFixDialog();
        fragment.accuracy = accuracy;
        fragment.timeoutSeonds = timeoutSecond;
        // Also kept as arguments, which a fragment recreated after rotation or process death gets back.
        Bundle args = new Bundle();
        args.putFloat("accuracy", accuracy);
        args.putInt("timeoutSeonds", timeoutSecond);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupLayoutStrings(View view) {
        TextView textView = view.findViewById(R.id.title);
        textView.setText(getMyString("ma_title_location_fix_dialog"));

        textView = view.findViewById(R.id.timeRemainingLabel);
        textView.setText(getMyString("ma_message_time_remaining"));

        textView = view.findViewById(R.id.message);
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The timeout becomes milliseconds for the formatter, e.g. 120 seconds shows as "02:00" in
        // the message.
        String formattedTime = timeFormatter.format(new Date(timeoutSeonds * 1000));
        textView.setText(getMyString("ma_message_location_fix_dialog").replace("%timeout%", formattedTime));
    }

    /**
     * Requests high-accuracy updates every second (at most every half second, with no minimum
     * movement), registers the listener, starts the manager, then feeds the manager's current
     * location straight in, so a fix that is already good enough closes the dialog immediately.
     */
    private void startTrackingLocation() {
        MobiAuditApplication mobiApp = ((MobiAuditApplication) getActivity().getApplication());

        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000L);
        mLocationRequest.setFastestInterval(500L);
        mLocationRequest.setSmallestDisplacement(0.0F);

        mobiApp.locationManager.setmLocationRequest(mLocationRequest);
        geoListener = new com.google.android.gms.maps.LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationUpdate(location);
            }
        };
        mobiApp.locationManager.setChangeListenerLocationFixDialog(geoListener);
        mobiApp.locationManager.setInSurvey(true);
        mobiApp.locationManager.start();
        // and...
        locationUpdate(mobiApp.locationManager.getCurrentLocationN());
    }

    public float getAccuracy() {
        return accuracy;
    }

    public int getTimeoutSeonds() {
        return timeoutSeonds;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view was stored in onViewCreated, which runs before this callback.
        timeRemainingTextView = (TextView) view.findViewById(R.id.timeRemaining);
        bestLocationChanged();

        // Ticks once a second for timeoutSeonds seconds; onFinish closes the dialog whatever the
        // accuracy reached.
        countDown = new CountDownTimer(timeoutSeonds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                timeRemainingTextView.setText(" " + timeFormatter.format(new Date(millisUntilFinished)));
            }

            @Override
            public void onFinish() {
                closeDialog();
            }
        };

        countDown.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Restores the values set in newInstance, which the fields alone would lose when the
            // fragment is recreated.
            accuracy = getArguments().getFloat("accuracy");
            timeoutSeonds = getArguments().getInt("timeoutSeonds");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditApplication.markSessionStart();
        // Hides a title view only if the dialog's content already has one.
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
        View title = dialog.findViewById(R.id.title);
        if (title != null) title.setVisibility(View.GONE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside touches don't dismiss, so the dialog only closes through
        // closeDialog.
        setCancelable(false);
        View view = inflater.inflate(R.layout.location_fix_dialog, container, false);
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_userguide_max_width);
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.dialog_userguide_max_height);
        int currentWidth = getActivity().getWindow().getDecorView().getWidth();
        int currentHeight = getActivity().getWindow().getDecorView().getHeight();
        // The width is 85% of the activity window, capped at the dimension maximum, e.g. 1080 px
        // gives 918 px unless the cap is smaller; the height is left to wrap its content.
        int width = (int) ((currentWidth) * 0.85);
        int height = (int) ((currentHeight) * 0.85);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((width <= maxWidth ? width : maxWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
        final View root = view.findViewById(R.id.root);
        root.setLayoutParams(params);
        setupLayoutStrings(view);

        TextView reqAccuracyTV = view.findViewById(R.id.requiredAccuracy);
        reqAccuracyTV.setText(getMyString("ma_message_required_accuracy").replace("%accuracy%", String.format("%6.0f", this.accuracy)));

        return view;
    }

    @Override
    public void onDestroy() {
        // Stops the timer so onFinish can't call closeDialog after the fragment is destroyed.
        if (countDown != null) {
            countDown.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MobiAuditApplication) getActivity().getApplication()).locationManager.setChangeListenerLocationFixDialog(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        startTrackingLocation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setTimeoutSeonds(int timeoutSeonds) {
        this.timeoutSeonds = timeoutSeonds;
    }

    /**
     * withSuccess is true when finalLocation meets the required accuracy; finalLocation is null if
     * no fix ever arrived.
     */
    public interface LocationFixDialogClosedListenner {
        void locationFixDialogClosed(boolean withSuccess, Location finalLocation);
    }
}
