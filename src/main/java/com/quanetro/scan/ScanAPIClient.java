/*
 * Reads projects, scans and vulnerability results from a SAST REST API scoped to one organisation,
 * and returns DTOs built by DataParser. Each method first builds a URL under the organisation. A
 * single-item method then sends a GET and parses the one JSON object it gets back. A list method
 * instead hands the URL to RequestBuilderUtil's pagination and parses the collected array into a
 * list. The credentials, organisation key and base URL are fixed at construction and shared by
 * every call.
 */
package com.quanetro.scan;

import com.quanetro.BulkData;
import com.quanetro.CredentialManager;
import com.quanetro.CustomException;
import com.quanetro.DeviceDetails;
import com.quanetro.HttpRequestRetryHandler;
import com.quanetro.ProxyTool;
import com.quanetro.RequestBuilderUtil;
import com.quanetro.scan.dto.Project;
import com.quanetro.scan.dto.ProjectVulnerabilities;
import com.quanetro.scan.dto.Scan;
import com.quanetro.scan.dto.Vulnerability;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

public class ScanAPIClient {

    /**
     * Appended to the credential manager's base URL, so every endpoint path below starts under
     * this prefix.
     */
    public static final String CONTRAST_API_SAST = "/Contrast/api/sast";
    private String organisationKey;
    private String baseUrl;
    private CredentialManager credentialManager;
    private DataParser dataParser;
    private DeviceDetails deviceDetails;

    /**
     * The organisation key and base URL are read back from the CredentialManager rather than taken
     * from the raw arguments. Whatever values it returns are the ones every URL uses.
     */
    public ScanAPIClient(String username, String baseUrl, String organisationKey, String apiKey, String serviceKey, DeviceDetails deviceDetails) {
        this.credentialManager = new CredentialManager(username, baseUrl, organisationKey, apiKey, serviceKey);
        this.organisationKey = credentialManager.getOrganisationKey();
        this.baseUrl = credentialManager.getBaseUrl() + CONTRAST_API_SAST;
        this.dataParser = new DataParser();
        this.deviceDetails = deviceDetails;
    }

    /**
     * Builds a new retry handler and request builder on every call, so proxy settings are read
     * again for each request. It is package-private rather than private, so a subclass in the same
     * package can replace it.
     */
    RequestBuilderUtil getRequestBuilderUtilInstance() {
        HttpRequestRetryHandler httpRequestRetryHandler = new HttpRequestRetryHandler(ProxyTool.getProxySettings());
        return new RequestBuilderUtil(httpRequestRetryHandler, credentialManager, deviceDetails);
    }

    private HttpGet createGetRequest(String url) {
        return new HttpGet(url);
    }

    public List<Project> getProjects() {
        String url = baseUrl + "/organizations/" + organisationKey + "/projects";
        // The literal arguments pass through to the pagination call unchanged. Only the collected
        // array from the returned BulkData is parsed here.
        BulkData response = getRequestBuilderUtilInstance().getJsonArrayPagination("PROJECT", url, "content", "GET", "PAGE", "totalElements");
        return dataParser.parseResponseToProjectList(response.getJsonArray());
    }

    public Project getProjectById(String projectId) {
        // For organisation key ORG1 and project id P7, this yields the base URL followed by
        // "/organizations/ORG1/projects/P7". The id is concatenated as given, with no encoding.
        String url = baseUrl + "/organizations/" + organisationKey + "/projects/" + projectId;
        HttpGet httpGet = createGetRequest(url);
        // The returned body is parsed whole, so it must be a single JSON object.
        String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
        return dataParser.parseResponseToProject(response);
    }

    public List<Scan> getScans(String projectId) {
        String url = baseUrl + "/organizations/" + organisationKey + "/projects/" + projectId + "/scans";
        BulkData response = getRequestBuilderUtilInstance().getJsonArrayPagination("PROJECT", url, "content", "GET", "PAGE", "totalElements");
        return dataParser.parseResponseToScanList(response.getJsonArray());
    }

    public Scan getScanById(String projectId, String scanId) {
        // Adds "/scans/" and the scan id under the project path, so both ids must belong together
        // for the lookup to match.
        String url = baseUrl + "/organizations/" + organisationKey + "/projects/" + projectId + "/scans/" + scanId;
        HttpGet httpGet = createGetRequest(url);
        String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
        return dataParser.parseResponseToScan(response);
    }

    public List<Project> getProjectByFilter(Map<String, String> filter) {
        String url = baseUrl + "/organizations/" + organisationKey + "/projects";
        try {
            URIBuilder uri = new URIBuilder(url);
            // Each map entry becomes an encoded query parameter, in the map's iteration order. An
            // empty map leaves the URL with no query string.
            for (Map.Entry<String, String> entry : filter.entrySet()) {
                uri.addParameter(entry.getKey(), entry.getValue());
            }
            BulkData response = getRequestBuilderUtilInstance().getJsonArrayPagination("PROJECT", uri.toString(), "content", "GET", "PAGE", "totalElements");
            return dataParser.parseResponseToProjectList(response.getJsonArray());
        } catch (URISyntaxException e) {
            // A malformed URL is rethrown as a CustomException. It passes the exception's cause,
            // not the exception itself.
            throw new CustomException("Unable to fetch projects ", e.getCause());
        }
    }

    public ProjectVulnerabilities getVulnerabilityByProjectIdWithFilter(String projectId, Map<String, String> filter) {
        String url = baseUrl + "/organizations/" + organisationKey + "/projects/" + projectId + "/results/info";
        try {
            URIBuilder uri = new URIBuilder(url);
            for (Map.Entry<String, String> entry : filter.entrySet()) {
                uri.addParameter(entry.getKey(), entry.getValue());
            }
            // Uses the same pagination call as the project lists but under a "VULNERABILITIES"
            // label, against the project's "/results/info" path.
            BulkData response = getRequestBuilderUtilInstance().getJsonArrayPagination("VULNERABILITIES", uri.toString(), "content", "GET", "PAGE", "totalElements");
            List<Vulnerability> vulnerabilities = dataParser.parseResponseToVulnerabilityList(response.getJsonArray());
            // The BulkData message is kept next to the parsed list, so the caller receives both in
            // one object.
            return new ProjectVulnerabilities(response.getMessage(), vulnerabilities);
        } catch (URISyntaxException e) {
            throw new CustomException("Unable to fetch projects ", e.getCause());
        }
    }

    public Vulnerability getVulnerabilityByVulId(String projectId, String vulId) {
        String url = baseUrl + "/organizations/" + organisationKey + "/projects/" + projectId + "/results/" + vulId;
        HttpGet httpGet = createGetRequest(url);
        // Like the other single-item lookups, this sends one GET and expects one JSON object for
        // the vulnerability.
        String response = getRequestBuilderUtilInstance().makeApiRequest(httpGet);
        return dataParser.parseResponseToVulnerability(response);
    }
}
