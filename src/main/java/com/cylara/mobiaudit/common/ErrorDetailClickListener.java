/*
 * Handles taps on a view whose tag holds an Exception. The stack trace text opens in
 * ShowTextActivity under a localized title, and the same text is copied to the clipboard with a
 * toast. Taps on views with any other tag, or when no activity was given, do nothing.
 */
package com.cylara.mobiaudit.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.cylara.mobiaudit.model.LocalizationManager;

public class ErrorDetailClickListener implements View.OnClickListener {
  private final android.support.v4.app.FragmentActivity activity;

  public ErrorDetailClickListener(android.support.v4.app.FragmentActivity activity) {
    this.activity = activity;
  }
  
  private void openTextScreen(String text) {
    Intent intent = new Intent(activity, ShowTextActivity.class);
    // These extra keys must match the ones ShowTextActivity reads.
    intent.putExtra("EXTRA_MESSAGE", text);
    intent.putExtra("EXTRA_TITLE", lookupString("ma_show_error_title"));
    activity.startActivity(intent);
  }
  
  private void copyToClipboard(String text) {
    // The clipboard API needs Honeycomb, so on older devices the text is only shown, not copied.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return;
    }
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("Error Message", text);
    clipboard.setPrimaryClip(clip);
    Toast.makeText(activity, lookupString("ma_error_more_copied"), Toast.LENGTH_LONG).show();
  }
    
  private String lookupString(String code) {
    return LocalizationManager.getInstance().getString(code);
  }

  @Override
  public void onClick(View v) {
    if (activity == null) {
      return;
    }
    Object tagObj = v.getTag();
    // instanceof also rejects a null tag.
    if (tagObj instanceof Exception) {
      Exception e = (Exception)tagObj;
      String text = org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e);
      openTextScreen(text);
      copyToClipboard(text);
    }
  }
}
