// Stand-in for the product's read-only view of a service in the descriptor.
package com.cloudera.cmf.descriptors;

import com.cloudera.cmf.version.Release;

import java.util.Map;

public interface ReadOnlyServiceDescriptor {
  String getName();

  String getServiceType();

  Release getServiceVersion();

  /** The service's roles by role name. */
  Map<String, ? extends ReadOnlyRoleDescriptor> getRoles();

  /** Config name to value, set on the service itself. */
  Map<String, String> getConfigs();
}
