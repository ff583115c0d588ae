package app.example;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;

import pro.userx.server.job.ApiJobService;

/**
 * The host's part that Android does on a device: it runs the jobs the SDK scheduled, as the system
 * would, through ApiJobService. Robolectric's JobScheduler only keeps them.
 */
public final class HostJobs {

    private HostJobs() {
    }

    /**
     * Runs and removes every pending job; returns how many ran.
     */
    public static int runPending(Application app) throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int ran = 0;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            ApiJobService service = Robolectric.buildService(ApiJobService.class).create().get();
            service.onStartJob(parameters(job.getId(), job.getExtras()));
            ran++;
        }
        return ran;
    }

    /**
     * JobParameters has no public constructor: the widest hidden one is filled with the job's id
     * and extras.
     */
    private static JobParameters parameters(int jobId, PersistableBundle extras) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) {
                widest = c;
            }
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            } else if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            }
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }
}
