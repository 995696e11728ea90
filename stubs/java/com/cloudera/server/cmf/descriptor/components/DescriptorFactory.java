// Stand-in for the product's descriptor factory: builds the config defaults fragment.
package com.cloudera.server.cmf.descriptor.components;

import com.cloudera.cmf.FeatureManager;
import com.cloudera.cmf.descriptors.DefaultsDescriptorFragment;
import com.cloudera.cmf.service.ServiceHandler;
import com.cloudera.cmf.service.ServiceHandlerRegistry;
import com.cloudera.csd.CsdRegistry;
import com.google.common.base.Preconditions;

public class DescriptorFactory {
  private final ServiceHandlerRegistry registry;
  private final CsdRegistry csdRegistry;
  private final FeatureManager featureManager;

  public DescriptorFactory(ServiceHandlerRegistry registry, CsdRegistry csdRegistry,
      FeatureManager featureManager) {
    this.registry = Preconditions.checkNotNull(registry);
    this.csdRegistry = Preconditions.checkNotNull(csdRegistry);
    this.featureManager = Preconditions.checkNotNull(featureManager);
  }

  /** The config defaults of every registered service type and of each of its role types. */
  public DefaultsDescriptorFragment generateDefaultsFragment() {
    DefaultsDescriptorFragment fragment = new DefaultsDescriptorFragment();
    for (ServiceHandler handler : registry.getAll()) {
      String serviceType = handler.getServiceType();
      fragment.addServiceTypeDefaults(serviceType, handler.getServiceConfigDefaults());
      for (String roleType : handler.getRoleTypes()) {
        fragment.addRoleTypeDefaults(serviceType, roleType,
            handler.getRoleConfigDefaults(roleType));
      }
    }
    return fragment;
  }
}
