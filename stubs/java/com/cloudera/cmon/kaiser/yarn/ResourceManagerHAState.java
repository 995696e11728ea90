// Stand-in for the monitoring library's ResourceManager high-availability states.
package com.cloudera.cmon.kaiser.yarn;

public enum ResourceManagerHAState {
  INITIALIZING,
  ACTIVE,
  STANDBY,
  STOPPED
}
