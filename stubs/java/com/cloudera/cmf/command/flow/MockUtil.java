// Stand-in for the product's mocking helper for command flows.
package com.cloudera.cmf.command.flow;

import com.cloudera.cmf.service.ServiceDataProvider;
import com.cloudera.cmf.service.ServiceHandlerRegistry;

import org.mockito.Mockito;

public final class MockUtil {
  private MockUtil() {
  }

  /** A mock data provider whose service handler registry is shr. */
  public static ServiceDataProvider mockSdpWith(ServiceHandlerRegistry shr) {
    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    return sdp;
  }
}
