// Stand-in for the monitoring library's health test result; only its summary values are used.
package com.cloudera.cmon.kaiser;

public final class HealthTestResult {
  /** The outcome of a health test, from no answer to bad. */
  public enum Summary {
    DISABLED,
    HISTORY_NOT_AVAILABLE,
    NOT_AVAILABLE,
    GREEN,
    YELLOW,
    RED
  }

  private HealthTestResult() {
  }
}
