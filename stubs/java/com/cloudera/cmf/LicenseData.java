// Stand-in for the product's licence data holder: it keeps what it is given and checks nothing.
package com.cloudera.cmf;

public final class LicenseData {
  public enum State {
    LICENSED, UNLICENSED, EXPIRED
  }

  /** Tells the licence state. */
  public interface LicenseDataProvider {
    State getState();
  }

  private static volatile LicenseDataProvider provider;
  private static volatile String source;

  private LicenseData() {
  }

  /** Stores the provider and the name of whoever set it. */
  public static void setLicenseDataProvider(LicenseDataProvider provider, String source) {
    LicenseData.provider = provider;
    LicenseData.source = source;
  }

  public static LicenseDataProvider getLicenseDataProvider() {
    return provider;
  }

  public static String getSource() {
    return source;
  }
}
