/*
 * Reads the benchmark options from the command line into a BenchmarkArgs with JCommander, then
 * drives one LDBMetricBenchmark through four calls on this thread: start the print writer, start
 * the benchmark, wait for the workers, and shut down. After shutdown returns it prints every
 * metric in the default Yammer registry to standard output. With the help flag it prints usage and
 * returns before any benchmark is built.
 */
package systest.fhscale.ubm;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.reporting.ConsoleReporter;

/**
 * Runs the LevelDB metric benchmark and prints its metrics once it ends.
 */
public class LDBBenchmarkTool {

    /**
     * The order of the three fields in each key.
     */
    public enum KeyFormat {
        /**
         * Each constant lists the three key fields from first to last.
         */
        METRIC_TSID_TS,
        TSID_METRIC_TS,
        /**
         * This is the default value of --key-format in BenchmarkArgs.
         */
        TS_TSID_METRIC,
        TS_METRIC_TSID,
        METRIC_TS_TSID,
        TSID_TS_METRIC
    }

    /**
     * JCommander fills these fields from the matching flags. A field whose flag is absent keeps
     * the value it was initialized with.
     */
    public static class BenchmarkArgs {
        @Parameter(names = "--db-path", description = "LevelDB directory")
        public String dbPath = "ldb-benchmark-db";

        @Parameter(names = "--output-dir", description = "Directory for ldb-stats.out")
        public String outputDir = ".";

        @Parameter(names = "--stats-period-sec", description = "Seconds between LevelDB stats dumps")
        public int statsWriterPeriodSec = 10;

        @Parameter(names = "--writers", description = "Number of writer threads")
        public int numWriterThreads = 2;

        @Parameter(names = "--readers", description = "Number of reader threads")
        public int numReaderThreads = 2;

        @Parameter(names = "--iterations", description = "Batches each thread writes or reads")
        public int numIterations = 1000;

        @Parameter(names = "--tsids", description = "Time series ids written per batch")
        public int numTsids = 100;

        @Parameter(names = "--metrics", description = "Metrics written per time series id")
        public int numMetrics = 10;

        @Parameter(names = "--value-size", description = "Bytes per value")
        public int valueSizeBytes = 8;

        @Parameter(names = "--metric-read-width", description = "Metrics read per batch")
        public int metricReadWidth = 2;

        @Parameter(names = "--tsid-read-width", description = "Time series ids read per batch")
        public int tsidReadWidth = 2;

        @Parameter(names = "--ts-read-width", description = "Timestamps read per batch")
        public int tsReadWidth = 10;

        /**
         * The flag value is given as one of the KeyFormat constant names, such as TSID_METRIC_TS.
         */
        @Parameter(names = "--key-format", description = "Order of the fields in each key")
        public KeyFormat keyFormat = KeyFormat.TS_TSID_METRIC;

        /**
         * Marked help so that main can print usage and stop instead of running the benchmark.
         */
        @Parameter(names = {"-h", "--help"}, help = true)
        public boolean help;
    }

    public static void main(String[] argv) throws Exception {
        BenchmarkArgs args = new BenchmarkArgs();
        JCommander commander = JCommander.newBuilder().addObject(args).build();
        // An unknown flag, or a value that does not convert to the field's type, makes parse throw
        // a ParameterException. That ends main before any benchmark exists.
        commander.parse(argv);
        if (args.help) {
            commander.usage();
            return;
        }

        // The benchmark gets the whole parsed BenchmarkArgs, so every option reaches it through
        // this one object.
        LDBMetricBenchmark benchmark = new LDBMetricBenchmark(args);
        benchmark.startPrintWriter();
        benchmark.startBenchmark();
        benchmark.awaitWorkers();
        // Runs only after awaitWorkers has returned. The metrics below are then printed after the
        // benchmark has shut down.
        benchmark.shutdown();

        // ConsoleReporter.run prints a single report and returns. MetricPredicate.ALL keeps every
        // metric in the default registry.
        new ConsoleReporter(Metrics.defaultRegistry(), System.out, MetricPredicate.ALL).run();
    }
}
