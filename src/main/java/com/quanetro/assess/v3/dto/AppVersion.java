/*
 * Reads an app-version entry's keycode, label and count from a Gson object.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class AppVersion implements Serializable {

    private String keycode;

    private String label;

    private int count;

    public AppVersion(JsonObject jObject) {
        this.keycode = jsonNullToNA(jObject.get("keycode"));
        this.label = jsonNullToNA(jObject.get("label"));
        // An absent count stays 0; a present one must come back from jsonNullToNA as a decimal
        // integer, or parseInt throws NumberFormatException.
        if (jObject.has("count")) {
            this.count = Integer.parseInt(jsonNullToNA(jObject.get("count")));
        }
    }
}
