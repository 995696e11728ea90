// Stand-in for the product's registry of installed custom service descriptors.
package com.cloudera.csd;

import java.util.List;

public interface CsdRegistry {
  /** The names of the installed custom service descriptors. */
  List<String> getInstalledCsds();
}
