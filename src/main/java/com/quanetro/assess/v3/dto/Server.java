/*
 * Builds a snapshot of a server's settings and state from a Gson object in one constructor that
 * copies each field by key through jsonNullToNA. Flags are converted with Boolean.parseBoolean and
 * the id with Integer.parseInt. The Jackson JsonProperty names matter only to Jackson binding;
 * this constructor reads camelCase keys for every annotated field except server_id. Lombok
 * generates getters only. Transient fields, including tags and the Object-typed timestamps and
 * lock fields, come back null after Java deserialization.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class Server implements Serializable {
	private static final long serialVersionUID = 1L;

	private String environment;

	private String status;

	private boolean noPending;

	/**
	 * Holds the tag strings in array order; it stays empty when the tags key is absent, JSON null
	 * or an empty array.
	 */
	private transient List<String> tags = new ArrayList<>();
	
	private String logLevel;
	
	private transient Object logPath;
	
	private boolean assess;

	private boolean assessPending;

	private boolean defend;

	private String language;

	@com.fasterxml.jackson.annotation.JsonProperty("server_id")
	private int serverId;

	@com.fasterxml.jackson.annotation.JsonProperty("last_startup")
	private transient Object  lastStartup;

	@com.fasterxml.jackson.annotation.JsonProperty("last_activity")
	private transient Object  lastActivity;

	private String name;

	private String hostname;

	private String path;

	private String type;

	@com.fasterxml.jackson.annotation.JsonProperty("agent_version")
	private String agentVersion;

	@com.fasterxml.jackson.annotation.JsonProperty("out_of_date")
	private boolean outOfDate;

	@com.fasterxml.jackson.annotation.JsonProperty("latest_agent_version")
	private String latestAgentVersion;

	@com.fasterxml.jackson.annotation.JsonProperty("assess_sensors")
	private boolean assessSensors;

	@com.fasterxml.jackson.annotation.JsonProperty("assess_last_update")
	private transient Object  assessLastUpdate;

	@com.fasterxml.jackson.annotation.JsonProperty("diagnostic_collection_enabled")
	private boolean diagnosticCollectionEnabled;

	@com.fasterxml.jackson.annotation.JsonProperty("syslog_enabled")
	private boolean syslogEnabled;

	@com.fasterxml.jackson.annotation.JsonProperty("is_assess_status_locked")
	private transient Object  isAssessStatusLocked;

	@com.fasterxml.jackson.annotation.JsonProperty("is_protect_status_locked")
	private transient Object  isProtectStatusLocked;

	@com.fasterxml.jackson.annotation.JsonProperty("config_source_assess")
	private String configSourceAssess;

	@com.fasterxml.jackson.annotation.JsonProperty("config_source_protect")
	private String configSourceProtect;

	@com.fasterxml.jackson.annotation.JsonProperty("protect_enable_property_name")
	private String protectEnablePropertyName;

	@com.fasterxml.jackson.annotation.JsonProperty("assess_enable_property_name")
	private String assessEnablePropertyName;

	@com.fasterxml.jackson.annotation.JsonProperty("protect_enable_location")
	private String protectEnableLocation;

	@com.fasterxml.jackson.annotation.JsonProperty("assess_enable_location")
	private String assessEnableLocation;

    /**
     * Looks up every key whether it is present or not, so its only checks are the tags guard and
     * the two parse methods.
     */
    public Server(JsonObject jObject) {

            this.environment = jsonNullToNA(jObject.get("environment"));
            this.status = jsonNullToNA(jObject.get("status"));

            // Boolean.parseBoolean returns true only for the text true in any letter case, such as
            // TRUE, and false for any other text; the same holds for every boolean field below.
            this.noPending = Boolean.parseBoolean(jsonNullToNA(jObject.get("noPending")));

            // Each tag must be a JSON primitive; getAsString on a nested object or a JSON null
            // throws.
            if ( jObject.has("tags") && !jObject.get("tags").isJsonNull() && !jObject.get("tags").getAsJsonArray().isEmpty() ) {
                jObject.getAsJsonArray("tags").forEach(val->{
                    this.tags.add(val.getAsString());
                });
            }

            this.logLevel = jsonNullToNA(jObject.get("logLevel"));
            // Typed Object but given the String that jsonNullToNA returns, as are lastStartup,
            // lastActivity, assessLastUpdate and both lock fields below.
            this.logPath = jsonNullToNA(jObject.get("logPath"));
            this.assess = Boolean.parseBoolean(jsonNullToNA(jObject.get("assess")));
            this.assessPending = Boolean.parseBoolean( jsonNullToNA(jObject.get("assessPending")));
            this.defend = Boolean.parseBoolean(jsonNullToNA(jObject.get("defend")));
            this.language = jsonNullToNA(jObject.get("language"));
            // Read by its snake_case key, unlike its neighbours. The text must be a decimal int,
            // for example "42" gives 42; otherwise Integer.parseInt throws NumberFormatException
            // and the whole constructor fails.
            this.serverId = Integer.parseInt(jsonNullToNA(jObject.get("server_id")));
            this.lastStartup = jsonNullToNA(jObject.get("lastStartup"));
            this.lastActivity = jsonNullToNA(jObject.get("lastActivity"));
            this.name = jsonNullToNA(jObject.get("name"));
            this.hostname = jsonNullToNA(jObject.get("hostname"));
            this.path = jsonNullToNA(jObject.get("path"));
            this.type = jsonNullToNA(jObject.get("type"));
            // Both version strings are stored as text and never compared here; outOfDate comes
            // only from its own key.
            this.agentVersion = jsonNullToNA(jObject.get("agentVersion"));
            this.outOfDate = Boolean.parseBoolean(jsonNullToNA(jObject.get("outOfDate")));
            this.latestAgentVersion = jsonNullToNA(jObject.get("latestAgentVersion"));
            this.assessSensors = Boolean.parseBoolean(jsonNullToNA(jObject.get("assessSensors")));
            this.assessLastUpdate = jsonNullToNA(jObject.get("assessLastUpdate"));
            this.diagnosticCollectionEnabled = Boolean.parseBoolean(jsonNullToNA(jObject.get("diagnosticCollectionEnabled")));
            this.syslogEnabled = Boolean.parseBoolean(jsonNullToNA(jObject.get("syslogEnabled")));
            this.isAssessStatusLocked = jsonNullToNA(jObject.get("isAssessStatusLocked"));
            this.isProtectStatusLocked = jsonNullToNA(jObject.get("isProtectStatusLocked"));
            this.configSourceAssess = jsonNullToNA(jObject.get("configSourceAssess"));
            this.configSourceProtect = jsonNullToNA(jObject.get("configSourceProtect"));
            this.protectEnablePropertyName = jsonNullToNA(jObject.get("protectEnablePropertyName"));
            this.assessEnablePropertyName = jsonNullToNA(jObject.get("assessEnablePropertyName"));
            this.protectEnableLocation = jsonNullToNA(jObject.get("protectEnableLocation"));
            this.assessEnableLocation = jsonNullToNA(jObject.get("assessEnableLocation"));


    }


}
