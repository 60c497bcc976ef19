package com.cylara.web;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;

public class ErrorView {
	/** The full screen mask */
	private View maskView;
	/** The message view */
	private TextView messageView;
	/** The 'retry' button */
	private Button retryButton;
	/** The 'logout' button */
	private Button logoutButton;
	
	/**
	 * Show the error view
	 */
	public void show() {
		maskView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide the error view
	 */
	public void hide() {
		maskView.setVisibility(View.GONE);
	}
	
	/**
	 * Configure the 'retry' click listener 
	 * @param listener The retry click listener
	 */
	public void setRetryClickListener(View.OnClickListener listener) {
		retryButton.setOnClickListener(listener);
	}
	
	/**
	 * Configure the 'logout' click listener 
	 * @param listener The logout click listener
	 */
	public void setLogoutClickListener(View.OnClickListener listener) {
		logoutButton.setOnClickListener(listener);
	}
	
	
	/**
	 * Set the 'logout' button text
	 * @param text The text to set
	 */
	public void setLogoutText(String text) {
		logoutButton.setText(text);
	}
	
	/**
	 * Set the 'retry' button text
	 * @param text The text to set
	 */
	public void setRetryText(String text) {
		retryButton.setText(text);
	}
	
	/**
	 * Set the message to be displayed
	 * @param message The message to set
	 */
	public void setMessage(String message) {
		messageView.setText(message);
	}
	
	/**
	 * Set the logout button to be visible or not
	 * @param visible Flag: Whether the button should be visible
	 */
	public void setLogoutVisible(boolean visible) {
		logoutButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Bind the views from the given root view 
	 * @param view The root view containing the error views
	 */
	public void bindViews(View view) {
		// Bind views
		maskView = view.findViewById(R.id.error_mask);
		messageView = (TextView)view.findViewById(R.id.error_msg);
		retryButton = (Button)view.findViewById(R.id.error_retry);
		logoutButton = (Button)view.findViewById(R.id.error_logout);

		// Prevent touches into mask
		maskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Eat clicks
			}
		});
	}
}
