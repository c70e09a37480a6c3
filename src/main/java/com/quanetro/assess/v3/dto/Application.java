/*
 * Reads one application from a Gson object; the JSON member is app_id while the field is appId,
 * and tags keep the array's order.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class Application implements Serializable {

    private String appId;

    private String name;

    private String language;

    private List<String> tags = new ArrayList<>();

    public Application(JsonObject jObject) {
        this.appId = jsonNullToNA(jObject.get("app_id"));
        this.name = jsonNullToNA(jObject.get("name"));
        this.language = jsonNullToNA(jObject.get("language"));
        // Absent or JSON-null tags leave the list empty; an element that is an object makes
        // getAsString throw.
        if (jObject.has("tags") && !jObject.get("tags").isJsonNull()) {
            jObject.getAsJsonArray("tags").forEach(val -> this.tags.add(val.getAsString()));
        }
    }
}
