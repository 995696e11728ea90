// Stand-in for the product's list of management releases.
package com.cloudera.cmf.version;

public final class CmReleases {
  /** The release the management service runs. */
  public static final Release MGMT = new Release("CM", "7.0.0");

  private CmReleases() {
  }
}
