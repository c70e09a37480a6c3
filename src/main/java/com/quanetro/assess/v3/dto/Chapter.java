/*
 * Reads one story chapter from a Gson object: type, intro text and body as text, then
 * readVariables copies the members of introTextVariables and bodyFormatVariables into two maps,
 * where the tests find a location chapter's fileName and className.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class Chapter implements Serializable {

    private String type;

    private String introText;

    private Map<String, String> introTextVariables = new HashMap<>();

    private String body;

    private Map<String, String> bodyFormatVariables = new HashMap<>();

    public Chapter(JsonObject jObject) {
        this.type = jsonNullToNA(jObject.get("type"));
        this.introText = jsonNullToNA(jObject.get("introText"));
        this.body = jsonNullToNA(jObject.get("body"));
        readVariables(jObject, "introTextVariables", this.introTextVariables);
        readVariables(jObject, "bodyFormatVariables", this.bodyFormatVariables);
    }

    private static void readVariables(JsonObject jObject, String key, Map<String, String> target) {
        // Only a JSON object under the key is read, so an absent key, JSON null, an array or a
        // primitive each leave the map empty; every value goes through jsonNullToNA.
        if (jObject.has(key) && jObject.get(key).isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : jObject.getAsJsonObject(key).entrySet()) {
                target.put(entry.getKey(), jsonNullToNA(entry.getValue()));
            }
        }
    }
}
