// Stand-in for the product's view binder, which fills a view's tsquery placeholders.
package com.cloudera.server.web.cmf.view;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ViewBinder {
  /**
   * Replaces every occurrence of each context key in the query by its value. Longer keys go
   * first, so a key that begins with a shorter key (say "$HOSTNAME_X" and "$HOSTNAME") is
   * replaced whole.
   */
  public String bind(String query, Map<String, String> context) {
    List<String> keys = Lists.newArrayList(context.keySet());
    keys.sort(Comparator.comparingInt(String::length).reversed());
    String bound = query;
    for (String key : keys) {
      bound = bound.replace(key, context.get(key));
    }
    return bound;
  }
}
