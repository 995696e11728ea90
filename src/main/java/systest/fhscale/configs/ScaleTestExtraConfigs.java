/*
 * Holds per-entity configuration overrides for the scale test as a two-level sorted map: entity
 * name to config name to value. It also moves these configs to and from JSON. Configs are either
 * read once from extra_config.json in a config directory, falling back to an empty set when the
 * file is absent or unreadable, or built in code by adding entries; callers then fetch one
 * entity's map.
 */
package systest.fhscale.configs;

import com.cloudera.cmon.kaiser.SubjectType;
import com.cloudera.enterprise.JsonUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to hold extra configurations, mainly for the scale test where triggers are
 * configured at the test time.
 */
public class ScaleTestExtraConfigs {
  private static final Logger LOG = LoggerFactory.getLogger(ScaleTestExtraConfigs.class);

  public static final String EXTRA_CONFIG_FILE_NAME = "extra_config.json";

  /**
   * Builds a set with a single entry: under the entity, the subject type's trigger config name
   * maps to the given alarms JSON.
   */
  static public ScaleTestExtraConfigs createAlarmConfigForEntity(String entityName,
      SubjectType subjectType, String alarmsJson) {
    ScaleTestExtraConfigs ret = new ScaleTestExtraConfigs();
    ret.addConfig(entityName, subjectType.getTriggerConfigName(), alarmsJson);
    return ret;
  }

  static public ScaleTestExtraConfigs loadExtraConfigs(String confDir) {
    Preconditions.checkNotNull(confDir);
    File extraConfigFile = null;
    InputStream inStream = null;
    try {
      extraConfigFile = new File(confDir, EXTRA_CONFIG_FILE_NAME);
      // A missing file is normal and yields an empty set with an info message instead of a
      // warning.
      if (!extraConfigFile.exists()) {
        LOG.info("No extra configs for scale test found.");
        return new ScaleTestExtraConfigs();
      }
      inStream = new FileInputStream(extraConfigFile);

      String extraConfigs = IOUtils.toString(inStream, "UTF-8");
      ScaleTestExtraConfigs ret =
          JsonUtil.valueFromString(ScaleTestExtraConfigs.class, extraConfigs);
      LOG.info("Loaded extra configuration: {}", extraConfigs);
      return ret;
    } catch (Exception ex) {
      LOG.warn("Could not read extra config file from " + confDir, ex);
    } finally {
      // inStream is still null when the file was missing or could not be opened;
      // IOUtils.closeQuietly ignores null.
      IOUtils.closeQuietly(inStream);
    }
    return new ScaleTestExtraConfigs();
  }

  private SortedMap<String, SortedMap<String, String>> configs = Maps.newTreeMap();

  @JsonProperty
  public SortedMap<String, SortedMap<String, String>> getConfigs() {
    return configs;
  }

  @JsonProperty
  public void setConfigs(Map<String, Map<String, String>> configs) {
    Preconditions.checkNotNull(configs);
    this.configs = Maps.newTreeMap();
    for (Map.Entry<String, Map<String, String>> entry : configs.entrySet()) {
      SortedMap<String, String> sortedConfigs = Maps.newTreeMap();
      sortedConfigs.putAll(entry.getValue());
      this.configs.put(entry.getKey(), sortedConfigs);
    }
  }

  /**
   * An absent entity gets a fresh empty map that is not stored, so writes to it are lost; a
   * present entity gets its live inner map, so writes to it change this object.
   */
  public SortedMap<String, String> getConfigsForEntity(String entityName) {
    Preconditions.checkNotNull(entityName);
    if (!configs.containsKey(entityName)) {
      return Maps.newTreeMap();
    }
    return configs.get(entityName);
  }

  public void addConfig(String entityName, String configName, String configValue) {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(configName);
    Preconditions.checkNotNull(configValue);

    // Inner maps are created on first use for an entity; adding the same config name again
    // overwrites the earlier value.
    SortedMap<String, String> entityConfigs = configs.get(entityName);
    if (null == entityConfigs) {
      entityConfigs = Maps.newTreeMap();
      configs.put(entityName, entityConfigs);
    }

    entityConfigs.put(configName, configValue);
  }
}
