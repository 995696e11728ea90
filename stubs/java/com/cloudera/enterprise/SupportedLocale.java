// Stand-in for the product's list of supported locales.
package com.cloudera.enterprise;

/** A locale the product answers in; toString gives its language tag ("en"). */
public enum SupportedLocale {
  ENGLISH("en");

  private final String tag;

  SupportedLocale(String tag) {
    this.tag = tag;
  }

  @Override
  public String toString() {
    return tag;
  }
}
