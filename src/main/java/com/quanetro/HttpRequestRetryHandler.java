/*
 * Builds Apache HttpClient instances and runs requests under a Failsafe retry policy.
 * buildDefaultClient makes a client with a 30-second connect timeout and the library's own retries
 * turned off, and adds a proxy and proxy login when those settings are given. executeReqWithRetry
 * then runs one request through the policy, retrying on IOException and on status 429, 500 or 503
 * with exponential backoff. Before each retry the onRetry hook logs the failure and drains the
 * failed response's body. The only state is the proxy settings, fixed at construction.
 */
package com.quanetro;

import static com.quanetro.Constants.MAX_RETRY_COUNT;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.ExecutionContext;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

@Slf4j
public class HttpRequestRetryHandler {

  /**
   * In milliseconds (30 seconds). It applies only to opening the connection; read time is left at
   * the library default.
   */
  private static final int CONNECTION_TIMEOUT = 30000;

  private final ProxyTool.ProxySettings proxySettings;

  /**
   * Unit for the backoff bounds in retryPolicy: the first wait is 1 second and no wait is longer
   * than 30 seconds.
   */
  private static final TimeUnit backoffDelayUnit = TimeUnit.SECONDS;

  public HttpRequestRetryHandler(ProxyTool.ProxySettings proxySettings) {
    this.proxySettings = proxySettings;
  }

  public CloseableHttpClient buildDefaultClient() {
    log.debug("requesting http client connection client open");

    // Build the HTTP client with timeout; retries are handled by the retry policy
    HttpClientBuilder clientBuilder =
        HttpClientBuilder.create()
            .setDefaultRequestConfig(setConnectionTimeout())
            .disableAutomaticRetries();

    // Check for proxy settings
    if (proxySettings != null && proxySettings.isConfigured()) {
      log.debug("Proxy settings is configured.");
      // A host given without a scheme makes HttpHost default to http for the proxy connection.
      clientBuilder.setProxy(new HttpHost(proxySettings.getHost(), proxySettings.getPort()));

      // Add proxy authentication if credentials are provided
      if (!StringUtils.isAnyBlank(proxySettings.getUsername(), proxySettings.getPassword())) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The AuthScope is limited to the proxy's host and port, so these credentials match only
        // that endpoint.
        credentialsProvider.setCredentials(
            new AuthScope(proxySettings.getHost(), proxySettings.getPort()),
            new UsernamePasswordCredentials(
                proxySettings.getUsername(), proxySettings.getPassword()));
        clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      }
    }

    // Each call returns a new client that the caller must close; RequestBuilderUtil does this per
    // request with try-with-resources.
    return clientBuilder.build();
  }

  private static RequestConfig setConnectionTimeout() {
    RequestConfig.Builder requestBuilder = RequestConfig.custom();
    return requestBuilder.setConnectTimeout(CONNECTION_TIMEOUT).build();
  }

  /**
   * Failsafe returns the last result. If the retries run out on a retryable status, such as a
   * fifth 503, that response comes back to the caller rather than an exception. If they run out on
   * an IOException, the failure is thrown out of get.
   */
  public CloseableHttpResponse executeReqWithRetry(
      CloseableHttpClient closeableHttpClient, HttpRequestBase httpRequestBase) {
    log.debug(" Executing Request with retry enabled");

    // The caller must close the returned response.
    return Failsafe.with(retryPolicy())
        .onRetry(
            (r, t, ctx) ->
                handleRetryWithOutCloseClient(
                    (CloseableHttpResponse) r, t, ctx, httpRequestBase.getURI()))
        .get(() -> closeableHttpClient.execute(httpRequestBase));
  }

  /**
   * Backoff starts at 1 second and doubles, capped at 30 seconds. With 4 retries the waits are 1,
   * 2, 4 and 8 seconds between the 5 attempts. The status predicates cast the result to
   * HttpResponse.
   */
  private RetryPolicy retryPolicy() {
    return new RetryPolicy()
        .retryOn(IOException.class)
        .retryOn(ClientProtocolException.class)
        .retryIf(
            response ->
                ((HttpResponse) response).getStatusLine().getStatusCode()
                    == HttpStatus.SC_TOO_MANY_REQUESTS)
        .retryIf(
            response ->
                ((HttpResponse) response).getStatusLine().getStatusCode()
                    == HttpStatus.SC_INTERNAL_SERVER_ERROR)
        .retryIf(
            response ->
                ((HttpResponse) response).getStatusLine().getStatusCode()
                    == HttpStatus.SC_SERVICE_UNAVAILABLE)
        .withBackoff(1, 30, backoffDelayUnit)
        .withMaxRetries(MAX_RETRY_COUNT);
  }

  /** After an I/O error there is no response: r is null and only t is logged. */
  public void handleRetryWithOutCloseClient(
      CloseableHttpResponse r, Throwable t, ExecutionContext ctx, URI uri) {

    // ctx.getExecutions() is the number of attempts made so far. The status line is logged as null
    // when the attempt threw an exception.
    log.warn(
        "Retrying failed Lookout request (retry {}) {} {}", ctx.getExecutions(), uri, r == null ? null : r.getStatusLine(), t);
    if (r != null) {
      // Draining the discarded response's body releases its pooled connection. Without this, the
      // next attempt on the same client could wait for a free connection.
      EntityUtils.consumeQuietly(r.getEntity());
    }
  }
}
