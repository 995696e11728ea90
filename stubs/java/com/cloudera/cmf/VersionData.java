// Stand-in for the product's build version data.
package com.cloudera.cmf;

public final class VersionData {
  private static final String VERSION = "7.0.0";

  private VersionData() {
  }

  /** The tool's version string, which agents send with their messages. */
  public static String getVersion() {
    return VERSION;
  }
}
