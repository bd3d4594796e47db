package com.zenlevia.cnj.jobs;

import com.c.a.a.j.c_2;
import com.c.a.a.k_2;
import com.zenlevia.cnj.app.AppController;

/**
 * Returns the job manager held by AppController, the same one XJobService returns.
 */
public class XGcmJobService extends c_2 {
    @Override
    protected k_2 b() {
        return AppController.getInstance().getJobManager();
    }
}
