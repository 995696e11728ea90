// Stand-in for the product's service handler: a service type, its role types and their config defaults.
package com.cloudera.cmf.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

public final class ServiceHandler {
  private final String serviceType;
  private final ImmutableMap<String, String> serviceDefaults;
  private final ImmutableMap<String, ImmutableMap<String, String>> roleDefaults;

  /** roleDefaults maps each role type of the service to its config defaults. */
  public ServiceHandler(String serviceType, Map<String, String> serviceDefaults,
      Map<String, ? extends Map<String, String>> roleDefaults) {
    this.serviceType = Preconditions.checkNotNull(serviceType);
    this.serviceDefaults = ImmutableMap.copyOf(serviceDefaults);
    ImmutableMap.Builder<String, ImmutableMap<String, String>> b = ImmutableMap.builder();
    for (Map.Entry<String, ? extends Map<String, String>> e : roleDefaults.entrySet()) {
      b.put(e.getKey(), ImmutableMap.copyOf(e.getValue()));
    }
    this.roleDefaults = b.build();
  }

  public String getServiceType() {
    return serviceType;
  }

  public Set<String> getRoleTypes() {
    return roleDefaults.keySet();
  }

  public Map<String, String> getServiceConfigDefaults() {
    return serviceDefaults;
  }

  /** The defaults of one role type of this service; empty for an unknown role type. */
  public Map<String, String> getRoleConfigDefaults(String roleType) {
    Map<String, String> defaults = roleDefaults.get(roleType);
    return defaults != null ? defaults : ImmutableMap.of();
  }
}
