// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk.pdf): a stepwise job (parse or render). The
// whole job runs in the first continueProgress call, which then reports 2 (finished).
package com.zaltero.gsdk.pdf;

import com.zaltero.gsdk.PDFException;

public class Progress {

    public static final int TOBECONTINUED = 1;
    public static final int FINISHED = 2;

    interface Job {
        void run() throws PDFException;
    }

    private Job mJob;

    Progress(Job job) {
        mJob = job;
    }

    public int continueProgress(int pauseMillis) throws PDFException {
        if (mJob != null) {
            Job job = mJob;
            mJob = null;
            job.run();
        }
        return FINISHED;
    }

    public void release() {
        mJob = null;
    }
}
