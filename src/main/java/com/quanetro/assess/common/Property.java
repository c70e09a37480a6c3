/*
 * Keeps an organization's extra settings as raw strings, each copied from the matching key of a
 * JSON object through Util.jsonNullToNA. Nothing is parsed, so callers convert values such as the
 * expiration days themselves.
 */
package com.quanetro.assess.common;

import com.quanetro.Util;
import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok builds accessors from the snake_case names, such as getRoute_expiration_days.
 */
@Getter
@Setter
public class Property {
  private String prevent_onboarding_failing_applications;
  private String allow_enable_impersonation;
  private String restricted_edit_role;
  private String default_filtering_by_most_recent_session;
  private String prevent_onboarding_failing_applications_by_session;
  private String route_expiration_days;
  private String impersonation_allowed;

  /**
   * The only constructor, so every instance needs a JsonObject; missing keys reach the helper as
   * null from Gson's get.
   */
  public Property(JsonObject propertiesNode) {
    this.prevent_onboarding_failing_applications = Util.jsonNullToNA(propertiesNode.get("prevent_onboarding_failing_applications"));
    this.allow_enable_impersonation = Util.jsonNullToNA(propertiesNode.get("allow_enable_impersonation"));
    this.restricted_edit_role = Util.jsonNullToNA(propertiesNode.get("restricted_edit_role"));
    this.default_filtering_by_most_recent_session = Util.jsonNullToNA(propertiesNode.get("default_filtering_by_most_recent_session"));
    this.prevent_onboarding_failing_applications_by_session = Util.jsonNullToNA(propertiesNode.get("prevent_onboarding_failing_applications_by_session"));
    this.route_expiration_days = Util.jsonNullToNA(propertiesNode.get("route_expiration_days"));
    this.impersonation_allowed = Util.jsonNullToNA(propertiesNode.get("impersonation_allowed"));
  }
}
