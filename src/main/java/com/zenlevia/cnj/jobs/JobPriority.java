/*
 * Priority levels handed to Params. The queue runs larger values first.
 */
package com.zenlevia.cnj.jobs;

public class JobPriority {

    public static int LOW = 0;
    public static int MEDIUM = 500;
    public static int HIGH = 1000;

}
