/*
 * Converts JSON response text or arrays into Project, Scan and Vulnerability objects. It also
 * pulls out paged item arrays and total counts by walking dot-separated paths. The list parsers
 * expect every array element to be an object, while the single parsers parse a whole body.
 * getJsonArrayPagination and getTotalCountFromResponse both read the body leniently and step
 * through the path with iterateJsonElement. That method fans out over arrays, so one path can
 * reach into every element of a list.
 */
package com.quanetro.scan;

import com.quanetro.CustomException;
import com.quanetro.scan.dto.Project;
import com.quanetro.scan.dto.Scan;
import com.quanetro.scan.dto.Vulnerability;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DataParser {

    /**
     * One Gson instance is shared by all parser instances. It is used only to read the lenient
     * reader into a tree.
     */
    private static final Gson gson = new Gson();
    public static final String INVALID_TOTAL_COUNT = "Unexpected total count response path value," +
        " Please provide the valid config.";

    public List<Project> parseResponseToProjectList(JsonArray response) {
        List<Project> projects = new ArrayList<>();
        // Each element must be a JSON object, because getAsJsonObject throws on a primitive, a
        // null or a nested array. A single bad element therefore aborts the whole list.
        for (JsonElement jsonElement : response) {
            Project project = new Project(jsonElement.getAsJsonObject());
            projects.add(project);
        }
        return projects;
    }

    public Project parseResponseToProject(String response) {
        // Throws if the body is not a JSON object, for example when it is a top-level array.
        JsonObject jsonObject = JsonParser.parseString(response).getAsJsonObject();
        if (jsonObject != null) {
            return new Project(jsonObject);
        }
        return new Project();
    }

    public List<Scan> parseResponseToScanList(JsonArray response) {
        List<Scan> scans = new ArrayList<>();
        for (JsonElement jsonElement : response) {
            Scan scan = new Scan(jsonElement.getAsJsonObject());
            scans.add(scan);
        }
        return scans;
    }

    public Scan parseResponseToScan(String response) {
        JsonObject jsonObject = JsonParser.parseString(response).getAsJsonObject();
        if (jsonObject != null) {
            return new Scan(jsonObject);
        }
        return new Scan();
    }

    public JsonArray getJsonArrayPagination(String eventResponsePath, String response) {
        JsonReader reader = new JsonReader(new StringReader(response));
        // Lenient mode lets Gson accept loosely formed JSON, such as unquoted names, instead of
        // failing.
        reader.setLenient(true);
        JsonElement jsonElement = gson.fromJson(reader, JsonElement.class);

        // With no path, the body itself must be the array. A top-level object here makes
        // getAsJsonArray throw.
        if (StringUtils.isEmpty(eventResponsePath)) {
            return jsonElement.getAsJsonArray();
        }

        // A path such as "data.items" is walked one member at a time. If "data" holds an array,
        // each of its elements is stepped into, which gives an array of their "items" values.
        String[] eventsPath = eventResponsePath.split("\\.");
        for (String pathElement : eventsPath) {
            jsonElement = iterateJsonElement(pathElement, jsonElement);
        }

        // A missing, null or empty result becomes a new empty array, so callers can iterate
        // without checks. Any other result that is not an array makes getAsJsonArray throw.
        if (Objects.isNull(jsonElement) || jsonElement.isJsonNull() ||
            jsonElement.isJsonArray() && jsonElement.getAsJsonArray().isEmpty()) {
            return new JsonArray();
        }
        return jsonElement.getAsJsonArray();
    }

    /**
     * Steps one path element down. A JSON null gives an empty array. An array gives the array of
     * its elements' results. An object without the member throws a CustomException with an empty
     * message. A primitive comes back unchanged.
     */
    public JsonElement iterateJsonElement(String pathElement, JsonElement jsonElement) {
        if (jsonElement.isJsonNull()) {
            return new JsonArray();
        }

        if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            JsonArray results = new JsonArray();
            for (JsonElement element : jsonArray) {
                // Each element is stepped into in turn. For [{"a":1},{"a":2}] and path "a", the
                // result is [1,2]. Nested arrays stay nested and are not flattened.
                results.add(iterateJsonElement(pathElement, element));
            }
            jsonElement = results;
        } else if (jsonElement.isJsonObject()) {
            if (!jsonElement.getAsJsonObject().has(pathElement)) {
                throw new CustomException("");
            }
            jsonElement = jsonElement.getAsJsonObject().get(pathElement);
        }
        return jsonElement;
    }

    public int getTotalCountFromResponse(String response, int eventSize, String totalCountPropertyName) {
        log.debug("Getting total count '{}' ", totalCountPropertyName);

        // A blank property name means the body holds no count, so the number of items already read
        // is returned as the total.
        if (StringUtils.isBlank(totalCountPropertyName)) {
            return eventSize;
        }

        JsonReader reader = new JsonReader(new StringReader(response));
        reader.setLenient(true);
        JsonElement jsonElement = gson.fromJson(reader, JsonElement.class);
        // Any failure during the walk or the blank check is logged and rethrown as a
        // CustomException with INVALID_TOTAL_COUNT. Examples are a missing member, or getAsString
        // called on an object.
        try {
            String[] totalCountPath = totalCountPropertyName.split("\\.");

            for (String pathElement : totalCountPath) {
                jsonElement = iterateJsonElement(pathElement, jsonElement);
            }

            if (Objects.isNull(jsonElement) || jsonElement.isJsonNull() ||
                (jsonElement.isJsonArray() && jsonElement.getAsJsonArray().isEmpty()) ||
                StringUtils.isBlank(jsonElement.getAsString())) {
                return 0;
            }
        } catch (Exception e) {
            log.error(INVALID_TOTAL_COUNT, e);
            throw new CustomException(INVALID_TOTAL_COUNT, e);
        }

        // The conversion runs after the try block. A string that is not a number therefore fails
        // here with Gson's own exception, not with INVALID_TOTAL_COUNT.
        return jsonElement.getAsInt();
    }

    public List<Vulnerability> parseResponseToVulnerabilityList(JsonArray response) {
        List<Vulnerability> vulnerabilities = new ArrayList<>();
        for (JsonElement jsonElement : response) {
            Vulnerability vulnerability = new Vulnerability(jsonElement.getAsJsonObject());
            vulnerabilities.add(vulnerability);
        }
        return vulnerabilities;
    }

    public Vulnerability parseResponseToVulnerability(String response) {
        JsonObject jsonObject = JsonParser.parseString(response).getAsJsonObject();
        if (jsonObject != null) {
            return new Vulnerability(jsonObject);
        }
        return new Vulnerability();
    }
}
