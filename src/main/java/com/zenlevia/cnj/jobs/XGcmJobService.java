/*
 * A GCM-backed scheduler service that hands the library the JobManager held by AppController, so
 * scheduled wakeups run that queue.
 */
package com.zenlevia.cnj.jobs;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;
import com.zenlevia.cnj.app.AppController;

public class XGcmJobService extends GcmJobSchedulerService {
    @Override
    protected JobManager getJobManager() {
        return AppController.getInstance().getJobManager();
    }
}
