/*
 * Tests ImpalaLoadTest. A help flag makes start return false. A started test sends Avro agent
 * messages with Impala query updates to a Mockito AgentEventsIPC, which FirehoseStandIn serves on
 * a free port.
 */
package systest.fhscale;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.cloudera.cmon.firehose.event.AgentEventsIPC;
import com.cloudera.cmon.firehose.event.AgentMsg;
import com.cloudera.cmon.firehose.event.ImpalaQueryUpdate;

import org.apache.avro.ipc.specific.SpecificResponder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

import stubs.FirehoseStandIn;

public class ImpalaLoadTestTest {
  @Test
  public void helpDoesNotStart() throws Exception {
    assertFalse(new ImpalaLoadTest(new String[] {"-h"}).start());
  }

  @Test(timeout = 15000)
  public void sendsImpalaQueriesToTheFirehose() throws Exception {
    AgentEventsIPC firehose = mock(AgentEventsIPC.class);
    // Answering true accepts every batch of agent messages sent.
    when(firehose.sendAgentMessages(any())).thenReturn(true);
    Server server = FirehoseStandIn.serve(0, new SpecificResponder(AgentEventsIPC.class, firehose));
    // The server was bound to port 0, so the real port is read from its first connector.
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    try {
      ImpalaLoadTest test = new ImpalaLoadTest(new String[] {
          "--smon-port", Integer.toString(port), "--update-period", "1"});
      assertTrue(test.start());
      try {
        // Retries for up to five seconds until one call matches. Its first message must come from
        // the expected host, and its first update must name the service and carry one completed
        // and one executing profile.
        verify(firehose, timeout(5000).atLeastOnce()).sendAgentMessages(argThat(m -> {
          AgentMsg msg = m.getAgentMsgs().get(0);
          ImpalaQueryUpdate update = msg.getImpalaQueryUpdates().get(0);
          return msg.getHostId().equals("impala-load-tester.example")
              && update.getServiceName().equals("IMPALA-1")
              && update.getCompletedQueryProfiles().size() == 1
              && update.getExecutingQueryProfiles().size() == 1;
        }));
      } finally {
        // The load test stops before the firehose server does, in the inner finally.
        test.stop();
      }
    } finally {
      server.stop();
    }
  }
}
