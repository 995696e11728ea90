// Stand-in for the monitoring library's list of host health tests.
package com.cloudera.cmon.kaiser.host;

import com.cloudera.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class HostTestDescriptors {
  private static final List<HealthTestDescriptor> ALL = ImmutableList.of(
      new HealthTestDescriptor("HOST_AGENT_STATUS"),
      new HealthTestDescriptor("HOST_CLOCK_OFFSET"),
      new HealthTestDescriptor("HOST_DNS_RESOLUTION"),
      new HealthTestDescriptor("HOST_SWAP_USAGE"),
      new HealthTestDescriptor("HOST_MEMORY_OVERCOMMIT"),
      new HealthTestDescriptor("HOST_NETWORK_FRAME_ERRORS"));

  private HostTestDescriptors() {
  }

  public static List<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
