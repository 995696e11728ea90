// Stand-in for the product's HTTP client of the management server's descriptor endpoints.
package com.cloudera.cmf;

import com.cloudera.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.cloudera.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.joda.time.Duration;

/**
 * Speaks to a descriptor server with basic auth: GET {url}/fragments.json gives the fragment
 * names and hashes, GET {url}/descriptor?fragmentName=NAME gives one fragment with its hash.
 */
public class BasicScmProxy {
  private final String url;
  private final String authHeader;
  private final int timeoutMs;
  private final X509TrustManager trustManager;

  /** url is the server's base URL, such as http://localhost:9980 . */
  public BasicScmProxy(String url, String user, String password, Duration timeout,
      X509TrustManager trustManager) {
    Preconditions.checkNotNull(url);
    this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    this.authHeader = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
        (user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    this.timeoutMs = Math.toIntExact(timeout.getMillis());
    this.trustManager = trustManager;
  }

  /** Fragment wire name to current hash, as the server lists them. */
  @SuppressWarnings("unchecked")
  public Map<String, String> getFragmentHashes() throws IOException {
    return ImmutableMap.copyOf(
        (Map<String, String>) JsonUtil2.valueFromString(Map.class, get("/fragments.json")));
  }

  /** One fragment, by its wire name, with its current hash. */
  public FragmentAndHash getFragment(String fragmentName) throws IOException {
    String body = get("/descriptor?fragmentName="
        + URLEncoder.encode(fragmentName, StandardCharsets.UTF_8));
    return JsonUtil2.valueFromString(FragmentAndHash.class, body);
  }

  private String get(String pathAndQuery) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url + pathAndQuery).openConnection();
    try {
      if (conn instanceof HttpsURLConnection && trustManager != null) {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] { trustManager }, null);
        ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
      }
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
      if (authHeader != null) {
        conn.setRequestProperty("Authorization", authHeader);
      }
      int code = conn.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("GET " + url + pathAndQuery + " answered " + code);
      }
      try (InputStream in = conn.getInputStream()) {
        return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
      }
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    } finally {
      conn.disconnect();
    }
  }
}
