/*
 * Runs network work by type on one shared static executor: schedule wraps the chosen task in a
 * Runnable and returns at once, so the work runs later off the caller's thread. The callback's
 * onFinished is called after each run, whether the task succeeded, threw, or matched no type.
 */
package app.capture;

import android.content.Context;
import android.os.Bundle;

public abstract class ApiTaskRunner {
    private static final TaskExecutor executor = new TaskExecutor(3);


    public static void schedule(Context context, final NetworkTaskType taskType, final Bundle bundle, final ApiTaskCallback callback) {
        UserXLog.logInfo("task shcheduled");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NetworkTaskType.REQUEST_CONFIGS == taskType) {
                        UserXLog.logInfo("execute REQUEST_CONFIGS");
                        new ConfigRequester(context).requestConfigs(bundle.getString("REQUEST"));
                    } else if (NetworkTaskType.UPLOAD_ICON == taskType) {
                        UserXLog.logInfo("execute UPLOAD_ICON");
                        new UploadIconTask(context).uploadAppIcon();
                    } else if (NetworkTaskType.UPLOAD_SESSION == taskType) {
                        UserXLog.logInfo("execute UPLOAD_SESSION");
                        // Boolean.parseBoolean gives true only for "true" in any case, so a
                        // missing ONLY_VIDEO entry means false.
                        new UploadSessionTask(context).uploadUntil(bundle.getString("INITIATED_FOLDER_NAME"), Boolean.parseBoolean(bundle.getString("ONLY_VIDEO")));
                    }
                } catch (Exception exception) {
                    UserXLog.logErrorDetailed("ApiTasksExecutor", "Unable to execute task!", exception);
                }

                UserXLog.logDebugTagged("ApiTasksExecutor", "call onFinished");
                // This call sits outside the try, so it still runs after a failed task, but an
                // exception thrown here is not caught.
                callback.onFinished();
            }
        });
    }




    public interface ApiTaskCallback {
        void onFinished();
    }
}
