/*
 * A framework JobScheduler service that returns the JobManager held by AppController, so
 * system-scheduled wakeups drive that queue.
 */
package com.zenlevia.cnj.jobs;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;
import com.zenlevia.cnj.app.AppController;

public class XJobService extends FrameworkJobSchedulerService {
    @Override
    protected JobManager getJobManager() {
        return AppController.getInstance().getJobManager();
    }
}
