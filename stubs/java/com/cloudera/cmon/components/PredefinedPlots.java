// Stand-in for the monitoring library's registry of predefined plots.
package com.cloudera.cmon.components;

/**
 * The plots views may share. Here every view carries its own plots (see PredefinedViews), so this
 * holder is empty; it is kept because PredefinedViews is built from one.
 */
public class PredefinedPlots {
}
