package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.storage.DatasetColumn;

import java.util.ArrayList;

/**
 * The Class Resource.
 */
public class Resource {

	/** The aliases. */
	@SerializedName("aliases")
	private ArrayList<String> aliases;

	/** The columns. */
	private ArrayList<DatasetColumn> columns;

	/** The content type. */
	@SerializedName("ContentType")
	private String contentType;

	/** The download path. */
	@SerializedName("downloadPath")
	private String downloadPath;

	/** The extension. */
	@SerializedName("Extension")
	private String extension;

	/** The filename. */
	private String filename;

	/** The guid. */
	@SerializedName("GUID")
	private String guid;

	/** The has filtering. */
	private boolean hasFiltering;

	/** The last date time raw data set data is modified. */
	@SerializedName("LastDateTimeRawDataSetDataIsModified")
	private String lastDateTimeRawDataSetDataIsModified;

	/** The last date time raw data set security is modified. */
	@SerializedName("LastDateTimeRawDataSetSecurityIsModified")
	private String lastDateTimeRawDataSetSecurityIsModified;

	/** The last date time schema is modified. */
	@SerializedName("LastDateTimeSchemaIsModified")
	private String lastDateTimeSchemaIsModified;

	/** The last modified. */
	@SerializedName("LastModDate")
	private String lastModified;

	/** The node type guid. */
	@SerializedName("NodeTypeGUID")
	private String nodeTypeGUID;

	/** The original filename. */
	@SerializedName("Name")
	private String originalFilename;

	/** The size. */
	@SerializedName("SizeinBytes")
	private long size;

	/**
	 * Gets the aliases.
	 *
	 * @return the aliases
	 */
	public ArrayList<String> getAliases() {
		return aliases;
	}

	/**
	 * Gets the columns.
	 *
	 * @return a copy of the columns
	 */
	public ArrayList<DatasetColumn> getColumns() {
		// Returns a shallow copy so callers cannot change this resource's list, though the Column
		// objects are shared; throws NullPointerException if columns was never set.
		return new ArrayList<DatasetColumn>(columns);
	}

	/**
	 * Gets the content type.
	 *
	 * @return the content type
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Gets the download path.
	 *
	 * @return the download path
	 */
	public String getDownloadPath() {
		return downloadPath;
	}

	/**
	 * Gets the extension.
	 *
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * Gets the filename.
	 *
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Gets the guid.
	 *
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 * Gets the last date time raw data set data is modified.
	 *
	 * @return the last date time raw data set data is modified
	 */
	public String getLastDateTimeRawDataSetDataIsModified() {
		return lastDateTimeRawDataSetDataIsModified;
	}

	/**
	 * Gets the last date time raw data set security is modified.
	 *
	 * @return the last date time raw data set security is modified
	 */
	public String getLastDateTimeRawDataSetSecurityIsModified() {
		return lastDateTimeRawDataSetSecurityIsModified;
	}

	/**
	 * Gets the last date time schema is modified.
	 *
	 * @return the last date time schema is modified
	 */
	public String getLastDateTimeSchemaIsModified() {
		return lastDateTimeSchemaIsModified;
	}

	/**
	 * Gets the last modified.
	 *
	 * @return the last modified
	 */
	public String getLastModified() {
		return lastModified;
	}

	/**
	 * Gets the node type guid.
	 *
	 * @return the node type guid
	 */
	public String getNodeTypeGUID() {
		return nodeTypeGUID;
	}

	/**
	 * Gets the original filename.
	 *
	 * @return the original filename
	 */
	public String getOriginalFilename() {
		return originalFilename;
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Checks if is checks for filtering.
	 *
	 * @return true, if is checks for filtering
	 */
	public boolean isHasFiltering() {
		return hasFiltering;
	}

	/**
	 * Sets the aliases.
	 *
	 * @param aliases
	 *            the new aliases
	 */
	public void setAliases(ArrayList<String> aliases) {
		this.aliases = aliases;
	}

	/**
	 * Sets the columns.
	 *
	 * @param columns
	 *            the new columns
	 */
	public void setColumns(ArrayList<DatasetColumn> columns) {
		this.columns = columns;
	}

	/**
	 * Sets the content type.
	 *
	 * @param contentType
	 *            the new content type
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Sets the download path.
	 *
	 * @param downloadPath
	 *            the new download path
	 */
	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	/**
	 * Sets the extension.
	 *
	 * @param extension
	 *            the new extension
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Sets the filename.
	 *
	 * @param filename
	 *            the new filename
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Sets the guid.
	 *
	 * @param guid
	 *            the new guid
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * Sets the checks for filtering.
	 *
	 * @param hasFiltering
	 *            the new checks for filtering
	 */
	public void setHasFiltering(boolean hasFiltering) {
		this.hasFiltering = hasFiltering;
	}

	/**
	 * Sets the last date time raw data set data is modified.
	 *
	 * @param lastDateTimeRawDataSetDataIsModified
	 *            the new last date time raw data set data is modified
	 */
	public void setLastDateTimeRawDataSetDataIsModified(String lastDateTimeRawDataSetDataIsModified) {
		this.lastDateTimeRawDataSetDataIsModified = lastDateTimeRawDataSetDataIsModified;
	}

	/**
	 * Sets the last date time raw data set security is modified.
	 *
	 * @param lastDateTimeRawDataSetSecurityIsModified
	 *            the new last date time raw data set security is modified
	 */
	public void setLastDateTimeRawDataSetSecurityIsModified(String lastDateTimeRawDataSetSecurityIsModified) {
		this.lastDateTimeRawDataSetSecurityIsModified = lastDateTimeRawDataSetSecurityIsModified;
	}

	/**
	 * Sets the last date time schema is modified.
	 *
	 * @param lastDateTimeSchemaIsModified
	 *            the new last date time schema is modified
	 */
	public void setLastDateTimeSchemaIsModified(String lastDateTimeSchemaIsModified) {
		this.lastDateTimeSchemaIsModified = lastDateTimeSchemaIsModified;
	}

	/**
	 * Sets the last modified.
	 *
	 * @param lastModified
	 *            the new last modified
	 */
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Sets the node type guid.
	 *
	 * @param nodeTypeGUID
	 *            the new node type guid
	 */
	public void setNodeTypeGUID(String nodeTypeGUID) {
		this.nodeTypeGUID = nodeTypeGUID;
	}

	/**
	 * Sets the original filename.
	 *
	 * @param originalFilename
	 *            the new original filename
	 */
	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	/**
	 * Sets the size.
	 *
	 * @param size
	 *            the new size
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Update.
	 *
	 * @param newer
	 *            the newer
	 */
	public void update(Resource newer) {
		// filename, guid, download path, columns and filtering are not updated
		contentType = newer.contentType;
		// Takes every server-supplied field from the newer record, including nulls, while keeping
		// the local filename, guid, download path, columns and filtering flag.
		extension = newer.extension;
		lastModified = newer.lastModified;
		originalFilename = newer.originalFilename;
		size = newer.size;
		// The aliases list is shared with newer, not copied.
		aliases = newer.aliases;
		nodeTypeGUID = newer.nodeTypeGUID;
		lastDateTimeRawDataSetDataIsModified = newer.lastDateTimeRawDataSetDataIsModified;
		lastDateTimeRawDataSetSecurityIsModified = newer.lastDateTimeRawDataSetSecurityIsModified;
		lastDateTimeSchemaIsModified = newer.lastDateTimeSchemaIsModified;
	}

}
