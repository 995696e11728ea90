// Stand-in for the product's list of CDH releases.
package com.cloudera.cmf.version;

public final class CdhReleases {
  public static final Release CDH7_0_0 = new Release("CDH", "7.0.0");

  private CdhReleases() {
  }
}
