/*
 * Reads a type and value pair from a Gson object, each through jsonNullToNA; an absent member
 * reaches it as null.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class Fragment implements Serializable {

    private String type;

    private String value;

    public Fragment(JsonObject jObject) {
        this.type = jsonNullToNA(jObject.get("type"));
        this.value = jsonNullToNA(jObject.get("value"));
    }
}
