package com.zenlevia.cnj.jobs;

import com.c.a.a.j.a_2;
import com.c.a.a.k_2;
import com.zenlevia.cnj.app.AppController;

/**
 * Returns the same AppController job manager that XGcmJobService returns.
 */
public class XJobService extends a_2 {
    @Override
    protected k_2 a() {
        return AppController.getInstance().getJobManager();
    }
}
