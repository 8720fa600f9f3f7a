// Stand-in for the platform's kd.bos.threads.ThreadPool: runs tasks with the submitter's request context.
package kd.bos.threads;

import java.util.concurrent.Executor;

public interface ThreadPool extends Executor {
}
