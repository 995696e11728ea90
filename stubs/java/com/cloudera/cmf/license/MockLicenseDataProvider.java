// Stand-in for the product's fixed licence data provider.
package com.cloudera.cmf.license;

import com.cloudera.cmf.LicenseData;
import com.google.common.base.Preconditions;

/** Always answers the state it was built with. */
public class MockLicenseDataProvider implements LicenseData.LicenseDataProvider {
  private final LicenseData.State state;

  public MockLicenseDataProvider(LicenseData.State state) {
    this.state = Preconditions.checkNotNull(state);
  }

  @Override
  public LicenseData.State getState() {
    return state;
  }
}
