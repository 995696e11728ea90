/*
 * Runs a concurrent write and read load of time-series style records against the store. Each key
 * combines a timestamp unit, a tsid and a metric id in one of six field orders chosen by
 * args.keyFormat. Each writer thread writes numIterations batches, one per timestamp, covering
 * every tsid and metric. Each reader thread runs numIterations range reads that end at a
 * timestamp. Both kinds take timestamps from the one shared counter currentTs, so every batch and
 * every read gets a distinct value. makeKey and decodeKey must use the same field order for seeks
 * and scan stop checks to line up.
 */
package systest.fhscale.ubm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteBatch;
import org.joda.time.Duration;
import org.joda.time.Instant;

public class LDBMetricBenchmark extends LDBBenchmarkBase {

    /**
     * Shared by all readers and writers. getAndIncrement gives each call a distinct timestamp unit
     * in the order calls arrive.
     */
    private final AtomicLong currentTs = new AtomicLong();

    public LDBMetricBenchmark(LDBBenchmarkTool.BenchmarkArgs args) throws IOException {
        super(args);
    }

    @Override
    public void startBenchmark() {
        // Writers are submitted first, but since every task gets its own thread the two groups
        // interleave freely.
        startWriters();
        startReaders();
    }

    protected void startReaders() {
        for (int threadIdx = 0; threadIdx < args.numReaderThreads; threadIdx++) {
            workers.add(executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < args.numIterations; i++) {
                            readMetrics(currentTs.getAndIncrement());
                        }
                    } catch (IOException e) {
                        System.out.println("Error reading: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }));
        }
    }

    protected void startWriters() {
        for (int threadIdx = 0; threadIdx < args.numWriterThreads; threadIdx++) {
            workers.add(executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < args.numIterations; i++) {
                            // Readers draw from the same counter, so the timestamps one writer
                            // uses are increasing but not contiguous.
                            writeMetrics(currentTs.getAndIncrement());
                        }
                    } catch (IOException e) {
                        System.out.println("Error writing: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }));
        }
    }

    protected void readMetrics(long endTs) throws IOException {
        Instant startTime = Instant.now();
        DBIterator it = db.iterator();
        // The read window ends at endTs, reaches back tsReadWidth units and is clamped at zero.
        // With a width of 10, endTs 100 gives 90 and endTs 5 gives 0.
        long startTs = Math.max(endTs - args.tsReadWidth, 0);

        try {
            // The loops are nested to follow the key's field order. Time-last formats scan the
            // whole window for each (metric, tsid) pair with one seek. Other formats seek once per
            // single timestamp, from startTs up to but excluding endTs.
            switch (args.keyFormat) {
                case METRIC_TSID_TS: {
                    for (int metricId = 0; metricId < args.metricReadWidth; metricId++) {
                        for (int tsid = 0; tsid < args.tsidReadWidth; tsid++) {
                            scanByTime(it, metricId, tsid, startTs, endTs);
                        }
                    }
                    break;
                }
                case TSID_METRIC_TS: {
                    for (int tsid = 0; tsid < args.tsidReadWidth; tsid++) {
                        for (int metricId = 0; metricId < args.metricReadWidth; metricId++) {
                            scanByTime(it, metricId, tsid, startTs, endTs);
                        }
                    }
                    break;
                }
                case TS_TSID_METRIC: {
                    // One seek for each (ts, tsid) pair; the scan then walks over the metric ids.
                    for (long ts = startTs; ts < endTs; ts++) {
                        for (int tsid = 0; tsid < args.tsidReadWidth; tsid++) {
                            scanByMetric(it, tsid, ts, ts);
                        }
                    }

                    break;
                }
                case TS_METRIC_TSID: {
                    for (long ts = startTs; ts < endTs; ts++) {
                        for (int metricId = 0; metricId < args.metricReadWidth; metricId++) {
                            scanByTsid(it, metricId, ts, ts);
                        }
                    }
                    break;
                }
                case METRIC_TS_TSID: {
                    for (int metricId = 0; metricId < args.metricReadWidth; metricId++) {
                        for (long ts = startTs; ts < endTs; ts++) {
                            scanByTsid(it, metricId, ts, ts);
                        }
                    }
                    break;
                }
                case TSID_TS_METRIC: {
                    for (int tsid = 0; tsid < args.tsidReadWidth; tsid++) {
                        for (long ts = startTs; ts < endTs; ts++) {
                            scanByMetric(it, tsid, ts, ts);
                        }
                    }
                    break;
                }
                default:
                    throw new RuntimeException("Read not supported for keyFormat " + args.keyFormat.name());
            }
        } finally {
            try {
                it.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Joda treats a null end as now, so latency covers iterator creation through close. The
        // meter counts the nominal window size, not the records the scans actually visited; 2
        // metrics × 3 tsids × 10 units marks 60.
        readBatchesLatencyMs.update(new Duration(startTime, null).getMillis());
        readThroughputMeter.mark(args.metricReadWidth * args.tsidReadWidth * args.tsReadWidth);
    }

    /**
     * Seeks to tsid 0 for the given metric and timestamp, then steps forward while each record
     * keeps the metric, has a ts no later than endTs and a tsid no greater than tsidReadWidth. The
     * first record that fails these checks, or fails to decode, ends the scan. Values are fetched
     * but not used.
     */
    private void scanByTsid(DBIterator it, int metricId, long startTs, long endTs) throws IOException {
        it.seek(makeKey(startTs, 0, metricId));

        while (it.hasNext()) {
            Map.Entry<byte[], byte[]> record = it.next();
            Key key = decodeKey(record.getKey());
            if (key != null && key.metricId == metricId && key.ts <= endTs && key.tsid <= args.tsidReadWidth) {
                continue;
            }

            break;
        }
    }

    /**
     * Follows scanByTsid with the roles of tsid and metric swapped. It starts at metric 0 and
     * stops once metricId exceeds metricReadWidth or the tsid or time bound no longer holds.
     */
    protected void scanByMetric(DBIterator it, int tsid, long startTs, long endTs) throws IOException {
        it.seek(makeKey(startTs, tsid, 0));

        while (it.hasNext()) {
            Map.Entry<byte[], byte[]> record = it.next();
            Key key = decodeKey(record.getKey());
            if (key != null && key.tsid == tsid && key.ts <= endTs && key.metricId <= args.metricReadWidth) {
                continue;
            }

            break;
        }
    }

    /**
     * Seeks to the window start for one metric and tsid and steps until a record leaves that pair
     * or passes endTs, so the end bound is inclusive here.
     */
    protected void scanByTime(DBIterator it, int metricId, int tsid, long startTs, long endTs) throws IOException {
        it.seek(makeKey(startTs, tsid, metricId));

        while (it.hasNext()) {
            Map.Entry<byte[], byte[]> record = it.next();
            Key key = decodeKey(record.getKey());
            if (key != null && key.metricId == metricId && key.tsid == tsid && key.ts <= endTs) {
                continue;
            }

            break;
        }
    }

    /**
     * Writes args.numMetrics metrics for each of args.numTsids tsids in a single batch.
     *
     * @param timestamp time in "units" rather than a real timestamp
     * @throws IOException on error
     */
    protected void writeMetrics(long timestamp) throws IOException {
        // Latency covers building the batch and writing it. With 10 tsids and 20 metrics, one call
        // puts 200 records and marks the meter by 200.
        Instant startTime = Instant.now();
        // The batch is closed in finally whether or not the write succeeds.
        WriteBatch batch = db.createWriteBatch();
        try {
            for (int tsid = 0; tsid < args.numTsids; tsid++) {
                for (int metricId = 0; metricId < args.numMetrics; metricId++) {
                    batch.put(makeKey(timestamp, tsid, metricId), LDBUtil.encode(args.valueSizeBytes, metricId));
                }
            }

            db.write(batch);

            writeBatchLatencyMs.update(new Duration(startTime, null).getMillis());
            writeThroughputMeter.mark(args.numTsids * args.numMetrics);
        } finally {
            try {
                batch.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Decode/Encode stuff
     */

    static class Key {
        public final long ts;
        public final int tsid;
        public final int metricId;

        public Key(long ts, int tsid, int metricId) {
            this.ts = ts;
            this.tsid = tsid;
            this.metricId = metricId;
        }
    }

    /**
     * Reads three big-endian longs in the field order of args.keyFormat, so each encoded field is
     * expected to take eight bytes. A key that is too short raises an IOException, which is
     * printed and turned into null, and that null ends the scans. tsid and metricId are narrowed
     * to int.
     */
    protected Key decodeKey(byte[] rawKey) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rawKey));
        long ts;
        long tsid;
        long metricId;
        try {
            switch (args.keyFormat) {
                case METRIC_TSID_TS: {
                    metricId = dis.readLong();
                    tsid = dis.readLong();
                    ts = dis.readLong();
                    break;
                }
                case TSID_METRIC_TS: {
                    tsid = dis.readLong();
                    metricId = dis.readLong();
                    ts = dis.readLong();
                    break;
                }
                case TS_TSID_METRIC: {
                    ts = dis.readLong();
                    tsid = dis.readLong();
                    metricId = dis.readLong();
                    break;
                }
                case TS_METRIC_TSID: {
                    ts = dis.readLong();
                    metricId = dis.readLong();
                    tsid = dis.readLong();
                    break;
                }
                case METRIC_TS_TSID: {
                    metricId = dis.readLong();
                    ts = dis.readLong();
                    tsid = dis.readLong();
                    break;
                }
                case TSID_TS_METRIC: {
                    tsid = dis.readLong();
                    ts = dis.readLong();
                    metricId = dis.readLong();
                    break;
                }
                default:
                    throw new RuntimeException("Unexpected key format");
            }
        } catch (IOException ioe) {
            System.out.println("Unable to decode key " + ioe.getMessage());
            return null;
        }

        return new Key(ts, (int) tsid, (int) metricId);
    }

    /**
     * Fields go to LDBUtil.encode in the order the key format names. decodeKey reads them back in
     * the same order, so a new format needs a case here, in decodeKey and in readMetrics.
     */
    protected byte[] makeKey(long timestamp, int tsid, int metricId) throws IOException {
        switch (args.keyFormat) {
            case METRIC_TSID_TS: {
                return LDBUtil.encode(metricId, tsid, timestamp);
            }
            case TSID_METRIC_TS: {
                return LDBUtil.encode(tsid, metricId, timestamp);
            }
            case TS_TSID_METRIC: {
                return LDBUtil.encode(timestamp, tsid, metricId);
            }
            case TS_METRIC_TSID: {
                return LDBUtil.encode(timestamp, metricId, tsid);
            }
            case METRIC_TS_TSID: {
                return LDBUtil.encode(metricId, timestamp, tsid);
            }
            case TSID_TS_METRIC: {
                return LDBUtil.encode(tsid, timestamp, metricId);
            }
            default:
                throw new RuntimeException("Unexpected key format");
        }
    }
}
