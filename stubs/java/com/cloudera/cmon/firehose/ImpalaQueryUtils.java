// Stand-in for the monitoring library's Impala profile helpers.
package com.cloudera.cmon.firehose;

import com.cloudera.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads Impala profile log files and rewrites profiles for reuse. A profile log file holds one
 * profile a line: "<timestamp millis> <query id> <encoded profile>", the encoded profile being
 * the base64 of the zlib-compressed profile text (see ImpalaRuntimeProfile).
 */
public final class ImpalaQueryUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ImpalaQueryUtils.class);
  /** The form of the profile's "Start Time" and "End Time" values. */
  public static final DateTimeFormatter TIME_FORMAT =
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
  public static final String RUNNING = "RUNNING";
  public static final String FINISHED = "FINISHED";

  /** The profiles read from a directory. */
  public static class EncodedProfilesInfo {
    /** Each encoded profile, in file name and line order. */
    public final List<byte[]> encodedProfiles;

    public EncodedProfilesInfo(List<byte[]> encodedProfiles) {
      this.encodedProfiles = encodedProfiles;
    }
  }

  private ImpalaQueryUtils() {
  }

  /**
   * Reads every profile log file (every regular, non-hidden file) in the directory. With
   * validate, each profile is also decoded, and one that does not decode fails the read.
   *
   * @throws IOException when the directory is missing or a line is not a profile line
   */
  public static EncodedProfilesInfo extractEncodedProfilesFromLogDirectory(String dir,
      String serviceName, boolean validate) throws IOException {
    File[] files = new File(dir).listFiles(f -> f.isFile() && !f.getName().startsWith("."));
    if (files == null) {
      throw new FileNotFoundException("No profile directory " + dir);
    }
    Arrays.sort(files);
    List<byte[]> profiles = Lists.newArrayList();
    for (File file : files) {
      int lineNumber = 0;
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        lineNumber++;
        if (line.trim().isEmpty()) {
          continue;
        }
        String[] parts = line.trim().split("\\s+");
        if (parts.length != 3) {
          throw new IOException(file + ":" + lineNumber + " is not a profile line");
        }
        byte[] encoded = parts[2].getBytes(StandardCharsets.US_ASCII);
        if (validate) {
          new ImpalaRuntimeProfile(encoded, serviceName, null);
        }
        profiles.add(encoded);
      }
    }
    LOG.info("Read {} {} profiles from {} files in {}", profiles.size(), serviceName,
        files.length, dir);
    return new EncodedProfilesInfo(ImmutableList.copyOf(profiles));
  }

  /**
   * The profile as a new query: its query id replaced by queryId, its state RUNNING (executing)
   * or FINISHED, its start time now (executing) or its original duration before now (finished),
   * and its end time empty (executing) or now. Returns the zlib-compressed profile text.
   */
  public static byte[] modifyProfileWithNewQueryIdAndTime(ImpalaRuntimeProfile profile,
      String queryId, boolean executing) {
    // A sample without usable times gives a finished copy that starts and ends now.
    long durationMs = 0;
    String sampleStart = profile.getValue("Start Time");
    String sampleEnd = profile.getValue("End Time");
    if (sampleStart != null && sampleEnd != null) {
      try {
        durationMs = Math.max(0,
            TIME_FORMAT.parseMillis(sampleEnd) - TIME_FORMAT.parseMillis(sampleStart));
      } catch (IllegalArgumentException e) {
        LOG.debug("Sample profile {} has unreadable times", profile.getQueryId());
      }
    }
    Instant now = Instant.now();
    String start = TIME_FORMAT.print(executing ? now : now.minus(durationMs));
    String end = executing ? "" : TIME_FORMAT.print(now);
    String state = executing ? RUNNING : FINISHED;

    StringBuilder out = new StringBuilder();
    for (String line : profile.getText().replace(profile.getQueryId(), queryId).split("\n")) {
      line = withValue(line, "Start Time", start);
      line = withValue(line, "End Time", end);
      line = withValue(line, "Query State", state);
      out.append(line).append('\n');
    }
    return ImpalaRuntimeProfile.compress(out.toString());
  }

  /** The line with its value set, when it is a "key: value" line of that key. */
  private static String withValue(String line, String key, String value) {
    String trimmed = line.trim();
    if (!trimmed.startsWith(key + ":")) {
      return line;
    }
    String indent = line.substring(0, line.indexOf(key));
    return (indent + key + ": " + value).replaceAll("\\s+$", "");
  }
}
