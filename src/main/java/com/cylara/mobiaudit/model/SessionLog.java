package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.FileUtil;

/**
 * This class is used for logging user activity within a single "session" and writing it to a file.
 */
public class SessionLog
{
	@SuppressWarnings("unused")
	private static final String TAG = SessionLog.class.getName();
	
	/**
	 * Static and not synchronized; it stays null until startSession, so events logged before then
	 * are dropped.
	 */
	private static StringBuilder buffer;
	
	private static long sessionStart;
	private static long lastEventTime;
	
	
	
	/**
	 * Starts a new session
	 */
	public static void startSession()
	{
		buffer = new StringBuilder();

		sessionStart = System.currentTimeMillis();
		lastEventTime = sessionStart;
	}
	
	
	/**
	 * Defines a new event for the session.
	 * @param event Type or name of event
	 * @param detail Details about the event
	 */
	public static void logEvent(final String event, final String detail)
	{
		if (!MobiAuditApplication.sessionLogEnabled) return;
		if (buffer == null)
		{
			// Session did not start or not allowed to start
			return;
		}

		
		final long eventTime = System.currentTimeMillis();
		
		buffer.append(event);
		buffer.append(eventTime - lastEventTime);
		if (detail != null && !"".equals(detail))
		{
			buffer.append('\u001F');
			buffer.append(detail);
		}
		
		buffer.append('\u001E');
		
		lastEventTime = eventTime;
	}
	
	
	/**
	 * Ends the current session and writes the data to a file.
	 * @param shopId ShopID
	 * @param logId LogID
	 */
	public static void endSession(final String shopId, final String logId)
	{
		final long now = System.currentTimeMillis();
		final StringBuilder header = new StringBuilder()
		.append('\034')
		.append(Long.toString(sessionStart / 1000))	// Seconds from Jan. 1, 1970
		.append('\u001D')
		.append(Long.toString(now/1000))				// Seconds from Jan. 1, 1970
		.append('\u001D')
		.append("A0")
		.append('\u001F')
		.append(Long.toString(sessionStart))	// Milliseconds from Jan. 1, 1970
		.append('\u001F')
		.append(Long.toString(now))				// Milliseconds from Jan. 1, 1970
		.append('\u001E');
		
		buffer.insert(0, header);
		FileUtil.writeFile(
			MobiAuditApplication.getDataDirPath() + shopId + "/" + logId + "/sessions.txt",
			buffer.toString(),
			true);
		
		buffer = new StringBuilder();
	}
}
