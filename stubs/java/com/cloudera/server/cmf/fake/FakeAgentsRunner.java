// Stand-in for the product's fake agents runner: sends each fake agent's messages every period.
package com.cloudera.server.cmf.fake;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs fake agents on a few daemon threads. Each agent sends at a fixed rate of its period; a
 * period under one second (getPeriodInSeconds truncates) is taken as one second. The first round
 * of each agent starts at a random point of its first period, so agents do not send in lockstep.
 */
public class FakeAgentsRunner {
  private static final Logger LOG = LoggerFactory.getLogger(FakeAgentsRunner.class);
  private static final int NUM_THREADS = 4;

  private final List<FakeAgent> agents;
  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(
      NUM_THREADS, new ThreadFactoryBuilder().setNameFormat("fake-agent-%d").setDaemon(true).build());
  private final List<ScheduledFuture<?>> futures = Lists.newArrayList();

  public FakeAgentsRunner(List<? extends FakeAgent> agents) {
    this.agents = ImmutableList.copyOf(agents);
  }

  public synchronized void start() {
    for (FakeAgent agent : agents) {
      long periodMs = Math.max(1, agent.getPeriodInSeconds()) * 1000;
      futures.add(executor.scheduleAtFixedRate(() -> {
        try {
          agent.sendMessages();
        } catch (Exception e) {
          LOG.warn("Sending messages of " + agent.getClass().getSimpleName() + " failed", e);
        }
      }, ThreadLocalRandom.current().nextLong(periodMs), periodMs, TimeUnit.MILLISECONDS));
    }
    LOG.info("Started {} fake agents", agents.size());
  }

  /** Cancels the agents' schedules; rounds under way finish. */
  public synchronized void stop() {
    for (ScheduledFuture<?> future : futures) {
      future.cancel(false);
    }
    futures.clear();
  }

  public void shutdown() {
    executor.shutdown();
  }

  /** Sends one round of every agent in the caller's thread; the first failure is thrown. */
  public void tryToSendMessages() throws Exception {
    for (FakeAgent agent : agents) {
      agent.sendMessages();
    }
  }
}
