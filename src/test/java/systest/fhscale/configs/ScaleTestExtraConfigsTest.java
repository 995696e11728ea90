/*
 * Tests ScaleTestExtraConfigs: loading per-entity configs from the JSON file named
 * EXTRA_CONFIG_FILE_NAME in a directory, what a missing file or bad JSON gives, and the alarm
 * config factory.
 */
package systest.fhscale.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloudera.cmon.MonitoringTypes;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScaleTestExtraConfigsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ScaleTestExtraConfigs load(String json) throws Exception {
    // Each call writes into a new temporary folder, which the rule deletes after the test.
    File dir = tmp.newFolder();
    Files.asCharSink(new File(dir, ScaleTestExtraConfigs.EXTRA_CONFIG_FILE_NAME),
        StandardCharsets.UTF_8).write(json);
    return ScaleTestExtraConfigs.loadExtraConfigs(dir.getPath());
  }

  @Test
  public void loadsConfigsPerEntity() throws Exception {
    ScaleTestExtraConfigs configs =
        load("{\"configs\": {\"host1\": {\"b\": \"2\", \"a\": \"1\"}}}");
    // Keys are written b then a, and map equality ignores order.
    assertEquals(ImmutableMap.of("a", "1", "b", "2"), configs.getConfigsForEntity("host1"));
    // An entity that is not in the file gives an empty map rather than null.
    assertTrue(configs.getConfigsForEntity("host2").isEmpty());
  }

  @Test
  public void missingFileAndBadJsonGiveNoConfigs() throws Exception {
    assertTrue(ScaleTestExtraConfigs.loadExtraConfigs(tmp.newFolder().getPath())
        .getConfigs().isEmpty());
    // JSON that is cut off gives empty configs instead of throwing.
    assertTrue(load("{\"configs\": ").getConfigs().isEmpty());
  }

  @Test
  public void alarmConfigGoesUnderTheTriggerConfigName() {
    // Builds configs in memory, with no file involved.
    ScaleTestExtraConfigs configs = ScaleTestExtraConfigs.createAlarmConfigForEntity(
        "DATANODE1", MonitoringTypes.DATANODE_SUBJECT_TYPE, "[alarms]");
    assertEquals(ImmutableMap.of(
        MonitoringTypes.DATANODE_SUBJECT_TYPE.getTriggerConfigName(), "[alarms]"),
        configs.getConfigsForEntity("DATANODE1"));
  }
}
