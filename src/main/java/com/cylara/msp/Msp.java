/*
 * Holds one vendor record that Gson fills from JSON, mapping each capitalised key onto a private
 * field through @SerializedName; the getters are the only way to read the fields.
 * collectWebApplicationUrls builds a list of the records' web application URLs.
 */
package com.cylara.msp;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Msp {
	@SerializedName("MSPVendorName")
	private String vendorName;
	
	@SerializedName("WebApplicationURL")
	private String webApplicationUrl;
	
	@SerializedName("MSPID")
	private String mspId;
	
	@SerializedName("MSPPhoneContactShoppers")
	private String phoneContact;
	
	@SerializedName("MSPEmailContactShoppers")
	private String emailContact;

	/**
	 * Output keeps the input order and size; a record lacking the URL key adds null, and a null
	 * list throws NullPointerException.
	 */
	public static List<String> collectWebApplicationUrls(List<Msp> mspList) {
		ArrayList<String> webApplicationUrls = new ArrayList<String>();

		for (Msp msp : mspList) {
			webApplicationUrls.add(msp.getWebApplicationUrl());
		}

		return webApplicationUrls;
	}

	public String getVendorName() {
		return vendorName;
	}

	public String getWebApplicationUrl() {
		return webApplicationUrl;
	}

	public String getMspId() {
		return mspId;
	}

	public String getPhoneContact() {
		return phoneContact;
	}

	public String getEmailContact() {
		return emailContact;
	}
}
