// Stand-in for the product's role state.
package com.cloudera.cmf.model;

public enum RoleState {
  UNKNOWN, STARTING, RUNNING, STOPPING, STOPPED, BUSY
}
