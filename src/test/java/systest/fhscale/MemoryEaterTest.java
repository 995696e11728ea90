/*
 * Checks that a started MemoryEater thread ends within five seconds of terminate being called.
 */
package systest.fhscale;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MemoryEaterTest {
  @Test(timeout = 10000)
  public void terminateEndsTheThread() throws Exception {
    MemoryEater eater = new MemoryEater(0);
    eater.start();
    Thread.sleep(50);
    eater.terminate();
    eater.join(5000);
    assertFalse(eater.isAlive());
  }
}
