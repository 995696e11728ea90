// Stand-in for the monitoring library's description of one health test.
package com.cloudera.cmon.kaiser;

import com.google.common.base.Preconditions;

/** A health test, known by a unique name such as "HOST_SWAP_USAGE". */
public class HealthTestDescriptor {
  private final String uniqueName;

  public HealthTestDescriptor(String uniqueName) {
    this.uniqueName = Preconditions.checkNotNull(uniqueName);
  }

  public String getUniqueName() {
    return uniqueName;
  }

  @Override
  public String toString() {
    return uniqueName;
  }
}
