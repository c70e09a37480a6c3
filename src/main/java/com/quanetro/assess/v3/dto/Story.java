/*
 * Assembles a story from a Gson object. It holds the trace id and an ordered list of Chapter
 * objects built from a non-empty chapters array. A risk block is parsed with Recommendation's
 * constructor when the risk key exists.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
public class Story implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * traceId is the only field with a setter; chapters and risk change after construction only
	 * through the mutable list that the getter returns.
	 */
	@Setter
	private String traceId;

	private List<Chapter> chapters = new ArrayList<>();

	private Recommendation risk;

    public Story(JsonObject jObject) {
        this.traceId = jsonNullToNA(jObject.get("traceId"));

        if ( jObject.has("chapters") && !jObject.get("chapters").isJsonNull() && !jObject.get("chapters").getAsJsonArray().isEmpty() ) {
            JsonArray jArray = jObject.get("chapters").getAsJsonArray();
            for ( JsonElement chapterElement : jArray ) {
                Chapter chapter = new Chapter(chapterElement.getAsJsonObject());
                this.chapters.add(chapter);
            }
        }

        // When present, risk must be a JSON object; when the key is absent the field stays null.
        if(jObject.has("risk")){
            this.risk = new Recommendation(jObject.get("risk").getAsJsonObject());
        }

    }
	
	
}
