/*
 * Holds an organization's settings read from a JSON response, and can be filled in two ways: the
 * no-argument constructor leaves the fields for Jackson, and the @JsonProperty names map
 * snake_case keys onto them, while the Gson constructor reads each key itself through
 * Util.jsonNullToNA. Flag fields are parsed from that helper's string result, the server
 * environments are copied element by element, and a nested "properties" object is handed on to
 * Property.
 */
package com.quanetro.assess.common;

import com.quanetro.Util;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class Organization {

  @Getter @Setter private String name;
  @Getter private String timezone;
  @JsonProperty("organization_uuid")
  @Getter private String organizationUuid;
  @JsonProperty("date_format")
  @Getter private String dateFormat;
  @JsonProperty("time_format")
  @Getter private String timeFormat;
  @Getter private String locale;
  @JsonProperty("creation_time")
  @Getter private String creationTime;
  @JsonProperty("protection_enabled")
  @Getter private boolean protectionEnabled;
  @JsonProperty("auto_license_protection")
  @Getter private boolean autoLicenseProtection;
  @Getter private boolean ossLicense;
  @JsonProperty("auto_license_assessment")
  @Getter private boolean autoLicenseAssessment;
  @JsonProperty("is_superadmin")
  @Getter private boolean isSuperadmin;
  @JsonProperty("server_environments")
  @Getter private List<Object> serverEnvironments = new ArrayList<>();
  @JsonProperty("harmony_enabled")
  @Getter private boolean harmonyEnabled;
  @JsonProperty("sast_enabled")
  @Getter private boolean sastEnabled;
  @JsonProperty("cloudnative_enabled")
  @Getter private boolean cloudnativeEnabled;
  @JsonProperty("user_protection_enabled")
  @Getter private boolean userProtectionEnabled;
  @JsonProperty("user_access")
  @Getter private boolean userAccess;
  @JsonProperty("api_only")
  @Getter private boolean apiOnly;
  @JsonProperty("cvss_scoring_type")
  @Getter private String cvssScoringType;
  @JsonProperty("vulnerability_trends_graph_enabled")
  @Getter private boolean vulnerabilityTrendsGraphEnabled;
  /**
   * Stays null unless the JSON has a "properties" key.
   */
  @Getter private Property properties;
  @Getter private String id;

  public Organization(JsonObject organizationJson) {
    // Without an "id" key, id stays null unless organization_uuid sets it below.
    if(organizationJson.has("id")) {
      this.id = Util.jsonNullToNA(organizationJson.get("id"));
    }
    // Gson's get returns null for a missing key, so whatever the helper makes of null lands in
    // these fields.
    this.name = Util.jsonNullToNA(organizationJson.get("name"));
    this.timezone = Util.jsonNullToNA(organizationJson.get("timezone"));
    // organization_uuid, when present, takes precedence over id
    if(organizationJson.has("organization_uuid")) {
      this.organizationUuid = Util.jsonNullToNA(organizationJson.get("organization_uuid"));
      // For example, {"id":"7","organization_uuid":"abc"} leaves id as "abc".
      this.id = this.organizationUuid;
    }
    this.dateFormat = Util.jsonNullToNA(organizationJson.get("date_format"));
    this.timeFormat = Util.jsonNullToNA(organizationJson.get("time_format"));
    this.locale = Util.jsonNullToNA(organizationJson.get("locale"));
    this.creationTime = Util.jsonNullToNA(organizationJson.get("creation_time"));
    // Boolean.parseBoolean is true only for "true" in any case, so any other string, including
    // whatever the helper returns for a missing or null key, gives false.
    this.protectionEnabled = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("protection_enabled")));
    this.autoLicenseProtection = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("auto_license_protection")));
    // Unlike the other flags, this key is read in camelCase, matching the field having no
    // @JsonProperty.
    this.ossLicense = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("ossLicense")));
    this.autoLicenseAssessment = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("auto_license_assessment")));
    this.isSuperadmin = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("is_superadmin")));
    // The three checks guard getAsJsonArray, which throws when the value is JSON null or not an
    // array; each element must be a primitive for getAsString to succeed.
    if(organizationJson.has("server_environments") && !organizationJson.get("server_environments").isJsonNull() && !organizationJson.get("server_environments").getAsJsonArray().isEmpty()) {
      organizationJson.getAsJsonArray("server_environments")
          .forEach(val -> serverEnvironments.add(val.getAsString()));
    }
    this.harmonyEnabled = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("harmony_enabled")));
    this.sastEnabled = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("sast_enabled")));
    this.cloudnativeEnabled = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("cloudnative_enabled")));
    this.userProtectionEnabled = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("user_protection_enabled")));
    this.userAccess = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("user_access")));
    this.apiOnly = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("api_only")));
    this.cvssScoringType = Util.jsonNullToNA(organizationJson.get("cvss_scoring_type"));
    this.vulnerabilityTrendsGraphEnabled = Boolean.parseBoolean(Util.jsonNullToNA(organizationJson.get("vulnerability_trends_graph_enabled")));
    // When the key is present its value must be a JSON object, since getAsJsonObject throws
    // otherwise.
    if(organizationJson.has("properties")) {
      this.properties = new Property(organizationJson.get("properties").getAsJsonObject());
    }
  }
}
