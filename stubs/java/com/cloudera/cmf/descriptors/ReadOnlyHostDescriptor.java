// Stand-in for the product's read-only view of a host in the descriptor.
package com.cloudera.cmf.descriptors;

import java.util.Map;

public interface ReadOnlyHostDescriptor {
  String getHostId();

  String getName();

  /** Config name to value, set on this host. */
  Map<String, String> getConfigs();
}
