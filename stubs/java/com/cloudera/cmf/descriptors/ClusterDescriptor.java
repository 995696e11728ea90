// Stand-in for the product's cluster entry of the descriptor.
package com.cloudera.cmf.descriptors;

import com.cloudera.cmf.version.Release;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.base.Preconditions;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE)
public class ClusterDescriptor implements ReadOnlyClusterDescriptor {
  private Long id;
  private String name;
  private Release version;
  private boolean inMaintenanceMode;

  private ClusterDescriptor() {
  }

  public ClusterDescriptor(long id, String name, Release version, boolean inMaintenanceMode) {
    this.id = id;
    this.name = Preconditions.checkNotNull(name);
    this.version = version;
    this.inMaintenanceMode = inMaintenanceMode;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  public Release getVersion() {
    return version;
  }

  public boolean isInMaintenanceMode() {
    return inMaintenanceMode;
  }
}
