package pro.userx.server.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.capture.ApiTaskRunner;
import app.capture.NetworkTaskType;

/**
 * Runs the jobs that ApiService schedules: the ACTION extra names the task, the other extras are
 * its arguments. The job stays open until the task's callback reports it finished.
 */
public class ApiJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        PersistableBundle extras = params.getExtras();
        String action = extras.getString("ACTION");
        if (action == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        for (String key : extras.keySet()) {
            bundle.putString(key, extras.getString(key));
        }
        ApiTaskRunner.schedule(getApplicationContext(), NetworkTaskType.valueOf(action), bundle, new ApiTaskRunner.ApiTaskCallback() {
            @Override
            public void onFinished() {
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
