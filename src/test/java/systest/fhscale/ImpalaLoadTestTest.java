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

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avro.ipc.ResponderServlet;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

public class ImpalaLoadTestTest {
  @Test
  public void helpDoesNotStart() throws Exception {
    assertFalse(new ImpalaLoadTest(new String[] {"-h"}).start());
  }

  @Test(timeout = 15000)
  public void sendsImpalaQueriesToTheFirehose() throws Exception {
    AgentEventsIPC firehose = mock(AgentEventsIPC.class);
    when(firehose.sendAgentMessages(any())).thenReturn(true);
    ResponderServlet servlet =
        new ResponderServlet(new SpecificResponder(AgentEventsIPC.class, firehose));
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    server.addConnector(connector);
    server.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request base, HttpServletRequest request,
          HttpServletResponse response) throws IOException, ServletException {
        servlet.service(request, response);
        base.setHandled(true);
      }
    });
    server.start();
    try {
      ImpalaLoadTest test = new ImpalaLoadTest(new String[] {
          "--smon-port", Integer.toString(connector.getLocalPort()), "--update-period", "1"});
      assertTrue(test.start());
      try {
        verify(firehose, timeout(5000).atLeastOnce()).sendAgentMessages(argThat(m -> {
          AgentMsg msg = m.getAgentMsgs().get(0);
          ImpalaQueryUpdate update = msg.getImpalaQueryUpdates().get(0);
          return msg.getHostId().equals("impala-load-tester.example")
              && update.getServiceName().equals("IMPALA-1")
              && update.getCompletedQueryProfiles().size() == 1
              && update.getExecutingQueryProfiles().size() == 1;
        }));
      } finally {
        test.stop();
      }
    } finally {
      server.stop();
    }
  }
}
