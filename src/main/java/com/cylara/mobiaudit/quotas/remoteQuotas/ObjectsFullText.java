package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * Localized question and answer text, parsed by Gson. Every text field stays null when its key is
 * absent, while a missing protoId reads 0.
 */
public class ObjectsFullText {
    @SerializedName("a_name")
    public String answerName;
    @SerializedName("a_text")
    public String answerText;
    @SerializedName("lang")
    public String language;
    @SerializedName("loc")
    public String localization;
    @SerializedName("proto_id")
    public long   protoId;
    @SerializedName("q_text")
    public String questionText;
    @SerializedName("q_name")
    public String qustionName;
}
