/*
 * Wraps one daemon Worker thread that repeats a task with a pause after each run; the thread
 * starts in the constructor and ends through Worker.stop.
 */
package com.apptimize;

/**
 * Runs a task on its own thread every interval, from its construction until its worker stops.
 */
public class BackgroundRunner {

    private final Worker worker;

    public BackgroundRunner(Runnable task, long intervalMillis) {
        worker = new Worker(task, intervalMillis);
        worker.thread.start();
    }

    public Worker getWorker() {
        return worker;
    }

    public static class Worker implements Runnable {

        private final Runnable task;

        private final long intervalMillis;

        private final Thread thread = new Thread(this);

        private volatile boolean stopped;

        Worker(Runnable task, long intervalMillis) {
            this.task = task;
            this.intervalMillis = intervalMillis;
            // A daemon thread does not keep the JVM alive if stop is never called.
            thread.setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // The pause follows each run, so the period is the task's run time plus
                // intervalMillis.
                while (!stopped) {
                    task.run();
                    Thread.sleep(intervalMillis);
                }
            } catch (InterruptedException ex) {
                // Stopped while waiting for the next run.
            }
        }

        /**
         * Ends the worker's thread for good.
         */
        public void stop() {
            // The flag ends the loop if stop lands while the task runs; the interrupt cuts a sleep
            // short and ends in the catch.
            stopped = true;
            thread.interrupt();
        }
    }
}
