// Stand-in for the product's codehaus Jackson (1.x) JSON helper.
package com.cloudera.enterprise;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.codehaus.jackson.map.ObjectMapper;

public final class JsonUtil {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonUtil() {
  }

  public static <T> T valueFromString(Class<T> clazz, String json) {
    try {
      return MAPPER.readValue(json, clazz);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
