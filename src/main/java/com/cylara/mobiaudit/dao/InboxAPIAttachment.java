/*
 * Gson-mapped attachment record as sent by the inbox API, with one field per capitalized JSON key
 * such as AttachmentID and FilePath. The getters and setters only read and write the fields.
 * Nothing here validates or converts values, so DateAttached stays the raw string received.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

public class InboxAPIAttachment {
    @SerializedName("AttachmentID")
    private String attachmentID;

    /**
     * Boxed Integer and Long fields stay null when their JSON key is absent, which lets callers
     * tell a missing position, size or dimension from zero.
     */
    @SerializedName("AttachmentPosition")
    private Integer attachmentPosition;

    /**
     * Content type and file extension arrive as separate keys; neither is derived from the other
     * or from FileName here.
     */
    @SerializedName("ContentType")
    private String contentType;

    @SerializedName("DateAttached")
    private String dateAttached;

    @SerializedName("FileExtension")
    private String fileExtension;

    @SerializedName("FileName")
    private String fileName;

    @SerializedName("FilePath")
    private String filePath;

    /**
     * Same name and Long type as AttachmentImage's fileSizeInBytes, so the value can pass between
     * the two classes through their accessors unchanged.
     */
    @SerializedName("FileSizeInBytes")
    private Long fileSizeInBytes;

    /**
     * InternalIDFull and AttachmentID are separate keys with no link between them in this class.
     */
    @SerializedName("InternalIDFull")
    private String internalIDFull;

    /**
     * The password is kept as received and returned as is by getPassword.
     */
    @SerializedName("Password")
    private String password;

    /**
     * ProtoQuestionID and SurveyInstanceID are plain strings; the class holds no reference to the
     * proto or survey objects they name.
     */
    @SerializedName("ProtoQuestionID")
    private String protoQuestionID;

    /**
     * Height and width are Integer, like AttachmentImage's SurveyImageHeight and SurveyImageWidth,
     * so either may be null on its own.
     */
    @SerializedName("SurveyImageHeight")
    private Integer surveyImageHeight;

    @SerializedName("SurveyImageWidth")
    private Integer surveyImageWidth;

    @SerializedName("SurveyInstanceID")
    private String surveyInstanceID;

    public String getAttachmentID() {
        return attachmentID;
    }

    public Integer getAttachmentPosition() {
        return attachmentPosition;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDateAttached() {
        return dateAttached;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public Long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public String getInternalIDFull() {
        return internalIDFull;
    }

    public String getPassword() {
        return password;
    }

    public String getProtoQuestionID() {
        return protoQuestionID;
    }

    public Integer getSurveyImageHeight() {
        return surveyImageHeight;
    }

    public Integer getSurveyImageWidth() {
        return surveyImageWidth;
    }

    public String getSurveyInstanceID() {
        return surveyInstanceID;
    }

    public void setAttachmentID(String attachmentID) {
        this.attachmentID = attachmentID;
    }

    public void setAttachmentPosition( Integer attachmentPosition ) {
        this.attachmentPosition = attachmentPosition;
    }

    public void setContentType( String contentType ) {
        this.contentType = contentType;
    }

    public void setDateAttached( String dateAttached ) {
        this.dateAttached = dateAttached;
    }

    public void setFileExtension( String fileExtension ) {
        this.fileExtension = fileExtension;
    }

    public void setFileName( String fileName ) {
        this.fileName = fileName;
    }

    public void setFilePath( String filePath ) {
        this.filePath = filePath;
    }

    public void setFileSizeInBytes( Long fileSizeInBytes ) {
        this.fileSizeInBytes = fileSizeInBytes;
    }

    public void setInternalIDFull( String internalIDFull ) {
        this.internalIDFull = internalIDFull;
    }

    public void setPassword( String password ) {
        this.password = password;
    }

    public void setProtoQuestionID( String protoQuestionID ) {
        this.protoQuestionID = protoQuestionID;
    }

    public void setSurveyImageHeight( Integer surveyImageHeight ) {
        this.surveyImageHeight = surveyImageHeight;
    }

    public void setSurveyImageWidth( Integer surveyImageWidth ) {
        this.surveyImageWidth = surveyImageWidth;
    }

    public void setSurveyInstanceID( String surveyInstanceID ) {
        this.surveyInstanceID = surveyInstanceID;
    }

}
