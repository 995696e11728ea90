// Stand-in for the product's config defaults fragment: default config values per service type and role type.
package com.cloudera.cmf.descriptors;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class DefaultsDescriptorFragment extends AbstractDescriptorFragment {
  /** Service type, then config name, to default value. */
  private final Map<String, Map<String, String>> serviceTypes = Maps.newTreeMap();
  /** Service type, then role type, then config name, to default value. */
  private final Map<String, Map<String, Map<String, String>>> roleTypes = Maps.newTreeMap();

  public void addServiceTypeDefaults(String serviceType, Map<String, String> defaults) {
    serviceTypes.computeIfAbsent(serviceType, k -> Maps.newTreeMap()).putAll(defaults);
  }

  public void addRoleTypeDefaults(String serviceType, String roleType,
      Map<String, String> defaults) {
    roleTypes.computeIfAbsent(serviceType, k -> Maps.newTreeMap())
        .computeIfAbsent(roleType, k -> Maps.newTreeMap()).putAll(defaults);
  }

  /** The defaults of a service type; empty when it has none. */
  public Map<String, String> getServiceTypeDefaults(String serviceType) {
    return serviceTypes.getOrDefault(serviceType, ImmutableMap.of());
  }

  /** The defaults of a role type of a service type; empty when it has none. */
  public Map<String, String> getRoleTypeDefaults(String serviceType, String roleType) {
    return roleTypes.getOrDefault(serviceType, ImmutableMap.of())
        .getOrDefault(roleType, ImmutableMap.of());
  }

  @Override
  public FragmentName getFragmentName() {
    return FragmentName.CONFIG_DEFAULTS;
  }

  @Override
  protected Object getContent() {
    return ImmutableMap.of("serviceTypes", serviceTypes, "roleTypes", roleTypes);
  }
}
