/*
 * Holds an upload status and an attachment ID as plain get/set fields, with no checks on either
 * value.
 */
package com.cylara.mobiaudit.sync.dao;

public class MHUploadAttachmentResponse {
	String status;
	String AttachmentID;
	
	public String getAttachmentID() {
		return AttachmentID;
	}
	public String getStatus() {
		return status;
	}
	
	
	
	public void setAttachmentID(String attachmentID) {
		AttachmentID = attachmentID;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
