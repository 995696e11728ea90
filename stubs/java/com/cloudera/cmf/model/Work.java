// Stand-in for the product's work item model: only its kinds of work.
package com.cloudera.cmf.model;

public final class Work {
  public enum WorkType {
    IMPALA_QUERY, YARN_APPLICATION
  }

  private Work() {
  }
}
