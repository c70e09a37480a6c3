/*
 * Wraps the organisation-scoped REST endpoints of an application-security service. Each public
 * method builds a URL from the API base and the organisation key, sends it through a freshly built
 * RequestBuilderUtil, and hands the raw JSON reply to DataParser to turn into DTOs. Reads use GET,
 * tagging and marking use PUT, and metadata filtering uses POST with a JSON body the caller
 * supplies. getVulnerabilityWithLineNo composes the other reads. It fetches filtered traces, then
 * for each trace the story, fix advice, HTTP request info, events and tags. It files each trace
 * under the source file names found in its story, or in an unmapped list.
 */
package com.quanetro.assess.v3;

import com.quanetro.BulkData;
import com.quanetro.CredentialManager;
import com.quanetro.CustomException;
import com.quanetro.DeviceDetails;
import com.quanetro.HttpRequestRetryHandler;
import com.quanetro.ProxyTool;
import com.quanetro.RequestBuilderUtil;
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
import com.quanetro.assess.v3.dto.TraceFile;
import com.quanetro.assess.v3.dto.TraceVulnerabilities;
import com.quanetro.assess.v3.dto.VulnerabilityDetails;
import com.google.gson.JsonObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

public class AssessV3APIClient {

  public static final String CONTRAST_API_NG = "/Contrast/api/ng";
  /**
   * Credential base URL with the API path constant appended; every endpoint URL in this class
   * starts from it.
   */
  private String baseUrl;
  private String organisationKey;
  private DataParser dataParser;
  private CredentialManager credentialManager;
  private DeviceDetails deviceDetails;

  public AssessV3APIClient(
      final String username,
      final String baseUrl,
      final String organisationKey,
      final String apiKey,
      final String serviceKey,
      final DeviceDetails deviceDetails) {
    // The organisation key and base URL are read back from the credential manager rather than
    // taken from the arguments, so the URLs use whatever values it returns.
    credentialManager =
        new CredentialManager(username, baseUrl, organisationKey, apiKey, serviceKey);
    this.organisationKey = credentialManager.getOrganisationKey();
    this.baseUrl = credentialManager.getBaseUrl() + CONTRAST_API_NG;
    dataParser = new DataParser();
    this.deviceDetails = deviceDetails;
  }

  /**
   * Builds a new retry handler, with proxy settings read at that moment, and a new request utility
   * on every call, so no request object is shared between API calls.
   */
  RequestBuilderUtil getRequestBuilderUtilInstance() {
    var httpRequestRetryHandler = new HttpRequestRetryHandler(ProxyTool.getProxySettings());
    return new RequestBuilderUtil(httpRequestRetryHandler, credentialManager, deviceDetails);
  }

  private HttpGet createGetRequest(final String url) {
    return new HttpGet(url);
  }

  /**
   * Wraps the JSON body in a StringEntity; a failure in that constructor is rethrown as the
   * unchecked CustomException, so callers never see a checked exception here.
   */
  private HttpPut createPutRequest(final String url, final String jsonBody) {

    var httpPut = new HttpPut(url);
    try {
      var entity = new StringEntity(jsonBody);
      httpPut.setEntity(entity);
      return httpPut;
    } catch (Exception e) {
      throw new CustomException("Error setting request body" + e.getCause());
    }
  }

  /**
   * Same body handling as createPutRequest, but for POST.
   */
  private HttpPost createPostRequest(final String url, final String jsonBody) {

    var httpPost = new HttpPost(url);
    try {
      var entity = new StringEntity(jsonBody);
      httpPost.setEntity(entity);
      return httpPost;
    } catch (Exception e) {
      throw new CustomException("Error setting request body" + e.getCause());
    }
  }

  public List<Application> getApplications() {
    var applicationListUrl = baseUrl + "/" + organisationKey + "/applications";
    var httpGet = createGetRequest(applicationListUrl);
    var response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    return dataParser.parseResponseToApplicationList("applications", response);
  }

  public Organization getOrganizationDetails() {
    var organizationUrl = baseUrl + "/profile/organizations//" + organisationKey;
    var httpGet = createGetRequest(organizationUrl);
    var response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    return dataParser.parseResponseToOrganizationDetail("organization", response);
  }

  /**
   * A null filter sends the request with no query parameters. Otherwise each map entry becomes one
   * query parameter added by URIBuilder, so {"limit": "10"} yields
   * .../applications/filter?limit=10.
   */
  public List<Application> getApplicationsByFilter(final Map<String, String> filter) {
    var applicationListUrl = baseUrl + "/" + organisationKey + "/applications/filter";
    try {
      var uri = new URIBuilder(applicationListUrl);
      if (Objects.nonNull(filter)) {
        for (var entry : filter.entrySet()) {
          uri.addParameter(entry.getKey(), entry.getValue());
        }
      }
      HttpGet httpGet = createGetRequest(uri.toString());
      String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
      return dataParser.parseResponseToApplicationList("applications", response);
    } catch (URISyntaxException e) {
      throw new CustomException("Unable to fetch the vulnerabilities " + e.getMessage(), e.getCause());
    }
  }

  /**
   * Passes the paging helper the HTTP method, the key of the trace array in each page ("traces")
   * and the names of the offset and count query parameters; the helper's message travels with the
   * parsed traces in the result.
   */
  public TraceVulnerabilities getAllVulnerabilitiesInOrg() {
    var vulnerabilityUrl = baseUrl + "/" + organisationKey + "/orgtraces/filter";
    BulkData response =
        getRequestBuilderUtilInstance()
            .getJsonArrayPagination(
                "VULNERABILITIES", vulnerabilityUrl, "traces", "GET", "offset", "count");
    return new TraceVulnerabilities(
        response.getMessage(), dataParser.parseJsonArrayToTraceList(response.getJsonArray()));
  }

  /**
   * Unlike the other filtered reads, this one lets URISyntaxException propagate to the caller.
   * Each id is added as a repeated applicationsIds parameter, so ["a", "b"] gives
   * ?applicationsIds=a&applicationsIds=b; a null list requests servers without that parameter.
   */
  public List<Server> getServers(final List<String> applications) throws URISyntaxException {
    var getServersUrl = baseUrl + "/" + organisationKey + "/servers/filter";
    var uri = new URIBuilder(getServersUrl);
    if (Objects.nonNull(applications)) {
      for (var entry : applications) {
        uri.addParameter("applicationsIds", entry);
      }
    }
    var httpGet = createGetRequest(uri.toString());
    var response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    return dataParser.parseResponseToServers("servers", response);
  }

  public TraceVulnerabilities getVulnerabilitiesByFilter(
      final String appId, final Map<String, String> filter) {
    // Filter entries become query parameters on this per-application trace URL, and the full URL
    // then goes to the same paging helper as getAllVulnerabilitiesInOrg.
    var vulnerabilityUrl = baseUrl + "/" + organisationKey + "/traces/" + appId + "/filter";
    try {
      var uri = new URIBuilder(vulnerabilityUrl);
      if (Objects.nonNull(filter)) {
        for (var entry : filter.entrySet()) {
          uri.addParameter(entry.getKey(), entry.getValue());
        }
      }
      BulkData response =
          getRequestBuilderUtilInstance()
              .getJsonArrayPagination(
                  "VULNERABILITIES", uri.toString(), "traces", "GET", "offset", "count");
      return new TraceVulnerabilities(
          response.getMessage(), dataParser.parseJsonArrayToTraceList(response.getJsonArray()));
    } catch (URISyntaxException e) {
      throw new CustomException("Unable to fetch the vulnerabilities " + e.getMessage(), e.getCause());
    }
  }

  public Story getVulnerabilitiesDetailByVulId(final String vulId) {

    var getVulnerabilitiesDetailByVulIdUrl =
        baseUrl + "/" + organisationKey + "/traces/" + vulId + "/story";
    var httpGet = createGetRequest(getVulnerabilitiesDetailByVulIdUrl);
    var response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    return dataParser.parseResponseToVulnerabilitiesDetailByVulId("story", response);
  }

  public List<String> getListOfTagsInOrganisation() {
    var getListOfTagsInOrganisationUrl = baseUrl + "/" + organisationKey + "/tags/traces";
    var httpGet = createGetRequest(getListOfTagsInOrganisationUrl);
    var response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    return dataParser.getListData("tags", response);
  }

  public HowToFixVulnerability getHowToFixVulnerability(String vulId) {
    var getHowToFixVulnerabilityUrl =
        baseUrl + "/" + organisationKey + "/traces/" + vulId + "/recommendation";
    final var httpGet = createGetRequest(getHowToFixVulnerabilityUrl);
    String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    return dataParser.parseResponseHowToFixVulnerability(response);
  }

  /**
   * Starts from a Recommendation over an empty JSON object. It keeps that object when the reply
   * text contains "No HTTP info" or "No creation events", so those replies are never parsed for an
   * http_request member.
   */
  public Recommendation getHttpRequestInfo(String vulId) {
    var getHttpRequestInfoUrl = baseUrl + "/" + organisationKey + "/traces/" + vulId + "/httprequest";
    final var httpGet = createGetRequest(getHttpRequestInfoUrl);
    var recommendation = new Recommendation(new JsonObject());
    String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    if (!response.contains("No HTTP info") && !response.contains("No creation events")) {
      recommendation = dataParser.parseResponseToHttpRequestInfo("http_request", response);
    }
    return recommendation;
  }

  public List<AppVersion> getBuildNumberByApplicationId(String appId) {
    var appVersionUrl =
        baseUrl
            + "/"
            + organisationKey
            + "/traces/"
            + appId
            + "/filter/appversiontags/listing";
    final var httpGet = createGetRequest(appVersionUrl);
    String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    // The app version tags come back under the fixed "filters" key, which DataParser reads without
    // being told.
    return dataParser.parseResponseToFetchAppVersion(response);
  }

  /**
   * Puts sort=severity into the caller's map before querying, so the filter must be non-null and
   * mutable and keeps that entry afterwards. The organisation's tags are fetched once and shared
   * by the whole result. Each trace is counted, then needs five more requests, and an exception in
   * any of them or in the mapping is caught for that trace alone, so the loop continues.
   */
  public TraceFile getVulnerabilityWithLineNo(
      final String appId, final Map<String, String> filter) {
    filter.put("sort", "severity");
    var traces = getVulnerabilitiesByFilter(appId, filter);
    var traceFile = new TraceFile();
    var tagsInOrg = getListOfTagsInOrganisation();
    traceFile.setTagsInOrganization(tagsInOrg);

    for (var trace : traces.getTraces()) {
      traceFile.incrementCount();
      var vulnerabilityDetails = new VulnerabilityDetails();
      var story = new Story();
      var howToFixVulnerability = new HowToFixVulnerability();
      var recommendation = new Recommendation();
      List<Event> event = new ArrayList<>();
      List<String> tagsInVuln = new ArrayList<>();
      try {
        var traceUuid = trace.getUuid();
        // A trace without a UUID cannot be looked up, so it goes straight to the unmapped list
        // with an empty story, empty fix advice, an empty recommendation and empty lists.
        if (traceUuid != null && !traceUuid.isEmpty()) {
          story = getVulnerabilitiesDetailByVulId(traceUuid);
          howToFixVulnerability = getHowToFixVulnerability(traceUuid);
          recommendation = getHttpRequestInfo(traceUuid);
          event = getAllEventsInVulnerability(traceUuid);
          tagsInVuln = getAllTagsInVulnerabilityByVulId(traceUuid);

          // True when at least one location chapter named a file; the trace is then already filed
          // under each such name and is not added to the unmapped list.
          AtomicBoolean flag =
              extractVulnerabilitiesLocationDetails(
                  traceFile, trace, story, howToFixVulnerability, recommendation, event, tagsInVuln);
          if (!flag.get()) {
            vulnerabilityDetails.setTrace(trace);
            vulnerabilityDetails.setStory(story);
            vulnerabilityDetails.setHowToFixVulnerability(howToFixVulnerability);
            vulnerabilityDetails.setRecommendation(recommendation);
            vulnerabilityDetails.setEvent(event);
            vulnerabilityDetails.setTagsInVulnerability(tagsInVuln);
            traceFile.addUnMappedTraces(vulnerabilityDetails);
          }
        } else {
          vulnerabilityDetails.setTrace(trace);
          vulnerabilityDetails.setStory(story);
          vulnerabilityDetails.setHowToFixVulnerability(howToFixVulnerability);
          vulnerabilityDetails.setRecommendation(recommendation);
          vulnerabilityDetails.setEvent(event);
          vulnerabilityDetails.setTagsInVulnerability(tagsInVuln);
          traceFile.addUnMappedTraces(vulnerabilityDetails);
        }
      } catch (Exception e) {
        vulnerabilityDetails.setTrace(trace);
        vulnerabilityDetails.setStory(story);
        vulnerabilityDetails.setHowToFixVulnerability(howToFixVulnerability);
        vulnerabilityDetails.setRecommendation(recommendation);
        vulnerabilityDetails.setEvent(event);
        vulnerabilityDetails.setTagsInVulnerability(tagsInVuln);
        traceFile.addUnMappedTraces(vulnerabilityDetails);
      }
    }
    return traceFile;
  }

  /**
   * Scans the story's chapters for type "location" and adds one VulnerabilityDetails per chapter
   * whose body variables name a file. A story whose location chapters name A and B therefore lands
   * under both A and B in the TraceFile. The AtomicBoolean is used because the lambda cannot
   * assign a captured local; it reports whether any chapter was filed.
   */
  private AtomicBoolean extractVulnerabilitiesLocationDetails(
      final TraceFile traceFile,
      final Trace trace,
      final Story story,
      final HowToFixVulnerability howToFixVulnerability,
      final Recommendation recommendation,
      final List<Event> event,
      final List<String> tagsInVuln) {

    var flag = new AtomicBoolean(false);
    var chapters = story.getChapters();
    chapters.forEach(
        chapter -> {
          String fileName;
          if (chapter.getType().equals("location")) {
            fileName = getFileName(chapter.getBodyFormatVariables());
          } else {
            fileName = null;
          }

          if (fileName != null && !fileName.isEmpty()) {
            VulnerabilityDetails vulnerabilityDetails = new VulnerabilityDetails();
            vulnerabilityDetails.setStory(story);
            vulnerabilityDetails.setTrace(trace);
            vulnerabilityDetails.setHowToFixVulnerability(howToFixVulnerability);
            vulnerabilityDetails.setRecommendation(recommendation);
            vulnerabilityDetails.setEvent(event);
            vulnerabilityDetails.setTagsInVulnerability(tagsInVuln);
            traceFile.addFileVulnerabilities(fileName, vulnerabilityDetails);
            flag.set(true);
          }
        });

    return flag;
  }

  /**
   * className takes precedence over fileName, so with both present the class name is returned.
   * With neither, the result is null, which the caller treats like an empty name and skips.
   */
  private String getFileName(final Map<String, String> bodyFormatVariables) {

    if (bodyFormatVariables.containsKey("className")) {
      return bodyFormatVariables.get("className");
    } else if (bodyFormatVariables.containsKey("fileName")) {
      return bodyFormatVariables.get("fileName");
    }
    return null;
  }

  /**
   * Sends the caller's JSON body unchanged via PUT and returns the strings in the reply's
   * "messages" array.
   */
  public List<String> tagVulnerability(final String requestBody) {

    var tagVulnerabilityUrl = baseUrl + "/" + organisationKey + "/tags/traces/bulk";
    final var httpPut = createPutRequest(tagVulnerabilityUrl, requestBody);
    String response = getRequestBuilderUtilInstance().makeApiRequest(httpPut);
    return dataParser.getListData("messages", response);
  }

  /**
   * Same flow as tagVulnerability against the mark endpoint; the reply is read from the "messages"
   * array.
   */
  public List<String> markVulnerability(final String requestBody) {

    var markVulnerabilityUrl = baseUrl + "/" + organisationKey + "/orgtraces/mark";
    final var httpPut = createPutRequest(markVulnerabilityUrl, requestBody);
    String response = getRequestBuilderUtilInstance().makeApiRequest(httpPut);
    return dataParser.getListData("messages", response);
  }

  /**
   * Each element of the reply's "events" array becomes one Event, in the order the service
   * returned them.
   */
  public List<Event> getAllEventsInVulnerability(final String vulId) {
    var getAllEventsInVulnerabilityUrl =
        baseUrl + "/" + organisationKey + "/traces/" + vulId + "/events/summary";
    final var httpGet = createGetRequest(getAllEventsInVulnerabilityUrl);
    String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    return dataParser.parseResponseToEventsInVulnerability("events", response);
  }

  public List<String> getAllTagsInVulnerabilityByVulId(final String vulId) {
    var getAllTagsInVulnerabilityByVulIdUrl =
        baseUrl + "/" + organisationKey + "//tags/traces/trace/" + vulId;
    final var httpGet = createGetRequest(getAllTagsInVulnerabilityByVulIdUrl);
    String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    return dataParser.getListData("tags", response);
  }

  /**
   * Uses the /organizations/{key}/applications/{id} path form, unlike the other endpoints, which
   * put the key directly after the base URL.
   */
  public AgentSession getAgentSessions(final String appId) {
    var getAgentSessionsUrl =
        baseUrl
            + "/organizations/"
            + organisationKey
            + "/applications/"
            + appId
            + "/agent-sessions/latest";
    final var httpGet = createGetRequest(getAgentSessionsUrl);
    String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
    return dataParser.parseResponseToGetAgentSession("agentSession", response);
  }

  /**
   * The POST body is the caller's JSON as given; the reply's "filters" array is parsed into
   * MetadataFilter objects.
   */
  public List<MetadataFilter> postMetadataFilters(final String appId, final String requestBody) {

    var postMetadataFiltersUrl =
        baseUrl + "/" + organisationKey + "/metadata/session/" + appId + "/filters";
    final var httpPost = createPostRequest(postMetadataFiltersUrl, requestBody);
    String response = getRequestBuilderUtilInstance().makeApiRequest(httpPost);
    return dataParser.parseResponseToFetchFiltersInMetadataSession("filters", response);
  }
}
