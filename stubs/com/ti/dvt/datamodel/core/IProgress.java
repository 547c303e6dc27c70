/* Stand-in for the data-model library's progress interface (stubs/). */
package com.ti.dvt.datamodel.core;

/** Progress reporting. */
public interface IProgress {

    /** A source of progress: told when work is done and asked whether to go on. */
    interface ISource {
        void done();

        boolean canContinue(long progress, long total);
    }
}
