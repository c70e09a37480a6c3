/*
 * Copies eight string fields of a link from a Gson object, each read by its own key and passed
 * through jsonNullToNA with no other checks.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Link implements Serializable {

    private String rel;

    private String href;

    private String hreflang;

    private String media;

    private String title;

    private String type;

    private String deprecation;

    private String method;

    /**
     * Keys are read whether present or not, so a missing key hands null from JsonObject.get to
     * jsonNullToNA instead of leaving the field unset.
     */
    public Link(JsonObject jObject) {
        this.rel = jsonNullToNA(jObject.get("rel"));
        this.href = jsonNullToNA(jObject.get("href"));
        this.hreflang = jsonNullToNA(jObject.get("hreflang"));
        this.media = jsonNullToNA(jObject.get("media"));
        this.title = jsonNullToNA(jObject.get("title"));
        this.type = jsonNullToNA(jObject.get("type"));
        this.deprecation = jsonNullToNA(jObject.get("deprecation"));
        this.method = jsonNullToNA(jObject.get("method"));
    }
}
