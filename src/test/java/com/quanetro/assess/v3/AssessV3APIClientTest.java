/*
 * Checks each Assess client call against a StandInServer built on stubs/data.json; expected ids,
 * names and counts are those in that file. Before each test a new store is read and a new server
 * started on a free port, and after it the server stops, so the tag and status changes made by
 * tagVulnerability and markVulnerability never reach another test.
 */
package com.quanetro.assess.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetro.CustomException;
import com.quanetro.StandIn;
import com.quanetro.assess.v3.dto.Application;
import com.quanetro.assess.v3.dto.AppVersion;
import com.quanetro.assess.v3.dto.Server;
import com.quanetro.assess.v3.dto.Trace;
import com.quanetro.assess.v3.dto.VulnerabilityDetails;
import com.quanetro.stub.StandInServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssessV3APIClientTest {

  private StandInServer standIn;
  private String baseUrl;
  private AssessV3APIClient client;

  @BeforeEach
  void start() throws Exception {
    standIn = StandInServer.start(0, StandIn.store());
    baseUrl = "http://127.0.0.1:" + standIn.port();
    client = StandIn.assess(baseUrl);
  }

  @AfterEach
  void stop() {
    standIn.stop();
  }

  private static List<String> uuids(List<Trace> traces) {
    return traces.stream().map(Trace::getUuid).collect(Collectors.toList());
  }

  @Test
  void getApplications() {
    List<Application> apps = client.getApplications();
    assertEquals(List.of("app-shop", "app-billing", "app-idle"),
        apps.stream().map(Application::getAppId).collect(Collectors.toList()));
    assertEquals("Web Shop", apps.get(0).getName());
    // Tags keep the order of the application's tags array.
    assertEquals(List.of("prod", "pci"), apps.get(0).getTags());
  }

  @Test
  void getApplicationsByFilter() {
    // StandInServer compares filter values ignoring case, and only app-billing has python.
    List<Application> apps = client.getApplicationsByFilter(Map.of("language", "python"));
    assertEquals(1, apps.size());
    assertEquals("app-billing", apps.get(0).getAppId());
  }

  @Test
  void getOrganizationDetails() {
    var organization = client.getOrganizationDetails();
    assertEquals("org-7f3a", organization.getId());
    assertEquals("Stand-in Organization", organization.getName());
    assertTrue(organization.isSastEnabled());
    assertEquals(List.of("DEVELOPMENT", "PRODUCTION"), organization.getServerEnvironments());
    // The route expiration days come back as text, not as a number.
    assertEquals("30", organization.getProperties().getRoute_expiration_days());
  }

  @Test
  void getAllVulnerabilitiesInOrg() {
    var result = client.getAllVulnerabilitiesInOrg();
    // An empty message means the organisation's five traces stay under the cap.
    assertEquals("", result.getMessage());
    assertEquals(List.of("T-SQLI-1", "T-XSS-2", "T-MAC-3", "T-PATH-4", "T-HDR-5"), uuids(result.getTraces()));
    Trace first = result.getTraces().get(0);
    assertEquals("sql-injection", first.getRuleName());
    // The link comes from the list answer, which StandInServer strips of story, how_to_fix,
    // http_request and events.
    assertEquals("/traces/T-SQLI-1", first.getLinks().get(0).getHref());
  }

  @Test
  void getServers() throws Exception {
    // StandInServer matches applicationsIds against each server's app_id; servers 101 and 102
    // belong to app-shop, and a null list gives all three.
    List<Server> servers = client.getServers(List.of("app-shop"));
    assertEquals(List.of(101, 102), servers.stream().map(Server::getServerId).collect(Collectors.toList()));
    assertEquals("shop-1", servers.get(0).getName());
    assertEquals(3, client.getServers(null).size());
  }

  @Test
  void getVulnerabilitiesByFilter() {
    // Several values go comma-separated and in any case; a trace is kept when its severity equals
    // either of them.
    var result = client.getVulnerabilitiesByFilter("app-shop", Map.of("severity", "HIGH,medium"));
    assertEquals(List.of("T-XSS-2", "T-MAC-3"), uuids(result.getTraces()));
  }

  @Test
  void getVulnerabilitiesDetailByVulId() {
    var story = client.getVulnerabilitiesDetailByVulId("T-SQLI-1");
    assertEquals("T-SQLI-1", story.getTraceId());
    // The second chapter is the location one that getVulnerabilityWithLineNo uses to place a trace
    // under a file or class.
    assertEquals(2, story.getChapters().size());
    var location = story.getChapters().get(1);
    assertEquals("location", location.getType());
    assertEquals("OrderDao.java", location.getBodyFormatVariables().get("fileName"));
    assertEquals("com.shop.OrderDao", location.getIntroTextVariables().get("className"));
    assertEquals("Attackers can read the whole order table.", story.getRisk().getText());
  }

  @Test
  void getListOfTagsInOrganisation() {
    // StandInServer gathers the tags of all traces, each once in first-seen order, so sprint-12
    // from T-SQLI-1 precedes crypto from T-MAC-3.
    assertEquals(List.of("sprint-12", "crypto"), client.getListOfTagsInOrganisation());
  }

  @Test
  void getHowToFixVulnerability() {
    var fix = client.getHowToFixVulnerability("T-SQLI-1");
    assertEquals("Use prepared statements.", fix.getRecommendation().getText());
    assertEquals("See the team's data access guide.", fix.getCustomRecommendation().getText());
    assertEquals("CWE-89", fix.getRuleReferences().getText());
  }

  @Test
  void getHttpRequestInfo() {
    var request = client.getHttpRequestInfo("T-SQLI-1");
    assertEquals("GET /orders?id=1 HTTP/1.1", request.getText());
    // The formatted variables come back as a plain map of name to value.
    assertEquals(Map.of("id", "1"), request.getFormattedTextVariables());
  }

  @Test
  void getHttpRequestInfoWithoutHttpInfoIsEmpty() {
    // T-XSS-2 has no http_request, so StandInServer answers with only a messages array; the client
    // turns that into empty text, empty formatted text and no variables.
    var request = client.getHttpRequestInfo("T-XSS-2");
    assertEquals("", request.getText());
    assertEquals("", request.getFormattedText());
    assertTrue(request.getFormattedTextVariables().isEmpty());
  }

  @Test
  void getBuildNumberByApplicationId() {
    List<AppVersion> versions = client.getBuildNumberByApplicationId("app-shop");
    // Labels come from app_version_tags over app-shop's traces; 1.5.0 is on two of them, hence its
    // count of 2.
    assertEquals(List.of("1.4.0", "1.5.0"), versions.stream().map(AppVersion::getLabel).collect(Collectors.toList()));
    assertEquals(2, versions.get(1).getCount());
  }

  /** className wins over fileName, a trace without a location chapter is unmapped, each trace counts once. */
  @Test
  void getVulnerabilityWithLineNo() {
    // A mutable map, because the client writes sort=severity into the caller's filter, which is
    // checked next.
    Map<String, String> filter = new HashMap<>();
    var traceFile = client.getVulnerabilityWithLineNo("app-shop", filter);
    assertEquals("severity", filter.get("sort"));
    // One per app-shop trace: T-SQLI-1 and the one under search.jsp are mapped, and T-MAC-3,
    // lacking a location chapter, is unmapped.
    assertEquals(3, traceFile.getCount());
    assertEquals(List.of("sprint-12", "crypto"), traceFile.getTagsInOrganization());
    assertEquals(Set.of("com.shop.OrderDao", "search.jsp"), traceFile.getFileVulnerabilities().keySet());
    VulnerabilityDetails sqli = traceFile.getFileVulnerabilities().get("com.shop.OrderDao").get(0);
    assertEquals("T-SQLI-1", sqli.getTrace().getUuid());
    // The details also gather the trace's two events, its own tags and its fix advice.
    assertEquals(2, sqli.getEvent().size());
    assertEquals(List.of("sprint-12"), sqli.getTagsInVulnerability());
    assertEquals("Use prepared statements.", sqli.getHowToFixVulnerability().getRecommendation().getText());
    assertEquals(1, traceFile.getUnMappedTraces().size());
    assertEquals("T-MAC-3", traceFile.getUnMappedTraces().get(0).getTrace().getUuid());
  }

  @Test
  void tagVulnerability() {
    var messages = client.tagVulnerability("{\"traces_uuid\":[\"T-MAC-3\",\"T-HDR-5\"],\"tags\":[\"reviewed\"]}");
    // One summary message for the whole bulk call, however many traces it named.
    assertEquals(1, messages.size());
    // New tags go after existing ones without duplicates: T-MAC-3 keeps crypto and gains reviewed,
    // while T-HDR-5 had none.
    assertEquals(List.of("crypto", "reviewed"), client.getAllTagsInVulnerabilityByVulId("T-MAC-3"));
    assertEquals(List.of("reviewed"), client.getAllTagsInVulnerabilityByVulId("T-HDR-5"));
  }

  @Test
  void markVulnerability() {
    client.markVulnerability("{\"traces\":[\"T-XSS-2\"],\"status\":\"Remediated\"}");
    // The status filter finds T-XSS-2 only because the mark changed the stored trace.
    var traces = client.getVulnerabilitiesByFilter("app-shop", Map.of("status", "Remediated")).getTraces();
    assertEquals(List.of("T-XSS-2"), uuids(traces));
    assertEquals("Remediated", traces.get(0).getStatus());
  }

  @Test
  void getAllEventsInVulnerability() {
    var events = client.getAllEventsInVulnerability("T-SQLI-1");
    assertEquals(2, events.size());
    assertEquals("Creation", events.get(0).getType());
    // Both a code line's fragment value and a data line's text are read.
    assertEquals("request.getParameter(\"id\")", events.get(0).getCodeView().get(0).getFragments().get(0).getValue());
    assertEquals("1 OR 1=1", events.get(0).getDataView().get(0).getText());
  }

  @Test
  void getAllTagsInVulnerabilityByVulId() {
    assertEquals(List.of("sprint-12"), client.getAllTagsInVulnerabilityByVulId("T-SQLI-1"));
  }

  @Test
  void getAgentSessions() {
    var session = client.getAgentSessions("app-shop");
    // Of app-shop's sessions the one with the largest created value is returned, here sess-shop-2.
    assertEquals("sess-shop-2", session.getAgentSessionId());
    assertEquals(2, session.getMetadataSessions().size());
    assertEquals("release", session.getMetadataSessions().get(1).getValue());
    assertEquals("Branch", session.getMetadataSessions().get(1).getMetadataField().getDisplayLabel());
  }

  @Test
  void postMetadataFilters() {
    // Only app-shop traces whose app_version_tags include 1.5.0 count; each session_metadata field
    // becomes a filter holding each distinct value and how many of those traces carry it.
    var filters = client.postMetadataFilters("app-shop", "{\"app_version_tags\":\"1.5.0\"}");
    assertEquals(List.of("Branch", "Build"), filters.stream().map(f -> f.getLabel()).collect(Collectors.toList()));
    var branchValues = filters.get(0).getValues();
    assertEquals(2, branchValues.size());
    assertEquals("release", branchValues.get(0).getValue());
    // The first Build value is carried by two of the matching traces.
    assertEquals(2, filters.get(1).getValues().get(0).getCount());
  }

  @Test
  void wrongCredentialsAndUnknownIdsEndInCustomException() {
    // A wrong API key draws 401 and an unknown trace 404 from StandInServer; the client raises
    // CustomException for both.
    var wrongKey = new AssessV3APIClient(StandIn.USER, baseUrl, StandIn.ORG, "WRONG", StandIn.SERVICE_KEY, StandIn.DEVICE);
    assertThrows(CustomException.class, wrongKey::getApplications);
    assertThrows(CustomException.class, () -> client.getVulnerabilitiesDetailByVulId("NO-SUCH-TRACE"));
  }
}
