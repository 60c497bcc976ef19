/*
 * Dialog that lists sync errors grouped by key, one row per key. Each row joins that key's errors
 * as HTML lines and may offer a "more" link tied to an exception. A translated dismiss button
 * closes the dialog, and the width is 90% of the activity's window up to a dimension cap.
 */
package com.cylara.mobiaudit;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.ErrorDetailClickListener;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncError;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The errors and title are static, so creating another dialog replaces what any existing one
 * shows, and state does not survive process death: a dialog restored without them closes.
 */
public class ErrorDialogFragment extends DialogFragment {
    /**
     * Row order follows the HashMap's iteration order, which is not defined.
     */
    public static HashMap<String, ArrayList<SyncError>> errorsByKey = null;
    public static String dialogTitle = "";

    /**
     * Stores the data in the static fields rather than in fragment arguments; the returned
     * fragment carries none of it.
     */
    static ErrorDialogFragment newInstance(HashMap<String, ArrayList<SyncError>> errorsByKey, String dialogTitle) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        ErrorDialogFragment.errorsByKey = errorsByKey;
        ErrorDialogFragment.dialogTitle = dialogTitle;
        return fragment;
    }

    private String translate(final String key)
    {
        return LocalizationManager.getInstance().translate(key);
    }

    private View.OnClickListener moreClickListener;

    /**
     * setShowsDialog(false) stops the fragment from building a dialog, so onCreateDialog never
     * runs against a null map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (errorsByKey == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reapplies the stored locale so that the inflated layout and the translations use the
        // app's chosen language.
        AuditApplication.getInstance().applyStoredLocale();
        Dialog dialog = new AppCompatDialog(getActivity(),R.style.MyDialogNoTitleStyle);
        dialog.setContentView(R.layout.errors_dialog);
        ((TextView)dialog.findViewById(R.id.dialog_title)).setText(dialogTitle);
        dialog.setCancelable(true);
        // Hides the layout's default title view, if it has one; the text set on dialog_title shows
        // instead.
        View view = dialog.findViewById(R.id.title);
        if(view != null) {
            view.setVisibility(View.GONE);
        }

        AuditApplication.getInstance().applyStoredLocale();
        // One listener is shared by every row. Each "more" view carries its own exception as its
        // tag.
        moreClickListener = new ErrorDetailClickListener(getActivity());

        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.errorDialogContent);

        String[] keys = errorsByKey.keySet().toArray(new String[]{});
        boolean firstItem = true;
        for(String key : keys) {
            ArrayList<SyncError> errorList = errorsByKey.get(key);
            boolean firstLine = true;
            String errorText = "";
            Exception srcException = null;
            // Joins each error's string form with <br/> and keeps the last error's exception. For
            // example, A (with e1) followed by B (none) gives "A<br/>B" and null, so that row
            // shows no "more" link.
            for(SyncError error : errorList) {
                errorText +=  (firstLine ? "" : "<br/>") + error;
                srcException = error.getException();
                firstLine = false;
            }

            View errorItemView = dialog.getLayoutInflater().inflate(R.layout.error_dialog_item, content, false);
            TextView textView = (TextView) errorItemView.findViewById(R.id.error_text);
            textView.setText(Html.fromHtml(errorText));

            TextView more = (TextView) errorItemView.findViewById(R.id.more);
            // The link appears only when there is an exception whose message is neither of the two
            // authentication codes.
            if(srcException != null && !"ERROR_AUTHENTIVATION_FAILURE".equals(srcException.getMessage()) &&
                    !"ERROR_AUTHENTIVATION_FAILURE_BLOCKED".equals(srcException.getMessage())){
                more.setVisibility(View.VISIBLE);
                more.setText(translate("ma_error_more"));
                more.setTag(srcException);
                more.setOnClickListener(moreClickListener);
            }else{
                more.setVisibility(View.GONE);
            }

            // The separator is hidden on the first row so that separators appear only between
            // rows.
            if(firstItem) {
                errorItemView.findViewById(R.id.sep).setVisibility(View.GONE);
            }
            firstItem = false;

            content.addView(errorItemView);
        }
        Button dismissButton = (Button) dialog.findViewById(R.id.errorDialogDismiss);
        dismissButton.setText(translate("R.string.button_dismiss"));
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
        // For example, a 1000 px decor view gives 900 px, and any result above maxWidth is cut
        // down to maxWidth.
        int width = (int)(getActivity().getWindow().getDecorView().getWidth() * 0.9);
        if(width > maxWidth)
            width = maxWidth;
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
