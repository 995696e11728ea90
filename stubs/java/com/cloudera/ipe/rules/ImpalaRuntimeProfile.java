// Stand-in for the product's parsed Impala query runtime profile.
package com.cloudera.ipe.rules;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * One Impala query profile. Encoded, a profile is the base64 text of its zlib-compressed form;
 * decoded, it is an indented "key: value" tree whose first line is "Query (id=<query id>):" and
 * whose summary holds lines such as "Start Time:", "End Time:", "Query State:", "User:" and
 * "Sql Statement:".
 */
public class ImpalaRuntimeProfile {
  private static final Pattern QUERY_ID = Pattern.compile("^Query \\(id=([^)]+)\\):");

  private final String text;
  private final String queryId;
  private final String serviceName;
  private final String hostname;

  /** Decodes a profile; an IOException says the bytes are not an encoded profile. */
  public ImpalaRuntimeProfile(byte[] encodedProfile, String serviceName, String hostname)
      throws IOException {
    Preconditions.checkNotNull(encodedProfile);
    byte[] compressed;
    try {
      compressed = Base64.getDecoder().decode(encodedProfile);
    } catch (IllegalArgumentException e) {
      throw new IOException("Profile is not base64", e);
    }
    this.text = decompress(compressed);
    Matcher m = QUERY_ID.matcher(text);
    if (!m.find()) {
      throw new IOException("Profile does not start with a query id");
    }
    this.queryId = m.group(1);
    this.serviceName = serviceName;
    this.hostname = hostname;
  }

  /** The profile text of zlib-compressed bytes. */
  public static String decompress(byte[] compressed) throws IOException {
    try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
      return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }
  }

  /** The zlib-compressed bytes of a profile text. */
  public static byte[] compress(String text) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (OutputStream out = new DeflaterOutputStream(bytes)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  public String getText() {
    return text;
  }

  public String getQueryId() {
    return queryId;
  }

  /** The value of the first "key: value" line of that key, or null. */
  public String getValue(String key) {
    for (String line : text.split("\n")) {
      String trimmed = line.trim();
      if (trimmed.startsWith(key + ":")) {
        return trimmed.substring(key.length() + 1).trim();
      }
    }
    return null;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getHostname() {
    return hostname;
  }
}
