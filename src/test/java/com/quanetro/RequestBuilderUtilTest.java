/*
 * Each test starts its own local HTTP endpoint on a free port (StandInServer over a JSON store,
 * the JDK HttpServer or a bare ServerSocket), points a client or RequestBuilderUtil at it, checks
 * the parsed result and stops the endpoint in finally. Two tests change JVM-wide state, the
 * http.proxy properties and System.err, and put the old values back in finally so other tests see
 * them unchanged.
 */
package com.quanetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetro.assess.v3.AssessV3APIClient;
import com.quanetro.scan.DataParser;
import com.quanetro.scan.dto.Project;
import com.quanetro.stub.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.http.HttpStatus;
import org.junit.jupiter.api.Test;

/** The rules every call rests on: paging, the 12,000 cap, retry, proxy and the total count. */
class RequestBuilderUtilTest {

  /**
   * StandInServer.start is given port 0 so the OS picks a free port; the URL is built from the
   * port actually bound.
   */
  private static String url(StandInServer standIn) {
    return "http://127.0.0.1:" + standIn.port();
  }

  /** A store of 12,001 traces (4,500 of them on app-big) and 4,101 projects, one archived. */
  private static JsonObject bigStore() {
    JsonObject store = StandIn.store();
    JsonArray traces = new JsonArray();
    for (int i = 0; i < 12001; i++) {
      // Indexes below 4,500 go to app-big: T0 to T4499 there, and T4500 to T12000, that is 7,501
      // traces, on app-shop; 12,001 is one more than the twelve thousand the test name gives as
      // the cap.
      traces.add(JsonParser.parseString("{\"uuid\":\"T" + i + "\",\"severity\":\"LOW\",\"app_id\":\""
          + (i < 4500 ? "app-big" : "app-shop") + "\"}"));
    }
    store.add("traces", traces);
    // app-big must be listed as an application too, because StandInServer answers an application's
    // trace path with 404 when find meets no such app_id.
    store.getAsJsonArray("applications").add(JsonParser.parseString("{\"app_id\":\"app-big\"}"));
    JsonArray projects = new JsonArray();
    for (int i = 0; i < 4101; i++) {
      // Only P7 is archived, so the 4,100 projects expected later are the 4,101 minus that one.
      projects.add(JsonParser.parseString("{\"id\":\"P" + i + "\",\"archived\":" + (i == 7)
          + ",\"critical\":0,\"high\":0,\"medium\":0,\"low\":0,\"note\":0,\"completedScans\":1}"));
    }
    store.add("projects", projects);
    return store;
  }

  @Test
  void pagingGathersEveryPageAndStopsAtTwelveThousand() throws Exception {
    StandInServer standIn = StandInServer.start(0, bigStore());
    try {
      AssessV3APIClient assess = StandIn.assess(url(standIn));
      var app = assess.getVulnerabilitiesByFilter("app-big", Map.of());
      // An empty message means 4,500 traces stay under the cap; counting distinct uuids shows each
      // of them came back across however many pages the client fetched.
      assertEquals("", app.getMessage());
      assertEquals(4500, app.getTraces().stream().map(t -> t.getUuid()).collect(Collectors.toSet()).size());

      var projects = StandIn.scan(url(standIn)).getProjects();
      // Distinct ids and no archived project show every page was read and P7 alone was left out.
      assertEquals(4100, new HashSet<>(projects.stream().map(Project::getId).collect(Collectors.toList())).size());
      assertFalse(projects.stream().anyMatch(Project::isArchived));

      var all = assess.getAllVulnerabilitiesInOrg();
      // The whole organisation holds 12,001 traces, so the result stops at the cap and its message
      // says so.
      assertEquals(Constants.MAX_EVENTS_TO_PROCESS_PER_SCHEDULER_ITERATION, all.getTraces().size());
      assertEquals(Constants.MAX_EVENTS_MESSAGE, all.getMessage());
    } finally {
      standIn.stop();
    }
  }

  @Test
  void a503IsRetriedAndTheNext200Returned() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    // Answers 503 to the first call and 200 to every later one, with the same body each time.
    HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    flaky.createContext("/", exchange -> {
      byte[] body = "{\"applications\":[{\"app_id\":\"after-retry\"}]}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(calls.incrementAndGet() == 1 ? HttpStatus.SC_SERVICE_UNAVAILABLE : HttpStatus.SC_OK, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    flaky.start();
    try {
      var apps = StandIn.assess("http://127.0.0.1:" + flaky.getAddress().getPort()).getApplications();
      assertEquals("after-retry", apps.get(0).getAppId());
      // Exactly two calls means a single retry after the 503.
      assertEquals(2, calls.get());
    } finally {
      flaky.stop(0);
    }
  }

  @Test
  void anIoErrorIsRetriedAndLogged() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The first connection is accepted and closed without an answer, which fails the client's
    // request with an I/O error; the second gets a hand-written HTTP/1.1 200.
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
      Thread serving = new Thread(() -> {
        try {
          server.accept().close();
          try (Socket second = server.accept()) {
            // One read consumes the request before the answer is written; Content-Length and
            // Connection: close tell the client where the body ends.
            second.getInputStream().read(new byte[8192]);
            String body = "{\"applications\":[{\"app_id\":\"after-retry\"}]}";
            second.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
          }
        } catch (IOException e) {
          // A Runnable can't throw IOException, so it is wrapped; a failure here ends only this
          // thread, and the client call then fails instead.
          throw new UncheckedIOException(e);
        }
      });
      serving.start();
      // System.err is swapped just before the call so the retry log line is captured; auto-flush
      // is on.
      System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
      var apps = StandIn.assess("http://127.0.0.1:" + server.getLocalPort()).getApplications();
      assertEquals("after-retry", apps.get(0).getAppId());
    } finally {
      System.setErr(err);
    }
    // Checked after System.err is restored; this holds only if the retry message is written to
    // System.err during the call.
    assertTrue(log.toString(StandardCharsets.UTF_8).contains("Retrying failed"));
  }

  @Test
  void theJvmProxySettingsCarryRequestsToAnUnresolvableHost() throws Exception {
    StandInServer standIn = StandInServer.start(0, StandIn.store());
    // The old values are kept so the finally block can put them back.
    String host = System.getProperty("http.proxyHost");
    String port = System.getProperty("http.proxyPort");
    try {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
      assertEquals(3, StandIn.assess("http://stand-in.invalid").getApplications().size());
    } finally {
      restore("http.proxyHost", host);
      restore("http.proxyPort", port);
      standIn.stop();
    }
  }

  private static void restore(String name, String value) {
    // System.setProperty throws NullPointerException for a null value, so a property that was
    // unset is cleared instead.
    if (value == null) {
      System.clearProperty(name);
    } else {
      System.setProperty(name, value);
    }
  }

  @Test
  void aTotalCountMemberMissingFromTheResponseIsInvalid() throws Exception {
    StandInServer standIn = StandInServer.start(0, StandIn.store());
    try {
      var credentials = new CredentialManager(StandIn.USER, url(standIn), StandIn.ORG, StandIn.API_KEY, StandIn.SERVICE_KEY);
      // The util is built directly, with proxy settings read from the JVM at this moment, so the
      // total member it asks for can be chosen freely.
      var util = new RequestBuilderUtil(new HttpRequestRetryHandler(ProxyTool.getProxySettings()), credentials, StandIn.DEVICE);
      String tracesUrl = url(standIn) + AssessV3APIClient.CONTRAST_API_NG + "/" + StandIn.ORG + "/orgtraces/filter";
      var e = assertThrows(CustomException.class,
          () -> util.getJsonArrayPagination("VULNERABILITIES", tracesUrl, "traces", "GET", "offset", "total.count"));
      assertEquals(DataParser.INVALID_TOTAL_COUNT, e.getMessage());
    } finally {
      standIn.stop();
    }
  }
}
