/*
 * Holds a metadata field's display and agent labels, copying each through jsonNullToNA only when
 * its key exists; an absent key leaves that label null.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MetadataField implements Serializable {

    private String displayLabel;

    private String agentLabel;

    public MetadataField(JsonObject jObject) {

        if(jObject.has("displayLabel")){
            this.displayLabel = jsonNullToNA(jObject.get("displayLabel"));
        }
        if(jObject.has("agentLabel")){
            this.agentLabel = jsonNullToNA(jObject.get("agentLabel"));
        }


    }
}
