package systest.fhscale;

import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that eats the given number of bytes.
 */
public class MemoryEater extends Thread {
  private static final Logger LOG = LoggerFactory.getLogger(MemoryEater.class);

  public final long sizeInBytes;

  /**
   * Volatile so that terminate() called from another thread is seen by the summing loop.
   */
  private volatile boolean running = true;

  public MemoryEater(long sizeInBytes) {
    this.sizeInBytes = sizeInBytes;
  }

  public void terminate() {
    running = false;
  }

  @Override
  public void run() {
    LOG.info("Starting the memory eater");
    try {
      // Allocate the given amount of memory.
      List<byte[]> buffers = Lists.newArrayList();
      long sizeUsed = 0;
      // Memory is taken in whole 2^30-byte chunks, so the target is rounded up. 10 GiB gives 10
      // buffers, 1.5 GiB gives 2, and zero or less gives none.
      final int ONE_GIG = 1073741824;
      while (sizeUsed < sizeInBytes) {
        buffers.add(new byte[ONE_GIG]);
        sizeUsed += ONE_GIG;
      }

      // Repeatedly loop over the region to sum it.
      while (running) {
        long total = 0;
        for (byte[] buffer : buffers) {
          for (int i = 0; i < buffer.length; i++) {
            total += buffer[i];
          }
        }
        LOG.info("Added the whole memory region, total is: " + total);
      }
    } catch (Throwable e) {
      // Throwable so that an OutOfMemoryError is logged as well.
      LOG.error("Memory eater error", e);
    }
  }

  public static void main(String args[]) {
    MemoryEater eater = new MemoryEater(10L * 1024 * 1024 * 1024);
    eater.start();
  }
}
