/*
 * Sends authenticated JSON API requests and gathers paged results into one BulkData.
 * getJsonArrayPagination drives a loop: buildEventURI adds paging parameters, getHttpRequestBase
 * picks the HTTP method, and makeApiRequest adds headers, runs the request with retries and
 * returns the body. DataParser then pulls out each page's array, and the total count from the
 * first page only. Each makeApiRequest call opens and closes its own HTTP client. A failed request
 * surfaces as CustomException, while a non-success status yields an empty body.
 */
package com.quanetro;

import static com.quanetro.Constants.API_KEY;
import static com.quanetro.Constants.APPLICATION_JSON;
import static com.quanetro.Constants.ARCHIVED;
import static com.quanetro.Constants.MAX_EVENTS_MESSAGE;
import static com.quanetro.Constants.MAX_EVENTS_TO_PROCESS_PER_SCHEDULER_ITERATION;
import static com.quanetro.Constants.OFFSET;
import static com.quanetro.Constants.PROJECT;
import static com.quanetro.Constants.VULNERABILITIES;

import com.quanetro.error.ApiErrorHandler;
import com.quanetro.scan.DataParser;
import com.google.gson.JsonArray;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

@Slf4j
public class RequestBuilderUtil {

  /**
   * The two handlers passed in are shared by every request; errorHandler and dataParser are
   * created in the constructor, one per instance.
   */
  private HttpRequestRetryHandler httpRequestRetryHandler;
  private CredentialManager credentialManager;
  private ApiErrorHandler errorHandler;
  private DataParser dataParser;
  private DeviceDetails deviceDetails;
  private static final String USER_AGENT = "User-Agent";

  public RequestBuilderUtil(
          HttpRequestRetryHandler httpRequestRetryHandler,
          CredentialManager credentialManager,
          DeviceDetails deviceDetails) {
    this.httpRequestRetryHandler = httpRequestRetryHandler;
    this.credentialManager = credentialManager;
    this.errorHandler = new ApiErrorHandler();
    this.deviceDetails = deviceDetails;
    this.dataParser = new DataParser();
  }

  public CloseableHttpClient getHttpClient() {
    return httpRequestRetryHandler.buildDefaultClient();
  }

  /**
   * Example: "/projects" with type PROJECT, pageValue 0, limit 2000 and default paging gives
   * "/projects?archived=false&page=0&size=2000". With paginationType "offset" the tail becomes
   * offset=0&limit=2000.
   */
  public URI buildEventURI(
          String url, Integer pageValue, Integer limitValue, String paginationType, String type) {
    try {
      URIBuilder uri = new URIBuilder(url);

      if (StringUtils.equalsIgnoreCase(type, PROJECT)) {
        uri.addParameter(ARCHIVED, "false");
      }
      if (OFFSET.equalsIgnoreCase(paginationType)) {
        uri.addParameter(Constants.OFFSET, String.valueOf(pageValue));
        uri.addParameter("limit", String.valueOf(limitValue));
      } else { // Default
        uri.addParameter("page", String.valueOf(pageValue));
        uri.addParameter("size", String.valueOf(limitValue));
      }
      return uri.build();
    } catch (URISyntaxException e) {
      // Wraps the syntax error with its message in the text and the syntax exception's own cause
      // as the cause.
      throw new CustomException("Unable to fetch the vulnerabilities "+e.getMessage(), e.getCause());
    }
  }

  /**
   * API key, User-Agent and Authorization are set only when API key, username and service key are
   * all non-blank. The Authorization value is bare Base64 of "username:serviceKey", for example
   * "u:k" becomes "dTpr", with no scheme prefix.
   */
  private void addDefaultHeader(HttpRequestBase requestBase) {
    if (!StringUtils.isAnyBlank(
            credentialManager.getApiKey(),
            credentialManager.getUsername(),
            credentialManager.getServiceKey())) {
      requestBase.setHeader(API_KEY, credentialManager.getApiKey());
      requestBase.setHeader(USER_AGENT, deviceDetails.getDeviceDetails());
      requestBase.setHeader(
              "Authorization",
              Base64.getEncoder()
                      .encodeToString(
                              (credentialManager.getUsername() + ":" + credentialManager.getServiceKey())
                                      .getBytes(StandardCharsets.UTF_8)));
    }
    // Content-Type is set on every request, including GETs and requests without credentials.
    requestBase.setHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON);
  }

  private CloseableHttpResponse executeRequest(
          CloseableHttpClient httpClient, HttpRequestBase request) {
    if (request.containsHeader(USER_AGENT)) {
      log.info("request agent information " + request.getHeaders(USER_AGENT));
    } else {
      log.info("No Agent");
    }
    return httpRequestRetryHandler.executeReqWithRetry(httpClient, request);
  }

  /**
   * Changes the request passed in by setting headers on it. Returns the body for 200 or 201. Other
   * statuses go to the error handler and return an empty string. Any exception, including a retry
   * failure, becomes a CustomException holding the original exception's cause.
   */
  public String makeApiRequest(final HttpRequestBase httpRequestBase) {
    try (CloseableHttpClient httpclient = getHttpClient()) {
      addDefaultHeader(httpRequestBase);
      // Http call
      try (CloseableHttpResponse httpResponse = executeRequest(httpclient, httpRequestBase)) {
        int responseStatus = httpResponse.getStatusLine().getStatusCode();
        // The body must be read here, while the response is still open; the try-with-resources
        // closes it right after this block.
        String response = EntityUtils.toString(httpResponse.getEntity());
        if (responseStatus == HttpStatus.SC_OK || responseStatus == HttpStatus.SC_CREATED) {
          return response;
        }
        errorHandler.logCommonErrors(responseStatus, response);
      }
      // The empty string tells callers the status was not a success; getJsonArrayPagination passes
      // it on to DataParser as it stands.
      return "";
    } catch (Exception e) {
      log.warn("Unable to fetch API response", e);
      throw new CustomException("Unable to make the API request call", e.getCause());
    }
  }

  /**
   * Starts at page or offset 0 and asks for up to 2000 records per request. Pages are fetched
   * until one comes back empty, the fetched count reaches the first page's total, or, for type
   * VULNERABILITIES, the 12000-record cap is reached.
   */
  public BulkData getJsonArrayPagination(
          String type,
          String baseUrl,
          String eventResponsePath,
          String httpMethod,
          String paginationType,
          String totalCountPropertyName) {

    int paginationParam = 0; // Page or OFFSET
    int paginationLimit = 2000; // LIMIT or Size

    JsonArray responseJsonArray = new JsonArray();
    JsonArray responseArray;
    int eventCount = 0;
    int totalCount = 0;
    do {
      URI url = buildEventURI(baseUrl, paginationParam, paginationLimit, paginationType, type);

      // get HTTP request base
      HttpRequestBase httpRequestBase = getHttpRequestBase(httpMethod, url);

      // Make the API request
      String response = makeApiRequest(httpRequestBase);

      // Parse the response
      responseArray = dataParser.getJsonArrayPagination(eventResponsePath, response);
      // The page is appended before the empty-result check, so an empty first page adds nothing.
      responseJsonArray.addAll(responseArray);
      if (eventCount == 0) {
        // The total is read from the first response only, and the first page's size is passed
        // along with it. If the total is 0 or less, the loop ends after one page.
        totalCount =
                dataParser.getTotalCountFromResponse(
                        response, responseArray.size(), totalCountPropertyName);
      }
      // No events found
      if (responseArray.size() == 0 && eventCount == 0) {
        log.info("No Events found.");
        // An empty first page returns that empty array with no message.
        return new BulkData("", responseArray);
      }

      // Increment the pageValue for the next page
      if (OFFSET.equalsIgnoreCase(paginationType)) {
        // The offset moves by the page size, 0, 2000, 4000 and so on, while page mode counts 0, 1,
        // 2.
        paginationParam += paginationLimit; // limit
      } else { // default page
        paginationParam += 1;
      }
      eventCount += responseArray.size();

    } while ((!StringUtils.equalsIgnoreCase(type, VULNERABILITIES)  || eventCount< MAX_EVENTS_TO_PROCESS_PER_SCHEDULER_ITERATION)
            && (responseArray.size() > 0) && (eventCount < totalCount)); // Continue until the last page
    // Limiting too many events getting fetched
    if (StringUtils.equalsIgnoreCase(type, VULNERABILITIES)
            && eventCount >= MAX_EVENTS_TO_PROCESS_PER_SCHEDULER_ITERATION) {
      return new BulkData(MAX_EVENTS_MESSAGE, responseJsonArray);
    }
    return new BulkData("", responseJsonArray);
  }

  /**
   * Only PUT and POST, in any case, are matched; any other value, including null, gives a GET. No
   * request body is attached.
   */
  private HttpRequestBase getHttpRequestBase(String httpMethod, URI url) {
    HttpRequestBase httpRequestBase;
    if ("PUT".equalsIgnoreCase(httpMethod)) {
      httpRequestBase =new HttpPut(url.toString());
    } else if ("POST".equalsIgnoreCase(httpMethod)) {
       httpRequestBase = new HttpPost(url.toString());
    } else {
       httpRequestBase = new HttpGet(url.toString());
    }
    return httpRequestBase;
  }


}
