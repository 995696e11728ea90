// Stand-in for the product's registry of service handlers, one per service type.
package com.cloudera.cmf.service;

import com.cloudera.cmf.FeatureManager;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ServiceHandlerRegistry {
  /** Role config defaults beyond the health triggers, by role subject type. */
  private static final ImmutableMap<SubjectType, ImmutableMap<String, String>> EXTRA_ROLE_DEFAULTS =
      ImmutableMap.of(
          MonitoringTypes.RESOURCEMANAGER_SUBJECT_TYPE,
          ImmutableMap.of("resourcemanager_webserver_port", "8088"),
          MonitoringTypes.JOBHISTORY_SUBJECT_TYPE,
          ImmutableMap.of("mapreduce_jobhistory_webapp_address", "19888"));

  /** A feature manager with every feature off. */
  public static class NopFeatureManagerImpl implements FeatureManager {
    public NopFeatureManagerImpl() {
    }

    @Override
    public boolean isEnabled(String feature) {
      return false;
    }
  }

  private final Map<String, ServiceHandler> handlers = Maps.newLinkedHashMap();

  public ServiceHandlerRegistry() {
  }

  /**
   * Registers a handler for every known service type, with the role types of that service. Each
   * service and role type defaults its health triggers config to an empty list.
   */
  public void populate(ServiceDataProvider sdp) {
    Preconditions.checkNotNull(sdp);
    for (SubjectType service : SubjectType.getServiceTypes()) {
      Map<String, Map<String, String>> roleDefaults = Maps.newLinkedHashMap();
      for (SubjectType role : SubjectType.getRoleTypes()) {
        if (role.getAssociatedServiceSubjectType() == service) {
          Map<String, String> defaults = Maps.newLinkedHashMap();
          defaults.put(role.getTriggerConfigName(), "[]");
          defaults.putAll(EXTRA_ROLE_DEFAULTS.getOrDefault(role, ImmutableMap.of()));
          roleDefaults.put(role.getAssociatedRoleType(), defaults);
        }
      }
      register(new ServiceHandler(service.toString(),
          ImmutableMap.of(service.getTriggerConfigName(), "[]"), roleDefaults));
    }
  }

  public void register(ServiceHandler handler) {
    handlers.put(handler.getServiceType(), handler);
  }

  /** The handler of that service type, or null. */
  public ServiceHandler get(String serviceType) {
    return handlers.get(serviceType);
  }

  public Collection<ServiceHandler> getAll() {
    return Collections.unmodifiableCollection(handlers.values());
  }
}
