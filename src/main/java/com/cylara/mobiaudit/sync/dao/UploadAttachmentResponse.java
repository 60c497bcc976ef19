/*
 * Holds an upload status, an upload URL and form fields as name-value strings. The getter returns
 * the stored map itself, so changes made through it alter this object.
 */
package com.cylara.mobiaudit.sync.dao;

import java.util.HashMap;

public class UploadAttachmentResponse {
	private HashMap<String, String> formData;
	private String status;
	private String uploadUrl;
	
	public HashMap<String, String> getFormData() {
		return formData;
	}
	public String getStatus() {
		return status;
	}
	public String getUploadUrl() {
		return uploadUrl;
	}
	public void setFormData(HashMap<String, String> formData) {
		this.formData = formData;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	
	
}
