// Stand-in for the product's service enums: only the health summary.
package com.cloudera.cmf.service;

public final class Enums {
  public enum ScmHealth {
    GOOD, CONCERNING, BAD, DISABLED, UNKNOWN
  }

  private Enums() {
  }
}
