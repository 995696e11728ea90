// Stand-in for the product's read-only view of a role in the descriptor.
package com.cloudera.cmf.descriptors;

import java.util.Map;

public interface ReadOnlyRoleDescriptor {
  String getName();

  String getRoleType();

  String getHostId();

  String getServiceName();

  /** Config name to value, set on this role itself. */
  Map<String, String> getConfigs();
}
