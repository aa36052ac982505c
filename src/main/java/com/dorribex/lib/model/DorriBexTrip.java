package com.dorribex.lib.model;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * Serializable, so it can be put into a Bundle or an Intent extra.
 */
@Keep
public class DorriBexTrip implements Serializable {

    private String msg;

    /**
     * Dorribex trip constructor with message
     *
     * @param msg any message
     */
    public DorriBexTrip(String msg) {
        this.msg = msg;
    }

    /**
     *  Method to get message
     *
     * @return message
     */
    public String getMsg() {
        return msg;
    }
}
