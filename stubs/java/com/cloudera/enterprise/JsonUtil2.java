// Stand-in for the product's Jackson 2 JSON helper.
package com.cloudera.enterprise;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class JsonUtil2 {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonUtil2() {
  }

  public static String valueAsString(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static <T> T valueFromString(Class<T> clazz, String json) {
    try {
      return MAPPER.readValue(json, clazz);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
