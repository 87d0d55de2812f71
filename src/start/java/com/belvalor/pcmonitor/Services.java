package com.belvalor.pcmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part for services and jobs, which Robolectric leaves to its host: a service that the
 * app starts is created and started, and destroyed once it stops itself (stopSelf, or
 * stopSelf(startId) with its latest start id) or is stopped; a scheduled job runs once its delay has
 * passed on the clock, a periodic one again each period, and one finished with a reschedule runs
 * again after its back-off. Used by the start and by the tests that run services and jobs.
 */
final class Services {
    private final Application app;
    private final JobScheduler scheduler;
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Map<String, Integer> lastStart = new HashMap<>();
    private int startId;
    /** Each pending job as last scheduled, and when (elapsed realtime) its delay or period began. */
    private final Map<Integer, JobInfo> scheduled = new HashMap<>();
    private final Map<Integer, Long> since = new HashMap<>();
    /** Back-off retries in a row, per job id. */
    private final Map<Integer, Integer> retries = new HashMap<>();
    private final Map<ServiceController<? extends Service>, JobInfo> jobs = new LinkedHashMap<>();

    Services(Application app) {
        this.app = app;
        scheduler = app.getSystemService(JobScheduler.class);
    }

    /** Starts, stops and runs what is due now. */
    void step() {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) start(start);
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) destroy(stop.getComponent().getClassName());
        for (String name : running.keySet().toArray(new String[0])) {
            ShadowService service = shadowOf(running.get(name).get());
            if (!service.isStoppedBySelf()) continue;
            int id = Math.max(service.getStopSelfId(), service.getStopSelfResultId());
            ReflectionHelpers.setField(service, "selfStopped", false);
            ReflectionHelpers.setField(service, "stopSelfId", 0);
            ReflectionHelpers.setField(service, "stopSelfResultId", 0);
            if (id == 0 || id == lastStart.get(name)) destroy(name);
        }
        for (Iterator<Map.Entry<ServiceController<? extends Service>, JobInfo>> it = jobs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ServiceController<? extends Service>, JobInfo> job = it.next();
            JobService service = (JobService) job.getKey().get();
            if (!shadowOf(service).getIsJobFinished()) continue;
            it.remove();
            finished(job.getValue(), shadowOf(service).getIsRescheduleNeeded());
            job.getKey().destroy();
        }
        long now = SystemClock.elapsedRealtime();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (scheduled.get(job.getId()) != job) {
                scheduled.put(job.getId(), job);
                retries.remove(job.getId());
                since.put(job.getId(), now);
            }
            long delay = job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis();
            if (retries.containsKey(job.getId())) delay = backoff(job, retries.get(job.getId()));
            if (now - since.get(job.getId()) >= delay) runJob(job.getId());
        }
        scheduled.keySet().retainAll(scheduler.getAllPendingJobs().stream().map(JobInfo::getId).toList());
    }

    /** The running service of that class, or null. */
    <T extends Service> T running(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Ends the running service of that class, as the system does when it is stopped. */
    void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) controller.destroy();
    }

    /**
     * Runs pending job id now, as the system does once it is due: a one-shot job leaves the pending
     * list; a periodic one's next period begins. Returns the job's service.
     */
    JobService runJob(int id) {
        JobInfo job = scheduler.getPendingJob(id);
        if (job.isPeriodic()) since.put(id, SystemClock.elapsedRealtime());
        else scheduler.cancel(id);
        ServiceController<? extends Service> controller = create(job.getService().getClassName(), null);
        JobParameters parameters = new JobParameters(null, null, id, job.getExtras(), new Bundle(),
            null, 0, false, false, false, null, null, null);
        jobs.put(controller, job);
        if (!((JobService) controller.get()).onStartJob(parameters)) {
            jobs.remove(controller);
            finished(job, false);
            controller.destroy();
        }
        return (JobService) controller.get();
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.computeIfAbsent(name, absent -> create(name, intent));
        lastStart.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    /** Creates the app's service of that class, as the system does before it starts it. */
    private static ServiceController<? extends Service> create(String name, Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            return Robolectric.buildService(type, intent).create();
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** A finished job asking for a reschedule is pending again, after its back-off. */
    private void finished(JobInfo job, boolean reschedule) {
        if (!reschedule) {
            retries.remove(job.getId());
            return;
        }
        retries.merge(job.getId(), 1, Integer::sum);
        if (!job.isPeriodic()) scheduler.schedule(job);
        scheduled.put(job.getId(), job);
        since.put(job.getId(), SystemClock.elapsedRealtime());
    }

    private static long backoff(JobInfo job, int retry) {
        long initial = job.getInitialBackoffMillis();
        return job.getBackoffPolicy() == JobInfo.BACKOFF_POLICY_LINEAR ? initial * retry : initial << (retry - 1);
    }
}
