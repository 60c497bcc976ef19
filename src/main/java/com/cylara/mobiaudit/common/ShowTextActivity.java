/*
 * Displays the EXTRA_MESSAGE intent extra in an EditText, under a toolbar titled from EXTRA_TITLE
 * whose Up arrow closes the screen.
 */
package com.cylara.mobiaudit.common;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import com.NEWmobiAudit.R;

public class ShowTextActivity extends android.support.v7.app.AppCompatActivity {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_show_text);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      // The title is set only when the toolbar actually became the action bar.
      actionBar.setTitle(getIntent().getStringExtra("EXTRA_TITLE"));
    }
    String message = getIntent().getStringExtra("EXTRA_MESSAGE");
    EditText textView = ((EditText)findViewById(R.id.textView));
    textView.setText(message);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up finishes the activity instead of navigating to a parent screen.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
