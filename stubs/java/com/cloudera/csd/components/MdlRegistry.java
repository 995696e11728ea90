// Stand-in for the product's registry of monitoring descriptors.
package com.cloudera.csd.components;

import java.util.List;

public interface MdlRegistry {
  /** The names of the registered monitoring descriptors. */
  List<String> getMonitoringDescriptors();
}
