/*
 * Checks the future's threading rule and its error path: a get on the main thread throws
 * IllegalStateException, data given to setServerData comes back from a timed get on a worker
 * thread, and interpretExecutionException rethrows the very ExecutionException it receives.
 */
package com.xiaomi.d.future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimpleClientFutureTest {

    @Test
    public void theDataIsHandedOnOffTheMainThreadOnly() throws Exception {
        SimpleClientFuture<String> future = new SimpleClientFuture<>();
        try {
            // Robolectric runs the test body on the main looper's thread, so this blocking call is
            // expected to be refused.
            future.get();
            fail();
        } catch (IllegalStateException expected) {
        }
        future.setServerData("data");
        assertEquals("data", Executors.newSingleThreadExecutor().submit(() -> future.get(1, TimeUnit.SECONDS)).get());

        ExecutionException e = new ExecutionException(new RuntimeException("x"));
        try {
            future.interpretExecutionException(e);
            fail();
        } catch (ExecutionException thrown) {
            assertSame(e, thrown);
        }
    }
}
