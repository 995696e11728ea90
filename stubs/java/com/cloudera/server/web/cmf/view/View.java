// Stand-in for the product's dashboard view: a named list of plots.
package com.cloudera.server.web.cmf.view;

import com.cloudera.server.web.cmf.charts.Plot;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A named dashboard of plots. Equality is identity: each view is loaded once, so the same view
 * reached through different listings is the same object.
 */
public class View {
  private final String name;
  private final List<Plot> plots;

  public View(String name, List<Plot> plots) {
    this.name = name;
    this.plots = ImmutableList.copyOf(plots);
  }

  public String getName() {
    return name;
  }

  public List<Plot> getPlots() {
    return plots;
  }

  @Override
  public String toString() {
    return name;
  }
}
