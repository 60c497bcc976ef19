/*
 * Holds one attachment's local metadata, file path, flags and image size, and derives a MIME type
 * from its original name and type. Fields are package-private, and plain getters and setters
 * expose them. timeCreated starts as the creation time in milliseconds.
 */
package com.cylara.mobiaudit.dao;

import android.webkit.MimeTypeMap;

import java.util.Date;
import java.util.Locale;

public class AttachmentImage {

    /**
     * Package-private, so other classes in this dao package can set these directly as well as
     * through the setters.
     */
    String  filename, id, originalName, qid, type, password;

    Long fileSizeInBytes;

    Integer AttachmentPosition, SurveyImageHeight, SurveyImageWidth;

    long timeCreated = new Date().getTime();

    boolean deleted, silentAudioRecording, synced;

    /**
     * Falls back to image/jpeg at every step. A name that is null, empty or without a dot asks
     * MimeTypeMap for jpg. Otherwise the lower-cased text after the last dot is looked up, and a
     * null or empty result becomes image/jpeg.
     */
    public String getAttachmentMimeType() {
        String mimeType = "image/jpeg";

        String originalName = getOriginalName();

        if( originalName == null || originalName.equals( "" ) || originalName.lastIndexOf( '.' ) < 0 ) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( "jpg" );
        } else {
            // Locale.US keeps the lower-casing independent of the device locale; for example,
            // Clip.MP4 gives mp4.
            String ext = originalName.substring( originalName.lastIndexOf( '.' ) + 1 ).toLowerCase( Locale.US );

            // An audio attachment with an mp4 extension is forced to audio/mp4 instead of the
            // platform's mapping. For example, type audio with Clip.MP4 gives audio/mp4, while
            // photo.PNG gives whatever the map holds for png.
            if( "audio".equals( getType() ) && "mp4".equals( ext ) ) {
                mimeType = "audio/mp4";
            } else {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( ext );
            }

            if( (mimeType == null) || (mimeType.equals( "" )) ) {
                mimeType = "image/jpeg";
            }
        }
        return mimeType;
    }

    public String getType() {
        return type;
    }

    public Integer getAttachmentPosition() {
        return AttachmentPosition;
    }

    public Long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilenameNameOnly() {
        // Keeps the text after the last slash, so /files/a/b.jpg gives b.jpg; with no slash the
        // whole name is returned. filename must be set, since a null one throws here.
        int index = this.filename.lastIndexOf( '/' );
        if( index > -1 ) {
            return this.filename.substring( index + 1 );
        } else {
            return this.filename;
        }
    }

    public String getId() {
        return id;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getPassword() {
        return password;
    }

    public String getQid() {
        return qid;
    }

    public Integer getSurveyImageHeight() {
        return SurveyImageHeight;
    }

    public Integer getSurveyImageWidth() {
        return SurveyImageWidth;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isSilentAudioRecording() {
        return silentAudioRecording;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setAttachmentPosition( Integer attachmentPosition ) {
        AttachmentPosition = attachmentPosition;
    }

    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    public void setFileSizeInBytes( Long fileSizeInBytes ) {
        this.fileSizeInBytes = fileSizeInBytes;
    }

    public void setFilename( String filename ) {
        this.filename = filename;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public void setOriginalName( String originalName ) {
        this.originalName = originalName;
    }

    public void setPassword( String password ) {
        this.password = password;
    }

    public void setQid( String qid ) {
        this.qid = qid;
    }

    public void setSilentAudioRecording( boolean silentAudioRecording ) {
        this.silentAudioRecording = silentAudioRecording;
    }

    public void setSurveyImageHeight( Integer surveyImageHeight ) {
        SurveyImageHeight = surveyImageHeight;
    }

    public void setSurveyImageWidth( Integer surveyImageWidth ) {
        SurveyImageWidth = surveyImageWidth;
    }

    public void setSynced( boolean synced ) {
        this.synced = synced;
    }

    public void setTimeCreated( long timeCreated ) {
        this.timeCreated = timeCreated;
    }

    public void setType( String type ) {
        this.type = type;

    }

}
