// Stand-in for the product's read-only view of a cluster in the descriptor.
package com.cloudera.cmf.descriptors;

public interface ReadOnlyClusterDescriptor {
  Long getId();

  String getName();
}
