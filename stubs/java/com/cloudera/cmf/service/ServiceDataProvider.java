// Stand-in for the product's service data provider.
package com.cloudera.cmf.service;

public interface ServiceDataProvider {
  ServiceHandlerRegistry getServiceHandlerRegistry();
}
