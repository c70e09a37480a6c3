/*
 * Reads a filter value and its count from a Gson object; an absent count stays 0.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class Value implements Serializable {

    private String value;

    private int count;

    public Value(JsonObject jObject) {
        this.value = jsonNullToNA(jObject.get("value"));
        // A present count must come back from jsonNullToNA as a decimal integer, or parseInt
        // throws.
        if (jObject.has("count")) {
            this.count = Integer.parseInt(jsonNullToNA(jObject.get("count")));
        }
    }
}
