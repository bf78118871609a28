/*
 * Drives the shared TaskRunner.INSTANCE with jobs that have a fixed weight and whose run blocks on
 * a latch. This lets a test see which job has started and decide when each one ends. Each test
 * releases every job it submitted, so the shared runner's load falls back before the next test.
 */
package com.garrerel.cbis.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.cbis.job.JobReport;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The server load rule, with jobs of a known weight (the default total weight is 1000). */
class TaskRunnerTest {

    /**
     * started is counted down as run begins, and release holds run open until the test counts it
     * down.
     */
    static class WeightedJob extends JobReport {
        final float weight;
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        WeightedJob(final long id, final float weight) {
            super(id, 0, "weighted" + id, new Date(), "custom", null, null, 1);
            this.weight = weight;
        }

        @Override
        public float getWeight() {
            return weight;
        }

        @Override
        public void run() {
            started.countDown();
            try {
                release.await();
            } catch (final InterruptedException e) {
                // Restores the interrupt flag so the owner of the thread can still see it.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Returns true if run began within the given time; a false result after the wait shows the
         * job is still held back.
         */
        boolean startsWithin(final long millis) throws InterruptedException {
            return started.await(millis, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    void lighterJobOvertakesHeavierOne() throws Exception {
        // 900 + 200 = 1100 exceeds 1000, so heavy must wait, while 900 + 50 = 950 fits and light
        // starts ahead of it.
        final WeightedJob running = new WeightedJob(9001, 900);
        final WeightedJob heavy = new WeightedJob(9002, 200);
        final WeightedJob light = new WeightedJob(9003, 50);
        TaskRunner.INSTANCE.executeJob(running);
        assertTrue(running.startsWithin(5000));
        TaskRunner.INSTANCE.executeJob(heavy);
        TaskRunner.INSTANCE.executeJob(light);
        assertTrue(light.startsWithin(5000));
        assertFalse(heavy.startsWithin(1500));
        running.release.countDown();
        light.release.countDown();
        // Once both jobs are released the load is zero, and heavy's 200 fits.
        assertTrue(heavy.startsWithin(5000));
        heavy.release.countDown();
    }

    @Test
    void overWeightJobWaitsForAnIdleServer() throws Exception {
        final WeightedJob running = new WeightedJob(9011, 10);
        // 1500 alone exceeds the total of 1000, yet it starts once nothing else runs. A running
        // job of weight 10 is enough to hold it back.
        final WeightedJob overWeight = new WeightedJob(9012, 1500);
        TaskRunner.INSTANCE.executeJob(running);
        assertTrue(running.startsWithin(5000));
        TaskRunner.INSTANCE.executeJob(overWeight);
        assertFalse(overWeight.startsWithin(1500));
        running.release.countDown();
        assertTrue(overWeight.startsWithin(5000));
        overWeight.release.countDown();
    }
}
