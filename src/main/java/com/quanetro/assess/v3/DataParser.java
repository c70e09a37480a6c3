/*
 * Converts the raw JSON reply strings from the API client into DTOs using Gson. Each method parses
 * the whole string and reads one named member, or for fix advice the top-level object itself. It
 * then maps each array element to a DTO, collects array elements as strings, or wraps a single
 * object, returning a default-constructed DTO when that object is empty. The class keeps no state
 * besides one constant key, so a single instance can serve every call.
 */
package com.quanetro.assess.v3;

import com.quanetro.assess.common.Organization;
import com.quanetro.assess.v3.dto.AgentSession;
import com.quanetro.assess.v3.dto.AppVersion;
import com.quanetro.assess.v3.dto.Application;
import com.quanetro.assess.v3.dto.Event;
import com.quanetro.assess.v3.dto.HowToFixVulnerability;
import com.quanetro.assess.v3.dto.MetadataFilter;
import com.quanetro.assess.v3.dto.Recommendation;
import com.quanetro.assess.v3.dto.Server;
import com.quanetro.assess.v3.dto.Story;
import com.quanetro.assess.v3.dto.Trace;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class DataParser {
  /**
   * Fixed key for app version replies; the metadata filter parser takes the same key as an
   * argument instead.
   */
  private static final String FILTERS = "filters";

  public List<Application> parseResponseToApplicationList(
      final String content, final String response) {

    // If the named member is absent, Gson's get returns null and getAsJsonArray throws
    // NullPointerException; a member that is not an array throws IllegalStateException.
    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    var applicationsArray = responseObject.get(content).getAsJsonArray();
    List<Application> applications = new ArrayList<>();
    for (var jsonElement : applicationsArray) {
      var application = new Application(jsonElement.getAsJsonObject());
      applications.add(application);
    }
    return applications;
  }

  public Organization parseResponseToOrganizationDetail(final String content, final String response) {
    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    var organizationObject = responseObject.get(content).getAsJsonObject();
    // An empty object, such as {"organization": {}}, yields a default Organization instead of one
    // built from no fields.
    if (!organizationObject.isJsonNull() && !organizationObject.isEmpty()) {
      return new Organization(organizationObject);
    }
    return new Organization();
  }

  /**
   * Takes an array the caller has already parsed, such as the paging helper's result; every
   * element must be a JSON object.
   */
  public List<Trace> parseJsonArrayToTraceList(final JsonArray response) {

    List<Trace> traces = new ArrayList<>();

    for (var jsonElement : response) {
      var trace = new Trace(jsonElement.getAsJsonObject());
      traces.add(trace);
    }
    return traces;
  }

  public List<Server> parseResponseToServers(final String content, final String response) {

    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    var serversArray = responseObject.get(content).getAsJsonArray();
    List<Server> servers = new ArrayList<>();
    for (var jsonElement : serversArray) {
      var server = new Server(jsonElement.getAsJsonObject());
      servers.add(server);
    }
    return servers;
  }

  public List<AppVersion> parseResponseToFetchAppVersion(final String response) {

    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    var responseArray = responseObject.get(FILTERS).getAsJsonArray();
    List<AppVersion> buildNumbers = new ArrayList<>();
    for (var jsonElement : responseArray) {
      var result = new AppVersion(jsonElement.getAsJsonObject());
      buildNumbers.add(result);
    }
    return buildNumbers;
  }

  public Story parseResponseToVulnerabilitiesDetailByVulId(
      final String content, final String response) {

    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    var vulnerabilityByVulIdObject = responseObject.get(content).getAsJsonObject();
    if (!vulnerabilityByVulIdObject.isJsonNull() && !vulnerabilityByVulIdObject.isEmpty()) {
      return new Story(vulnerabilityByVulIdObject);
    }
    return new Story();
  }

  /**
   * Each element is read with getAsString, so numbers come back as their text and nested objects
   * cause an exception; an empty array gives an empty list.
   */
  public List<String> getListData(final String content, final String response) {

    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    var responseArray = responseObject.get(content).getAsJsonArray();
    List<String> list = new ArrayList<>();
    for (var jsonElement : responseArray) {
      list.add(jsonElement.getAsString());
    }
    return list;
  }

  /**
   * Wraps the top-level reply object itself, with no member lookup; a reply of {} yields a default
   * HowToFixVulnerability.
   */
  public HowToFixVulnerability parseResponseHowToFixVulnerability(final String response) {
    var responseObject = JsonParser.parseString(response).getAsJsonObject();

    if (!responseObject.isJsonNull() && !responseObject.isEmpty()) {
      return new HowToFixVulnerability(responseObject);
    }
    return new HowToFixVulnerability();
  }

  /**
   * Reads the member the caller names; the client only calls this after ruling out the no-info
   * replies by their text.
   */
  public Recommendation parseResponseToHttpRequestInfo(final String content, final String response) {
    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    var httpRequestObject = responseObject.get(content).getAsJsonObject();
    if (!httpRequestObject.isJsonNull() && !httpRequestObject.isEmpty()) {
      return new Recommendation(httpRequestObject);
    }
    return new Recommendation();
  }

  public List<Event> parseResponseToEventsInVulnerability(
      final String content, final String response) {

    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    var eventsArray = responseObject.get(content).getAsJsonArray();
    List<Event> events = new ArrayList<>();
    for (var jsonElement : eventsArray) {
      var eventObject = new Event(jsonElement.getAsJsonObject());
      events.add(eventObject);
    }
    return events;
  }

  public AgentSession parseResponseToGetAgentSession(final String content, final String response) {
    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    // As with the other single-object parsers, an empty agentSession object gives a default
    // AgentSession.
    var agentSessionObject = responseObject.get(content).getAsJsonObject();
    if (!agentSessionObject.isJsonNull() && !agentSessionObject.isEmpty()) {
      return new AgentSession(agentSessionObject);
    }
    return new AgentSession();
  }

  public List<MetadataFilter> parseResponseToFetchFiltersInMetadataSession(
      final String content, final String response) {

    var responseObject = JsonParser.parseString(response).getAsJsonObject();
    var responseArray = responseObject.get(content).getAsJsonArray();
    List<MetadataFilter> filters = new ArrayList<>();
    for (var jsonElement : responseArray) {
      var result = new MetadataFilter(jsonElement.getAsJsonObject());
      filters.add(result);
    }
    return filters;
  }
}
