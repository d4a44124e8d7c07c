/*
 * The vendored GarnoVik audio-analytics SDK's answer to a report: {"status": "ok", "received": n}.
 */
package com.garnovik.bean;

import androidx.annotation.Keep;

/**
 * Gson fills the fields by reflection, so shrinking must keep their names.
 */
@Keep
public class ReportResponse {
    private String status;
    /**
     * 0 when the answer lacks "received".
     */
    private int received;

    public String getStatus() {
        return status;
    }

    public int getReceived() {
        return received;
    }

    @Override
    public String toString() {
        return "ReportResponse{status=" + status + ", received=" + received + "}";
    }
}
