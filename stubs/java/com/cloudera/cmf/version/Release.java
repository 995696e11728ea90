// Stand-in for the product's release type: a product name and a version, such as "CDH 7.0.0".
package com.cloudera.cmf.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

/**
 * A product release. Its JSON form is its string form, so it survives a round trip.
 */
public final class Release {
  private final String product;
  private final String version;

  public Release(String product, String version) {
    this.product = Preconditions.checkNotNull(product);
    this.version = Preconditions.checkNotNull(version);
  }

  /** Parses "PRODUCT VERSION", the form toString gives. */
  @JsonCreator
  public static Release parse(String release) {
    String[] parts = release.trim().split(" ", 2);
    Preconditions.checkArgument(parts.length == 2, "Bad release: %s", release);
    return new Release(parts[0], parts[1]);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Release && o.toString().equals(toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @JsonValue
  @Override
  public String toString() {
    return product + " " + version;
  }
}
