/*
 * Holds details of a failed transcoding: an error message, target settings and duration, a string
 * map of meta info, and error output.
 */
package com.soldevik.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class TranscodingErrorData {
    public String errorMessage;
    public String targetProjectAlias;
    public String targetPhaseCode;
    public String targetQuality;
    public String targetResolution;
    public String extendedMetaInfo;

    public int targetDuration;

    /**
     * Boxed Integers, unlike the int targetDuration, can stay null when a value is absent.
     */
    public Integer errorCode;
    public Integer transcodedDuration;

    public Map<String, String> metaInfo;

    /**
     * Maps the JSON key STDERR to this lowercase field, since Gson otherwise matches field names
     * exactly.
     */
    @SerializedName("STDERR")
    public String stderr;
}
