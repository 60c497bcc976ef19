package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

/**
 * The Class Proto.
 */
public class Proto {

	/** The allow attachments. */
	public boolean allowAttachments = false;

	/** The generation version. */
	@SerializedName("GenerationVersion")
	private String generationVersion;

	/** The languages. */
	@SerializedName("Languages")
	public String languages;

	/** The proto survey id. */
	@SerializedName("ProtoSurveyID")
	public String protoSurveyID;

	/** The proto survey version. */
	@SerializedName("ProtoSurveyVersion")
	public String protoSurveyVersion;

	/**
	 * Gets the generation version.
	 *
	 * @return the generation version
	 */
	public String getGenerationVersion() {
		// Never returns null; a missing version comes back as an empty string.
		return generationVersion == null ? "" : generationVersion;
	}

	/**
	 * Gets the languages.
	 *
	 * @return the languages
	 */
	public String getLanguages() {
		return languages;
	}

	/**
	 * Gets the proto survey id.
	 *
	 * @return the proto survey id
	 */
	public String getProtoSurveyID() {
		return protoSurveyID;
	}

	/**
	 * Gets the proto survey version.
	 *
	 * @return the proto survey version
	 */
	public String getProtoSurveyVersion() {
		return protoSurveyVersion;
	}

	/**
	 * Checks if is allow attachments.
	 *
	 * @return true, if is allow attachments
	 */
	public boolean isAllowAttachments() {
		return allowAttachments;
	}

	/**
	 * Sets the allow attachments.
	 *
	 * @param allowAttachments
	 *            the new allow attachments
	 */
	public void setAllowAttachments(boolean allowAttachments) {
		this.allowAttachments = allowAttachments;
	}

	/**
	 * Sets the generation version.
	 *
	 * @param generationVersion
	 *            the new generation version
	 */
	public void setGenerationVersion(String generationVersion) {
		this.generationVersion = generationVersion;
	}

	/**
	 * Sets the languages.
	 *
	 * @param languages
	 *            the new languages
	 */
	public void setLanguages(String languages) {
		this.languages = languages;
	}

	/**
	 * Sets the proto survey id.
	 *
	 * @param protoSurveyID
	 *            the new proto survey id
	 */
	public void setProtoSurveyID(String protoSurveyID) {
		this.protoSurveyID = protoSurveyID;
	}

	/**
	 * Sets the proto survey version.
	 *
	 * @param protoSurveyVersion
	 *            the new proto survey version
	 */
	public void setProtoSurveyVersion(String protoSurveyVersion) {
		this.protoSurveyVersion = protoSurveyVersion;
	}
}
