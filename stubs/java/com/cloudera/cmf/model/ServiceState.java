// Stand-in for the product's service state.
package com.cloudera.cmf.model;

public enum ServiceState {
  UNKNOWN, STARTING, RUNNING, STOPPING, STOPPED
}
