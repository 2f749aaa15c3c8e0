/*
 * Checks that FormatUtils.execute runs an AsyncTask with the varargs it was given, and that
 * formatTimeUntil rounds a future time up to whole minutes.
 */
package com.cylavik.toast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.dorsavia.android.driver.AppTestBase;

import org.junit.Test;

public class FormatUtilsTaskTest extends AppTestBase {

    static class Task extends AsyncTask<String, Void, Void> {
        /**
         * Counted down on the background thread, so the test waits for doInBackground instead of
         * sleeping.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String[] params;

        @Override
        protected Void doInBackground(String... params) {
            this.params = params;
            done.countDown();
            return null;
        }
    }

    @Test
    public void executeHandsTheTaskItsOwnParameters() throws Exception {
        Task task = new Task();
        FormatUtils.execute(task, "gcm", "b-1");
        // Fails if the task has not run within five seconds.
        assertTrue(task.done.await(5, TimeUnit.SECONDS));
        assertArrayEquals(new String[]{"gcm", "b-1"}, task.params);
    }

    @Test
    public void timeUntilRoundsUpToWholeMinutes() {
        long now = System.currentTimeMillis();
        // 270000 ms is 4.5 minutes and is shown as 5 min; 3870000 ms is 64.5 minutes and is shown
        // as 1 h 5 min.
        assertEquals("5 min", FormatUtils.formatTimeUntil(new Date(now + 270000)));
        assertEquals("1 h 5 min", FormatUtils.formatTimeUntil(new Date(now + 3870000)));
    }
}
