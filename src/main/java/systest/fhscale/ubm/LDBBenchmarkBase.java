/*
 * Opens a LevelDB store through the JNI binding and holds what subclasses need to run a benchmark
 * against it: latency histograms, throughput meters, a cached thread pool and a list of worker
 * futures. A subclass's startBenchmark submits workers and adds their futures to workers.
 * awaitWorkers then blocks on those futures, and shutdown stops the pool and closes the store.
 * startPrintWriter can add a background task that appends the store's "leveldb.stats" property to
 * a file on a fixed period until shutdown.
 */
package systest.fhscale.ubm;

import com.beust.jcommander.internal.Lists;
import com.google.common.io.Files;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;

public abstract class LDBBenchmarkBase {
    /**
     * Metrics are registered under the runtime class, so each subclass gets its own metric names;
     * meters report rates per minute.
     */
    protected final Histogram writeBatchLatencyMs = Metrics.newHistogram(getClass(), "write-batch-latency-ms", true);
    protected final Meter writeThroughputMeter = Metrics.newMeter(getClass(), "write-throughput", "writes", TimeUnit.MINUTES);

    protected final Histogram readBatchesLatencyMs = Metrics.newHistogram(getClass(), "read-batches-latency-ms", true);
    protected final Meter readThroughputMeter = Metrics.newMeter(getClass(), "read-throughput", "reads", TimeUnit.MINUTES);

    protected final DB db;
    protected final ExecutorService executor;
    protected final LDBBenchmarkTool.BenchmarkArgs args;
    protected final List<Future<?>> workers;

    private BufferedWriter writer;
    private volatile boolean shutdown;

    public LDBBenchmarkBase(LDBBenchmarkTool.BenchmarkArgs args) throws IOException {
        this.args = args;
        db = JniDBFactory.factory.open(new File(args.dbPath), new Options());
        // A cached pool starts a thread for each submitted task, so every reader, every writer and
        // the stats task run at the same time.
        executor = Executors.newCachedThreadPool();
        workers = Lists.newLinkedList();
    }

    public abstract void startBenchmark();

    /**
     * Waits on futures in submission order. A failed or interrupted worker is printed and the wait
     * moves on to the next one. The stats task is not in this list, so it is not waited for.
     */
    public void awaitWorkers() {
        for (Future<?> worker : workers) {
            try {
                worker.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is set before shutdownNow so that the stats task, whose sleep the interrupt breaks,
     * sees it and leaves its loop. Only startPrintWriter sets writer, so it must have run before
     * this.
     */
    public void shutdown() throws IOException, InterruptedException {
        shutdown = true;
        executor.shutdownNow();
        // Waits up to 15 seconds for tasks to end before the store is closed under them.
        executor.awaitTermination(15, TimeUnit.SECONDS);
        db.close();
        writer.close();
    }

    public void startPrintWriter() throws IOException {
        File statsOutFile = new File(args.outputDir + "/ldb-stats.out");
        // Any earlier stats file is removed so each run starts with a fresh file.
        if (statsOutFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            statsOutFile.delete();
        }

        writer = Files.newWriter(statsOutFile, Charset.defaultCharset());
        executor.submit(new Runnable() {
            @Override
            public void run() {
                while (!shutdown) {
                    // An interrupt from shutdownNow is swallowed, and the loop then re-checks the
                    // shutdown flag.
                    try {
                        // The period is in seconds; a statsWriterPeriodSec of 30 gives a 30000 ms
                        // sleep between dumps.
                        Thread.sleep(args.statsWriterPeriodSec * 1000);
                        try {
                            writer.write(new Date().toString());
                            writer.write('\n');
                            writer.write(db.getProperty("leveldb.stats"));
                            writer.write('\n');
                            writer.flush();
                        } catch (IOException e) {
                            System.out.println("Error writing stats");
                            e.printStackTrace();
                            // A write failure ends the task, so later periods write nothing.
                            break;
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
    }
}
