package com.quanetro.stub;

import com.quanetro.assess.v3.AssessV3APIClient;
import com.quanetro.scan.ScanAPIClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.http.HttpStatus;

/**
 * STAND-IN, not the real platform: a small local replacement for the security platform's server
 * (its Assess API and Scan API), which can't be had here. It serves the paths the two clients call,
 * on 127.0.0.1 only, and computes every answer from one JSON store (see stubs/data.json). Tag and
 * status changes stay in memory while it runs. Start: StandInServer PORT DATA_FILE.
 */
public class StandInServer {

  private static final List<String> SEVERITIES = List.of("CRITICAL", "HIGH", "MEDIUM", "LOW", "NOTE");
  private static final Set<String> PAGING = Set.of("offset", "limit", "page", "size", "sort");
  /** Trace members that only their own detail paths serve. */
  private static final List<String> TRACE_DETAILS = List.of("story", "how_to_fix", "http_request", "events");

  private final JsonObject store;
  private final HttpServer server;

  /** An answer with its status; thrown to end a request early with an error. */
  static class Reply extends RuntimeException {
    final int status;
    final JsonElement body;

    Reply(int status, JsonElement body) {
      super(null, null, false, false);
      this.status = status;
      this.body = body;
    }

    static Reply error(int status, String message) {
      JsonObject body = new JsonObject();
      body.addProperty("success", false);
      body.add("messages", strings(List.of(message)));
      return new Reply(status, body);
    }
  }

  private StandInServer(int port, JsonObject store) throws IOException {
    this.store = store;
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    this.server.createContext("/", this::handle);
    this.server.start();
  }

  public static StandInServer start(int port, JsonObject store) throws IOException {
    return new StandInServer(port, store);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    JsonObject store = JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject();
    StandInServer standIn = start(Integer.parseInt(args[0]), store);
    System.out.println("Stand-in server listening on http://127.0.0.1:" + standIn.port());
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      checkCredentials(exchange);
      String path = exchange.getRequestURI().getRawPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
      String method = exchange.getRequestMethod();
      if (path.startsWith(AssessV3APIClient.CONTRAST_API_NG + "/")) {
        reply = new Reply(HttpStatus.SC_OK, assess(method, segments(path, AssessV3APIClient.CONTRAST_API_NG), query, body));
      } else if (path.startsWith(ScanAPIClient.CONTRAST_API_SAST + "/")) {
        reply = new Reply(HttpStatus.SC_OK, scan(method, segments(path, ScanAPIClient.CONTRAST_API_SAST), query));
      } else {
        throw Reply.error(HttpStatus.SC_NOT_FOUND, "No such path");
      }
    } catch (Reply r) {
      reply = r;
    }
    byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(reply.status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private void checkCredentials(HttpExchange exchange) {
    JsonObject credentials = store.getAsJsonObject("credentials");
    String expected = Base64.getEncoder().encodeToString(
        (text(credentials, "username") + ":" + text(credentials, "serviceKey")).getBytes(StandardCharsets.UTF_8));
    if (!text(credentials, "apiKey").equals(exchange.getRequestHeaders().getFirst("API-Key"))
        || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      throw Reply.error(HttpStatus.SC_UNAUTHORIZED, "Unauthorized");
    }
  }

  /** The path after the base, in its parts; repeated slashes count as one. */
  private static List<String> segments(String path, String base) {
    List<String> parts = new ArrayList<>();
    for (String part : path.substring(base.length()).split("/")) {
      if (!part.isEmpty()) {
        parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
      }
    }
    return parts;
  }

  private static Map<String, List<String>> query(String rawQuery) {
    Map<String, List<String>> params = new LinkedHashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] nameValue = pair.split("=", 2);
        params.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
            .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return params;
  }

  private static boolean route(String method, List<String> parts, String wantedMethod, String... pattern) {
    if (!method.equals(wantedMethod) || parts.size() != pattern.length) {
      return false;
    }
    for (int i = 0; i < pattern.length; i++) {
      if (!pattern[i].equals("*") && !pattern[i].equals(parts.get(i))) {
        return false;
      }
    }
    return true;
  }

  private void checkOrganization(String key) {
    if (!key.equals(text(store.getAsJsonObject("organization"), "organization_uuid"))) {
      throw Reply.error(HttpStatus.SC_FORBIDDEN, "Forbidden for organization " + key);
    }
  }

  private JsonElement assess(String method, List<String> p, Map<String, List<String>> query, String body) {
    if (route(method, p, "GET", "profile", "organizations", "*")) {
      checkOrganization(p.get(2));
      return wrap("organization", store.get("organization"));
    }
    if (route(method, p, "GET", "organizations", "*", "applications", "*", "agent-sessions", "latest")) {
      checkOrganization(p.get(1));
      find("applications", "app_id", p.get(3));
      JsonObject latest = new JsonObject();
      for (JsonObject session : records("agent_sessions", "app_id", p.get(3))) {
        if (!latest.has("created") || session.get("created").getAsLong() > latest.get("created").getAsLong()) {
          latest = session;
        }
      }
      return wrap("agentSession", latest);
    }
    checkOrganization(p.isEmpty() ? "" : p.get(0));
    if (route(method, p, "GET", "*", "applications") || route(method, p, "GET", "*", "applications", "filter")) {
      return page(store.getAsJsonArray("applications"), query, "applications", null);
    }
    if (route(method, p, "GET", "*", "orgtraces", "filter")) {
      return traceList(store.getAsJsonArray("traces"), query);
    }
    if (route(method, p, "GET", "*", "traces", "*", "filter")) {
      find("applications", "app_id", p.get(2));
      return traceList(array(records("traces", "app_id", p.get(2))), query);
    }
    if (route(method, p, "GET", "*", "servers", "filter")) {
      List<String> ids = query.remove("applicationsIds");
      if (ids != null) {
        query.put("app_id", ids);
      }
      return page(store.getAsJsonArray("servers"), query, "servers", null);
    }
    if (route(method, p, "GET", "*", "traces", "*", "filter", "appversiontags", "listing")) {
      find("applications", "app_id", p.get(2));
      Map<String, Integer> counts = new LinkedHashMap<>();
      for (JsonObject trace : records("traces", "app_id", p.get(2))) {
        for (String tag : list(trace.get("app_version_tags"))) {
          counts.merge(tag, 1, Integer::sum);
        }
      }
      JsonArray filters = new JsonArray();
      counts.forEach((tag, count) -> filters.add(counted(tag, count, "keycode", "label")));
      return wrap("filters", filters);
    }
    if (route(method, p, "GET", "*", "traces", "*", "story")) {
      return wrap("story", find("traces", "uuid", p.get(2)).get("story"));
    }
    if (route(method, p, "GET", "*", "traces", "*", "recommendation")) {
      return member(find("traces", "uuid", p.get(2)), "how_to_fix", new JsonObject());
    }
    if (route(method, p, "GET", "*", "traces", "*", "httprequest")) {
      JsonElement request = find("traces", "uuid", p.get(2)).get("http_request");
      if (request == null || request.isJsonNull()) {
        return wrap("messages", strings(List.of("No HTTP info")));
      }
      return wrap("http_request", request);
    }
    if (route(method, p, "GET", "*", "traces", "*", "events", "summary")) {
      return wrap("events", member(find("traces", "uuid", p.get(2)), "events", new JsonArray()));
    }
    if (route(method, p, "GET", "*", "tags", "traces")) {
      Set<String> tags = new LinkedHashSet<>();
      for (JsonElement trace : store.getAsJsonArray("traces")) {
        tags.addAll(list(trace.getAsJsonObject().get("tags")));
      }
      return wrap("tags", strings(tags));
    }
    if (route(method, p, "GET", "*", "tags", "traces", "trace", "*")) {
      return wrap("tags", member(find("traces", "uuid", p.get(4)), "tags", new JsonArray()));
    }
    if (route(method, p, "PUT", "*", "tags", "traces", "bulk")) {
      JsonObject request = jsonBody(body, "traces_uuid", "tags");
      List<JsonObject> traces = findAll(request.getAsJsonArray("traces_uuid"));
      for (JsonObject trace : traces) {
        Set<String> tags = new LinkedHashSet<>(list(trace.get("tags")));
        tags.addAll(list(request.get("tags")));
        trace.add("tags", strings(tags));
      }
      return wrap("messages", strings(List.of("Tags added to " + traces.size() + " vulnerabilities")));
    }
    if (route(method, p, "PUT", "*", "orgtraces", "mark")) {
      JsonObject request = jsonBody(body, "traces", "status");
      List<JsonObject> traces = findAll(request.getAsJsonArray("traces"));
      String status = request.get("status").getAsString();
      traces.forEach(trace -> trace.addProperty("status", status));
      return wrap("messages", strings(List.of(traces.size() + " vulnerabilities marked as " + status)));
    }
    if (route(method, p, "POST", "*", "metadata", "session", "*", "filters")) {
      find("applications", "app_id", p.get(3));
      JsonObject request = jsonBody(body);
      Map<String, List<String>> members = new LinkedHashMap<>();
      request.entrySet().forEach(e -> members.put(e.getKey(), list(e.getValue())));
      Map<String, Map<String, Integer>> fields = new LinkedHashMap<>();
      for (JsonElement trace : filter(array(records("traces", "app_id", p.get(3))), members)) {
        JsonElement metadata = trace.getAsJsonObject().get("session_metadata");
        if (metadata != null && metadata.isJsonObject()) {
          metadata.getAsJsonObject().entrySet().forEach(e -> fields
              .computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>())
              .merge(e.getValue().getAsString(), 1, Integer::sum));
        }
      }
      JsonArray filters = new JsonArray();
      fields.forEach((label, values) -> {
        JsonObject field = new JsonObject();
        field.addProperty("id", label);
        field.addProperty("label", label);
        field.addProperty("fieldType", "STRING");
        JsonArray valueArray = new JsonArray();
        values.forEach((value, count) -> valueArray.add(counted(value, count, "value")));
        field.add("values", valueArray);
        filters.add(field);
      });
      return wrap("filters", filters);
    }
    throw Reply.error(HttpStatus.SC_NOT_FOUND, "No such path");
  }

  private JsonElement scan(String method, List<String> p, Map<String, List<String>> query) {
    if (p.size() < 3 || !p.get(0).equals("organizations") || !p.get(2).equals("projects")) {
      throw Reply.error(HttpStatus.SC_NOT_FOUND, "No such path");
    }
    checkOrganization(p.get(1));
    if (route(method, p, "GET", "*", "*", "projects")) {
      return page(store.getAsJsonArray("projects"), query, "content", "totalElements");
    }
    if (p.size() < 4) {
      throw Reply.error(HttpStatus.SC_NOT_FOUND, "No such path");
    }
    JsonObject project = find("projects", "id", p.get(3));
    if (route(method, p, "GET", "*", "*", "*", "*")) {
      return project;
    }
    if (route(method, p, "GET", "*", "*", "*", "*", "scans")) {
      return page(array(records("scans", "projectId", p.get(3))), query, "content", "totalElements");
    }
    if (route(method, p, "GET", "*", "*", "*", "*", "scans", "*")) {
      return inProject(find("scans", "id", p.get(5)), p.get(3));
    }
    if (route(method, p, "GET", "*", "*", "*", "*", "results", "info")) {
      return page(array(records("results", "projectId", p.get(3))), query, "content", "totalElements");
    }
    if (route(method, p, "GET", "*", "*", "*", "*", "results", "*")) {
      return inProject(find("results", "id", p.get(5)), p.get(3));
    }
    throw Reply.error(HttpStatus.SC_NOT_FOUND, "No such path");
  }

  private static JsonObject inProject(JsonObject record, String projectId) {
    if (!projectId.equals(text(record, "projectId"))) {
      throw Reply.error(HttpStatus.SC_NOT_FOUND, "Not found in project " + projectId);
    }
    return record;
  }

  /** A page of traces without their detail members, with how many match. */
  private static JsonObject traceList(JsonArray traces, Map<String, List<String>> query) {
    JsonObject result = page(traces, query, "traces", "count");
    JsonArray listed = new JsonArray();
    for (JsonElement trace : result.getAsJsonArray("traces")) {
      JsonObject copy = trace.getAsJsonObject().deepCopy();
      TRACE_DETAILS.forEach(copy::remove);
      listed.add(copy);
    }
    result.add("traces", listed);
    return result;
  }

  /**
   * Filters and sorts the records, then takes the page that offset/limit or page/size ask for;
   * adds how many match under totalName unless it is null.
   */
  private static JsonObject page(JsonArray records, Map<String, List<String>> query, String itemsName, String totalName) {
    List<JsonElement> matching = filter(records, query).asList();
    String sort = first(query, "sort");
    if (sort != null) {
      matching = new ArrayList<>(matching);
      matching.sort(Comparator.comparing(record -> sortKey(record.getAsJsonObject().get(sort), sort)));
    }
    int from = 0;
    int size = matching.size();
    if (first(query, "offset") != null || first(query, "limit") != null) {
      from = number(query, "offset", 0);
      size = number(query, "limit", size);
    } else if (first(query, "page") != null || first(query, "size") != null) {
      size = number(query, "size", size);
      from = number(query, "page", 0) * size;
    }
    JsonArray items = new JsonArray();
    matching.stream().skip(from).limit(size).forEach(items::add);
    JsonObject result = new JsonObject();
    result.add(itemsName, items);
    if (totalName != null) {
      result.addProperty(totalName, matching.size());
    }
    return result;
  }

  private static String sortKey(JsonElement member, String name) {
    String value = member == null || member.isJsonNull() ? "" : member.toString().replace("\"", "");
    if (name.equalsIgnoreCase("severity") && SEVERITIES.contains(value.toUpperCase())) {
      return String.valueOf(SEVERITIES.indexOf(value.toUpperCase()));
    }
    if (member != null && member.isJsonPrimitive() && member.getAsJsonPrimitive().isNumber()) {
      return String.format("%020.4f", member.getAsDouble());
    }
    return value.toLowerCase();
  }

  /**
   * Keeps the records whose member of each parameter's name equals one of its comma-separated
   * values, ignoring case; a parameter that names no member of these records is ignored.
   */
  private static JsonArray filter(JsonArray records, Map<String, List<String>> query) {
    Map<String, List<String>> active = new LinkedHashMap<>(query);
    active.keySet().removeIf(name -> PAGING.contains(name) || !anyHas(records, name));
    JsonArray kept = new JsonArray();
    for (JsonElement record : records) {
      boolean keep = true;
      for (Map.Entry<String, List<String>> param : active.entrySet()) {
        List<String> values = list(record.getAsJsonObject().get(param.getKey()));
        keep &= param.getValue().stream().flatMap(v -> Arrays.stream(v.split(",")))
            .anyMatch(wanted -> values.stream().anyMatch(v -> v.equalsIgnoreCase(wanted.trim())));
      }
      if (keep) {
        kept.add(record);
      }
    }
    return kept;
  }

  private static boolean anyHas(JsonArray records, String name) {
    for (JsonElement record : records) {
      if (record.getAsJsonObject().has(name)) {
        return true;
      }
    }
    return false;
  }

  private List<JsonObject> records(String collection, String member, String value) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonElement record : store.getAsJsonArray(collection)) {
      if (value.equals(text(record.getAsJsonObject(), member))) {
        found.add(record.getAsJsonObject());
      }
    }
    return found;
  }

  private JsonObject find(String collection, String member, String value) {
    List<JsonObject> found = records(collection, member, value);
    if (found.isEmpty()) {
      throw Reply.error(HttpStatus.SC_NOT_FOUND, "No " + collection + " with " + member + " " + value);
    }
    return found.get(0);
  }

  private List<JsonObject> findAll(JsonArray uuids) {
    List<JsonObject> traces = new ArrayList<>();
    uuids.forEach(uuid -> traces.add(find("traces", "uuid", uuid.getAsString())));
    return traces;
  }

  /** The body as a JSON object holding the named members, else 400. */
  private static JsonObject jsonBody(String body, String... required) {
    JsonObject request;
    try {
      request = JsonParser.parseString(body).getAsJsonObject();
    } catch (RuntimeException e) {
      throw Reply.error(HttpStatus.SC_BAD_REQUEST, "The body is not the JSON asked for");
    }
    for (String name : required) {
      if (!request.has(name) || request.get(name).isJsonNull()) {
        throw Reply.error(HttpStatus.SC_BAD_REQUEST, "Missing " + name);
      }
    }
    return request;
  }

  /** A member's values as text: each element of an array, else the one value. */
  private static List<String> list(JsonElement element) {
    List<String> values = new ArrayList<>();
    if (element != null && element.isJsonArray()) {
      element.getAsJsonArray().forEach(e -> values.add(e.getAsString()));
    } else if (element != null && element.isJsonPrimitive()) {
      values.add(element.getAsString());
    }
    return values;
  }

  private static String text(JsonObject object, String member) {
    JsonElement element = object.get(member);
    return element == null || element.isJsonNull() ? "" : element.getAsString();
  }

  private static JsonElement member(JsonObject object, String name, JsonElement otherwise) {
    return object.has(name) && !object.get(name).isJsonNull() ? object.get(name) : otherwise;
  }

  private static String first(Map<String, List<String>> query, String name) {
    return query.containsKey(name) ? query.get(name).get(0) : null;
  }

  private static int number(Map<String, List<String>> query, String name, int otherwise) {
    try {
      return first(query, name) == null ? otherwise : Integer.parseInt(first(query, name));
    } catch (NumberFormatException e) {
      throw Reply.error(HttpStatus.SC_BAD_REQUEST, "Not a number: " + name);
    }
  }

  private static JsonArray array(List<JsonObject> records) {
    JsonArray array = new JsonArray();
    records.forEach(array::add);
    return array;
  }

  private static JsonArray strings(Iterable<String> values) {
    JsonArray array = new JsonArray();
    values.forEach(array::add);
    return array;
  }

  /** An object holding the value under each of the keys, and its count. */
  private static JsonObject counted(String value, int count, String... keys) {
    JsonObject object = new JsonObject();
    for (String key : keys) {
      object.addProperty(key, value);
    }
    object.addProperty("count", count);
    return object;
  }

  private static JsonObject wrap(String name, JsonElement value) {
    JsonObject object = new JsonObject();
    object.add(name, value == null ? new JsonObject() : value);
    return object;
  }
}
