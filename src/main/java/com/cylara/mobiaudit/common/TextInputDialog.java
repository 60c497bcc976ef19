/*
 * Prompts for one text or number value in an EditText inside an alert with a title, an HTML
 * message and two labelled buttons. newInstance stores all the texts in the fragment arguments,
 * and the edited value is saved so it survives rebuilds. Button presses reach the hosting activity
 * only if it implements InputCallback. They pass the entered text and this fragment's tag, so one
 * activity can tell several dialogs apart.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;

public class TextInputDialog extends DialogFragment {
  EditText input;
  
  public interface InputCallback {
    /**
     * newValue is the field's raw text, unparsed even in numeric mode; tag is the fragment tag
     * given when the dialog was shown.
     */
    public void onPositive(String newValue, String tag);
    public void onNegative();
  }
  
  public static TextInputDialog newInstance(String title,String message,String positiveLabel,String negativeLabel, String currentValue) {
    TextInputDialog myFragment = new TextInputDialog();

    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    args.putString("yes", positiveLabel);
    args.putString("no", negativeLabel);
    args.putString("value", currentValue);
    myFragment.setArguments(args);
    return myFragment;
  }

  /**
   * These are read in onCreateDialog and not saved, so they must be set before show() and are
   * false again in a rebuilt fragment.
   */
  public boolean numericInput = false;
  public boolean multiline = false;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MobiAuditApplication.getInstance().applyStoredLocale();
    // Use the Builder class for convenient dialog construction
    final String title = getArguments().getString("title");
    final String message = getArguments().getString("message");
    final String yes = getArguments().getString("yes");
    final String no = getArguments().getString("no");
    String value = getArguments().getString("value");
    // The text saved on rotation wins; when there is none, the initial value from the arguments is
    // used.
    String editValue = (savedInstanceState != null) ? (savedInstanceState.getString("value")) : (value);
    if (editValue == null) {
      editValue = value;
    }
    input = new EditText(getActivity());
    // Numeric mode allows digits with a decimal point; otherwise the field takes plain text with
    // capitalized sentences.
    input.setInputType(numericInput ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    input.setSingleLine(false);
    input.setText(editValue);
    input.requestFocus();

    int margin = getResources().getDimensionPixelSize(R.dimen.dialog_text_box_margin);
    int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_text_box_max_width);

    // The box is 80% of the activity window width, capped at the max dimen; for example, a 1000 px
    // window gives 800, cut down to maxWidth if that is smaller.
    int layoutWidth = (int)(0.8 * getActivity().getWindow().getDecorView().getWidth());
    layoutWidth = (layoutWidth <= maxWidth) ? (layoutWidth) : (maxWidth);

    int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    android.support.v7.app.AlertDialog aDialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
      .setTitle(title)
      .setMessage(Html.fromHtml(message))
      .setNegativeButton(no, new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int whichButton) {
          // Callbacks go to the activity rather than a stored listener, so they still arrive after
          // the fragment is rebuilt.
          InputCallback activity = getCallbackActivity();
          if (activity != null) {
            activity.onNegative();
          }
        }})
      .setPositiveButton(yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
          InputCallback activity = getCallbackActivity();
          if (activity != null) {
            String value = input.getText().toString();
            activity.onPositive(value, getTag());
          }
        }})
      .setView(input, margin, margin, margin, margin)
      .setCancelable(true)
      .create();
    aDialog.getWindow().setLayout(layoutWidth, height);
    return aDialog;
  }
  
  private InputCallback getCallbackActivity() {
    android.support.v4.app.FragmentActivity activity = getActivity();
    if (activity instanceof InputCallback) {
      return (InputCallback)activity;
    }
    return null;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Saves the current text under "value", the same key as the argument but in the saved-state
    // bundle.
    savedInstanceState.putString("value", input.getText().toString());
    super.onSaveInstanceState(savedInstanceState);
  }
}
