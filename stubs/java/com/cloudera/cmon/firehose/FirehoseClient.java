// Stand-in for the monitoring library's firehose client: sends agent events over Avro HTTP.
package com.cloudera.cmon.firehose;

import com.cloudera.cmon.firehose.event.AgentEventsIPC;
import com.cloudera.cmon.firehose.event.AgentMessages;
import com.cloudera.cmon.firehose.event.WriteMetricsRequest;
import com.cloudera.cmon.firehose.event.WriteStatusRecordsRequest;

import java.io.IOException;
import java.net.URL;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;

/**
 * A client of AgentEventsIPC at http://host:port/. It may be shared by threads: the transceiver
 * sends one call at a time. A refused connection comes out as an AvroRemoteException whose cause
 * is the java.net.ConnectException.
 */
public class FirehoseClient {
  private final AgentEventsIPC proxy;

  public FirehoseClient(String host, int port) throws IOException {
    HttpTransceiver transceiver =
        new HttpTransceiver(new URL(String.format("http://%s:%d/", host, port)));
    proxy = SpecificRequestor.getClient(AgentEventsIPC.class, transceiver);
  }

  public void sendAgentMessages(AgentMessages messages) throws IOException {
    proxy.sendAgentMessages(messages);
  }

  public void writeMetrics(WriteMetricsRequest request) throws IOException {
    proxy.writeMetrics(request);
  }

  public void writeStatusRecords(WriteStatusRecordsRequest request) throws IOException {
    proxy.writeStatusRecords(request);
  }
}
