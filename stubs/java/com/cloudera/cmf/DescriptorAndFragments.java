// Stand-in for the product's descriptor fragments together with the parsed cluster descriptor.
package com.cloudera.cmf;

import com.cloudera.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.cloudera.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.cloudera.cmf.descriptors.ScmDescriptor;
import com.cloudera.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescriptorAndFragments {
  private static final Logger LOG = LoggerFactory.getLogger(DescriptorAndFragments.class);

  public final Map<FragmentName, FragmentAndHash> fragments;
  /** Parsed from the SCM_DESCRIPTOR fragment. */
  public final ScmDescriptor scmDescriptor;

  public DescriptorAndFragments(Map<FragmentName, FragmentAndHash> fragments) {
    this.fragments = ImmutableMap.copyOf(fragments);
    FragmentAndHash scm = fragments.get(FragmentName.SCM_DESCRIPTOR);
    Preconditions.checkArgument(scm != null, "No %s fragment", FragmentName.SCM_DESCRIPTOR);
    this.scmDescriptor = JsonUtil2.valueFromString(ScmDescriptor.class, scm.getFragment());
  }

  /** Fetches every fragment the server lists, skipping names this side does not know. */
  public static DescriptorAndFragments newDescriptorAndFragments(BasicScmProxy proxy) {
    try {
      Map<FragmentName, FragmentAndHash> fragments = Maps.newHashMap();
      for (String name : proxy.getFragmentHashes().keySet()) {
        FragmentName fragmentName = FragmentName.fromString(name);
        if (fragmentName == null) {
          LOG.warn("Skipping unknown fragment {}", name);
          continue;
        }
        fragments.put(fragmentName, proxy.getFragment(name));
      }
      return new DescriptorAndFragments(fragments);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
