// Stand-in for the product's fixed replies of the descriptor server.
package com.cloudera.cmf.descriptors;

public enum DescriptorMessages {
  /** The reply when the client already holds the current hash. */
  DESCRIPTOR_HASHES_MATCHED("Descriptor hashes matched");

  private final String msg;

  DescriptorMessages(String msg) {
    this.msg = msg;
  }

  public String getMsg() {
    return msg;
  }
}
