/*
 * Checks LDBMetricBenchmark's key encoding, its read window and a short full run, each on a fresh
 * database folder in a temporary directory. Every test closes the benchmark's db itself, either in
 * finally or through shutdown, before the next benchmark is made.
 */
package systest.fhscale.ubm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LDBMetricBenchmarkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new database folder, while stats go to the shared temporary root; the
     * small counts keep a full run short.
     */
    private LDBBenchmarkTool.BenchmarkArgs args(LDBBenchmarkTool.KeyFormat format) throws Exception {
        LDBBenchmarkTool.BenchmarkArgs args = new LDBBenchmarkTool.BenchmarkArgs();
        args.dbPath = tmp.newFolder().getPath();
        args.outputDir = tmp.getRoot().getPath();
        args.keyFormat = format;
        args.numIterations = 20;
        args.numTsids = 5;
        args.numMetrics = 3;
        args.statsWriterPeriodSec = 1;
        return args;
    }

    @Test
    public void makeKeyAndDecodeKeyAgreeForEveryFormat() throws Exception {
        for (LDBBenchmarkTool.KeyFormat format : LDBBenchmarkTool.KeyFormat.values()) {
            LDBMetricBenchmark benchmark = new LDBMetricBenchmark(args(format));
            try {
                // The timestamp is larger than the int range allows, so the round trip checks that
                // every key format keeps it intact.
                LDBMetricBenchmark.Key key = benchmark.decodeKey(benchmark.makeKey(1234567890123L, 42, 7));
                assertEquals(format.name(), 1234567890123L, key.ts);
                assertEquals(format.name(), 42, key.tsid);
                assertEquals(format.name(), 7, key.metricId);
            } finally {
                benchmark.db.close();
            }
        }
    }

    @Test
    public void readsVisitEveryTimestampOfTheWindowInEveryFormat() throws Exception {
        for (LDBBenchmarkTool.KeyFormat format : LDBBenchmarkTool.KeyFormat.values()) {
            LDBBenchmarkTool.BenchmarkArgs args = args(format);
            args.tsReadWidth = 4;
            Set<Long> visited = new TreeSet<>();
            // Overrides decodeKey so it records every timestamp the reads decode.
            LDBMetricBenchmark benchmark = new LDBMetricBenchmark(args) {
                @Override
                protected Key decodeKey(byte[] rawKey) {
                    Key key = super.decodeKey(rawKey);
                    visited.add(key.ts);
                    return key;
                }
            };
            try {
                for (long ts = 0; ts <= 4; ts++) {
                    benchmark.writeMetrics(ts);
                }
                // Reading at 4 with width 4 must decode timestamps 0 to 3; containsAll still
                // passes if the read touches others as well.
                benchmark.readMetrics(4);
                assertTrue(format + " " + visited, visited.containsAll(List.of(0L, 1L, 2L, 3L)));
            } finally {
                benchmark.db.close();
            }
        }
    }

    @Test
    public void shortRunWritesReadsAndLogsStats() throws Exception {
        LDBBenchmarkTool.BenchmarkArgs args = args(LDBBenchmarkTool.KeyFormat.TS_TSID_METRIC);
        LDBMetricBenchmark benchmark = new LDBMetricBenchmark(args);
        // Checking the difference from these counts keeps the test right even if the meters
        // already hold counts.
        long writesBefore = benchmark.writeThroughputMeter.count();
        long readsBefore = benchmark.readThroughputMeter.count();
        benchmark.startPrintWriter();
        benchmark.startBenchmark();
        // Waits for the workers so the counts are final before they are read.
        benchmark.awaitWorkers();
        // Read before shutdown, while the db is still open; the key is timestamp 0, tsid 4, metric
        // 2.
        byte[] value = benchmark.db.get(benchmark.makeKey(0, 4, 2));
        benchmark.shutdown();

        // 600 writes expected: 2 × 20 iterations × 5 tsids × 3 metrics.
        assertEquals(2 * 20 * 5 * 3, benchmark.writeThroughputMeter.count() - writesBefore);
        // 1,600 reads expected: 2 × 20 × 2 × 2 × 10.
        assertEquals(2 * 20 * 2 * 2 * 10, benchmark.readThroughputMeter.count() - readsBefore);
        assertEquals(args.valueSizeBytes, value.length);
        // The stored value's last byte is expected to equal 2, the metric id used in the key.
        assertEquals(2, value[value.length - 1]);
        // The stats writer started above writes ldb-stats.out into the output directory.
        assertTrue(new File(args.outputDir, "ldb-stats.out").exists());
    }
}
