// Stand-in for the monitoring library's view factory test helper.
package com.cloudera.cmon.components;

import com.cloudera.cmon.TimeSeriesEntityType;
import com.cloudera.server.web.cmf.charts.Plot;
import com.cloudera.server.web.cmf.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ViewFactoryTest {
  /** "category=X" (or category = "X") in a tsquery's where-clause. */
  private static final Pattern CATEGORY =
      Pattern.compile("\\bcategory\\s*=\\s*\"?([A-Za-z_]+)", Pattern.CASE_INSENSITIVE);

  private ViewFactoryTest() {
  }

  /**
   * The entity type the plot's tsquery names through its category (the first "category=X"), or
   * null when it names none. The view is not consulted.
   */
  public static TimeSeriesEntityType getEntityTypeForPlotForTest(Plot plot, View view) {
    Matcher m = CATEGORY.matcher(plot.getTsquery());
    return m.find() ? TimeSeriesEntityType.fromName(m.group(1)) : null;
  }
}
