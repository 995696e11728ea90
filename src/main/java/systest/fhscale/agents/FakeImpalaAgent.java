package systest.fhscale.agents;

import com.cloudera.cmf.VersionData;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.ImpalaQueryUtils;
import com.cloudera.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.cloudera.cmon.firehose.event.AgentMessages;
import com.cloudera.cmon.firehose.event.AgentMsg;
import com.cloudera.cmon.firehose.event.ImpalaQueryUpdate;
import com.cloudera.enterprise.MathUtil;
import com.cloudera.ipe.rules.ImpalaRuntimeProfile;
import com.cloudera.server.cmf.fake.FakeAgent;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.joda.time.Instant;

/**
 * A simulated Impala agent that streams Impala runtime query profiles
 * to firehose.
 */
public class FakeImpalaAgent extends FakeAgent {

  private final String hostname;
  private final int averageNumExecutingImpalaQueries;
  private final int averageNumImpalaQueriesPerSecond;
  private int impalaQueryUpdateFrequencySeconds;
  private final List<String> executingQueryIds;
  private final List<byte[]> sampleEncodedProfiles;
  private String serviceName;
  /**
   * Shared by all instances and seeded from the clock, so each run produces a different sequence.
   */
  private static final Random random = new Random(System.currentTimeMillis());

  public FakeImpalaAgent(
      FirehoseClient fhClient,
      String hostname,
      List<byte[]> sampleEncodedProfiles, /* List of example
      Impala runtime profiles that are used for modification */
      int impalaQueryUpdateFrequencySeconds,
      int averageNumExecutingImpalaQueries,
      int averageNumImpalaQueriesPerSecond) throws Exception {
    super(fhClient);
    LOG.debug("Initializing Fake Impala Agent");
    Preconditions.checkNotNull(hostname);
    Preconditions.checkNotNull(sampleEncodedProfiles);
    this.hostname = hostname;
    this.sampleEncodedProfiles = sampleEncodedProfiles;
    this.averageNumExecutingImpalaQueries = averageNumExecutingImpalaQueries;
    this.averageNumImpalaQueriesPerSecond = averageNumImpalaQueriesPerSecond;
    this.impalaQueryUpdateFrequencySeconds = impalaQueryUpdateFrequencySeconds;
    // Callers that never call setServiceName send the subject type name as the service name.
    this.serviceName = MonitoringTypes.IMPALA_SUBJECT_TYPE.toString();

    this.executingQueryIds = Lists.newArrayList();
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  /**
   * Generates a random ImpalaRuntimeProfile.
   */
  private AgentAvroImpalaRuntimeProfile generateRandomAvroImpalaProfile(
      boolean executingQuery, String queryId) throws IOException {
    Preconditions.checkNotNull(queryId);
    // A random sample is picked for each profile, so one query id may get a different sample on
    // each update.
    int profileId =
        MathUtil.safeAbs(random.nextInt()) % sampleEncodedProfiles.size();
    byte[] encodedProfile = sampleEncodedProfiles.get(profileId);
    ImpalaRuntimeProfile profile =
        new ImpalaRuntimeProfile(encodedProfile,
            MonitoringTypes.IMPALA_SUBJECT_TYPE.toString(), "myHost");

    // Puts the given query id and executing state into the sample, so one sample can stand for
    // many queries.
    byte[] compressed =
        ImpalaQueryUtils.modifyProfileWithNewQueryIdAndTime(profile, queryId,
          executingQuery);

    return AgentAvroImpalaRuntimeProfile.newBuilder()
        .setCompressedRuntimeProfile(ByteBuffer.wrap(compressed)).build();
  }

  /**
   * Build a list of completed queries by transitioning already executing
   * queries if possible and creating new ones.
   */
  private List<AgentAvroImpalaRuntimeProfile> buildCompletedQueriesList() {
    // Completed queries per update are rate times period. For example, 5 queries per second every
    // 2 seconds gives 10.
    int queriesToSend =
        averageNumImpalaQueriesPerSecond * impalaQueryUpdateFrequencySeconds;
    try {
      List<AgentAvroImpalaRuntimeProfile> completedQueries = Lists
          .newArrayList();
      // First try and transition already executing queries.
      while (completedQueries.size() < queriesToSend
          && !executingQueryIds.isEmpty()) {
        // Each id removed here has already been reported as executing, so the query goes from
        // executing to completed.
        String queryId = executingQueryIds.iterator().next();
        completedQueries.add(generateRandomAvroImpalaProfile(false, queryId));
        // The id is removed only after its profile was built, so a failure leaves it executing.
        executingQueryIds.remove(queryId);
      }

      // We have finished transitioning existing ones and still can't meet the
      // simulated QPS. Generate new ones.
      while (completedQueries.size() < queriesToSend) {
        String queryId = UUID.randomUUID().toString();
        completedQueries.add(generateRandomAvroImpalaProfile(false, queryId));
      }
      return completedQueries;
    } catch (IOException e) {
      LOG.error("Error generating avro profile", e);
    }
    return Lists.newArrayList();
  }

  /**
   * Build a list of executing query messages. We prefer to send out the same
   * executing query on subsequent messages if possible and generate new ones
   * only when there are not enough.
   */
  private List<AgentAvroImpalaRuntimeProfile> buildExecutingQueriesList() {
    List<AgentAvroImpalaRuntimeProfile> ret = Lists.newArrayList();
    try {
      // Send out executing queries from last time.
      for (String queryId : executingQueryIds) {
        ret.add(generateRandomAvroImpalaProfile(true, queryId));
      }

      // If we don't have enough executing queries, generate new ones.
      for (int i = executingQueryIds.size(); i < averageNumExecutingImpalaQueries; ++i) {
        String queryId = UUID.randomUUID().toString();
        ret.add(generateRandomAvroImpalaProfile(true, queryId));
        executingQueryIds.add(queryId);
      }
    } catch (IOException e) {
      // Ids added before the failure stay in executingQueryIds even though this update sends none
      // of them.
      LOG.error("Error generating avro profile", e);
      return Lists.newArrayList();
    }

    return ret;
  }

  /**
   * Generate the impala query update where we will be sending all generated
   * messages for the next interval.
   */
  private ImpalaQueryUpdate generateImpalaQueryUpdate(long timestamp) {
    // Completed queries are built first so that ids moved to completed are removed before the
    // executing list is refilled. In the other order the same query would appear as both executing
    // and completed in one update.
    List<AgentAvroImpalaRuntimeProfile> completedQueries =
        buildCompletedQueriesList();
    List<AgentAvroImpalaRuntimeProfile> executingQueries =
        buildExecutingQueriesList();

    LOG.debug("Sending executing: " + executingQueries.size() + ", completed"
        + completedQueries.size());

    return ImpalaQueryUpdate
        .newBuilder()
        .setServiceName(serviceName)
        // Generated roles are always called impala1
        .setRoleName("impala1")
        .setImpalaVersion("")
        .setExecutingQueryProfiles(executingQueries)
        .setCompletedQueryProfiles(completedQueries).setTsSecs(timestamp)
        .build();
  }

  @Override
  protected AgentMessages generateAgentMessages() {
    // Seconds, not milliseconds. The same value stamps both the AgentMsg and the query update.
    long timestamp = new Instant().getMillis() / 1000;
    List<ImpalaQueryUpdate> impalaQueryUpdates =
        Lists.newArrayList(generateImpalaQueryUpdate(timestamp));
    List<AgentMsg> msgs = Lists.newArrayList();
    msgs.add(AgentMsg
        .newBuilder()
        .setActivityUpdates(new ArrayList<>(0))
        .setAttemptMetrics(new ArrayList<>(0))
        .setRoleMetrics(new ArrayList<>(0))
        .setServiceUpdates(new ArrayList<>(0))
        .setHostname(hostname).setHostId(hostname).setTsSecs(timestamp)
        .setVersion(VersionData.getVersion())
        // No Host updates, we are only sending Impala updates.
        .setHostUpdate(null)
        .setImpalaQueryUpdates(impalaQueryUpdates).build());
    AgentMessages agentMsgs = new AgentMessages();
    agentMsgs.setAgentMsgs(msgs);

    return agentMsgs;
  }

  @Override
  public long getPeriodInSeconds() {
    return impalaQueryUpdateFrequencySeconds;
  }
}
