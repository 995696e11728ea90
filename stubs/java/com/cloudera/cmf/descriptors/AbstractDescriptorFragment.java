// Stand-in for the product's base of descriptor fragments: a named piece of the descriptor served as JSON with its hash.
package com.cloudera.cmf.descriptors;

import com.cloudera.enterprise.HashUtil;
import com.cloudera.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.security.NoSuchAlgorithmException;

public abstract class AbstractDescriptorFragment {
  /** The fragments a descriptor server serves; fragmentName is the name used on the wire. */
  public enum FragmentName {
    CONFIG_DEFAULTS("configDefaults"),
    SCM_DESCRIPTOR("scmDescriptor");

    public final String fragmentName;

    FragmentName(String fragmentName) {
      this.fragmentName = fragmentName;
    }

    /** The fragment of that wire name, or null for an unknown name. */
    public static FragmentName fromString(String name) {
      for (FragmentName f : values()) {
        if (f.fragmentName.equals(name)) {
          return f;
        }
      }
      return null;
    }
  }

  /** A fragment's wire name, its hash and its JSON. */
  public static class FragmentAndHash {
    private final String fragmentName;
    private final String fragmentHash;
    private final String fragment;

    @JsonCreator
    public FragmentAndHash(@JsonProperty("fragmentName") String fragmentName,
        @JsonProperty("fragmentHash") String fragmentHash,
        @JsonProperty("fragment") String fragment) {
      this.fragmentName = Preconditions.checkNotNull(fragmentName);
      this.fragmentHash = fragmentHash;
      this.fragment = fragment;
    }

    public String getFragmentName() {
      return fragmentName;
    }

    public String getFragmentHash() {
      return fragmentHash;
    }

    public String getFragment() {
      return fragment;
    }
  }

  public abstract FragmentName getFragmentName();

  /** The object whose JSON form is this fragment. */
  protected abstract Object getContent();

  /** The fragment as JSON, with the hash of that JSON. */
  public FragmentAndHash getFragmentAndHash() {
    String json = JsonUtil2.valueAsString(getContent());
    try {
      return new FragmentAndHash(getFragmentName().fragmentName,
          HashUtil.calculateHashAsURLSafeString(json), json);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
