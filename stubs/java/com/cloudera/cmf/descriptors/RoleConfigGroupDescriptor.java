// Stand-in for the product's role config group entry of the descriptor.
package com.cloudera.cmf.descriptors;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE)
public class RoleConfigGroupDescriptor {
  private String name;
  private String roleType;
  private boolean base;
  private String serviceName;
  private String displayName;
  final Map<String, String> configs = Maps.newTreeMap();

  private RoleConfigGroupDescriptor() {
  }

  public static class Builder {
    private final RoleConfigGroupDescriptor rcg = new RoleConfigGroupDescriptor();

    public Builder(String name, String roleType, boolean base, String serviceName,
        String displayName) {
      rcg.name = Preconditions.checkNotNull(name);
      rcg.roleType = Preconditions.checkNotNull(roleType);
      rcg.base = base;
      rcg.serviceName = Preconditions.checkNotNull(serviceName);
      rcg.displayName = displayName;
    }

    public RoleConfigGroupDescriptor build() {
      return rcg;
    }
  }

  public String getName() {
    return name;
  }

  public String getRoleType() {
    return roleType;
  }

  public boolean isBase() {
    return base;
  }

  public String getServiceName() {
    return serviceName;
  }

  public Map<String, String> getConfigs() {
    return Collections.unmodifiableMap(configs);
  }
}
