/*
 * Wraps a JSON reply holding a vendor list and an identity alias, built by parse through a default
 * Gson instance.
 */
package com.cylara.msp;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MspResponse {
	@SerializedName("MSPSs")
	private ArrayList<Msp> msps;
	
	@SerializedName("IdentityAlias")
	private String identityAlias;
	
	/**
	 * Null text yields null instead of an exception, so callers must check the result.
	 */
	public static MspResponse parse(String json) {
		if (json == null) {
			return null;
		}
		
		return new GsonBuilder().create().fromJson(json, MspResponse.class);
	}

	public ArrayList<Msp> getMsps() {
		return msps;
	}

	public String getIdentityAlias() {
		return identityAlias;
	}
}
