// Stand-in for the product's feature manager: says whether a named feature is on.
package com.cloudera.cmf;

public interface FeatureManager {
  boolean isEnabled(String feature);
}
