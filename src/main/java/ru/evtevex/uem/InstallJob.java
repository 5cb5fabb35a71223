/*
 * Runs one install command on a background thread inside a JobScheduler job, and lets the system
 * stop it through a cancel flag kept for each job.
 */
package ru.evtevex.uem;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class InstallJob extends JobService {
    /**
     * Maps each job id to its cancel flag; onStopJob looks the flag up here, and the worker
     * removes the entry when it finishes.
     */
    final ConcurrentHashMap<Integer, AtomicBoolean> tasks = new ConcurrentHashMap<>();

    @Override public boolean onStartJob(JobParameters parameters) {
        AtomicBoolean cancel = new AtomicBoolean(); tasks.put(parameters.getJobId(), cancel);
        new Thread(() -> {
            String command = parameters.getExtras().getString("command", "");
            // AppInstaller.run polls cancel::get. A failure is reported with a fallback message
            // only if the job was not stopped first.
            try { AppInstaller.run(this, command, cancel::get); }
            catch (Exception ex) { if (!cancel.get()) AppInstaller.result(this, command, false,
                    ex.getMessage() == null ? "Установка не выполнена" : ex.getMessage()); }
            finally { tasks.remove(parameters.getJobId());
                // After onStopJob the system has already ended the job, so jobFinished is skipped;
                // false asks for no reschedule.
                if (!cancel.get()) jobFinished(parameters, false); }
        }).start();
        // true tells the system that the work goes on in another thread.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        AtomicBoolean cancel = tasks.get(parameters.getJobId());
        // Returning true asks the system to reschedule the stopped job.
        if (cancel != null) cancel.set(true); return true;
    }
}
