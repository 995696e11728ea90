// Stand-in for the product's chart plot: a titled tsquery.
package com.cloudera.server.web.cmf.charts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/** One chart of a view: a title and the tsquery that fills it (possibly with placeholders). */
public class Plot {
  private final String title;
  private final String tsquery;

  @JsonCreator
  public Plot(@JsonProperty("title") String title, @JsonProperty("tsquery") String tsquery) {
    this.title = title;
    this.tsquery = Preconditions.checkNotNull(tsquery, "Plot %s has no tsquery", title);
  }

  public String getTitle() {
    return title;
  }

  public String getTsquery() {
    return tsquery;
  }

  @Override
  public String toString() {
    return title + ": " + tsquery;
  }
}
