// Stand-in for the product's hashing helper.
package com.cloudera.enterprise;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class HashUtil {
  private HashUtil() {
  }

  /** The SHA-256 of the string's UTF-8 bytes, in URL-safe base64 without padding. */
  public static String calculateHashAsURLSafeString(String value)
      throws NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
  }
}
