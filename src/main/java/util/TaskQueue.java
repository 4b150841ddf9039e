/*
 * Runs tasks one at a time, in submission order, on the single daemon thread of a one-thread
 * scheduled executor; delayed tasks run when they fall due. The thread factory records that
 * thread, so isCurrent can tell whether the caller is already inside a task. When it is, dispatch
 * and callSync run the work inline, so a task that calls them does not end up waiting on itself.
 * Work given to post, execute or postDelayed is wrapped so that a throw is logged and the thread
 * keeps running.
 */
package util;

import cc.evrofen.common.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 串行任务队列: 一个线程按顺序执行提交的任务
 */
public class TaskQueue implements Executor {
    private final ScheduledThreadPoolExecutor executor;
    private volatile Thread thread;

    public TaskQueue(String name) {
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    public boolean isCurrent() {
        return Thread.currentThread() == thread;
    }

    public void post(Runnable task) {
        executor.execute(guard(task));
    }

    // 任务的异常记日志, 不让它被执行器吞掉
    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                Log.e("Sfox.TaskQueue", "task exception", e);
            }
        };
    }

    @Override
    public void execute(Runnable task) {
        post(task);
    }

    // 已在队列线程中则立即执行, 否则排队
    public void dispatch(Runnable task) {
        if (isCurrent()) {
            task.run();
        } else {
            post(task);
        }
    }

    public void postDelayed(double seconds, Runnable task) {
        // The delay is truncated to whole milliseconds: 1.5 s gives 1500 ms, and 0.0004 s gives 0.
        executor.schedule(guard(task), (long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    // 在队列线程中执行并等待结果; 已在队列线程中则直接执行
    public <T> T callSync(Callable<T> task) {
        if (isCurrent()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Not wrapped by guard, so a throw from task reaches the caller through get as an
        // ExecutionException, wrapped again in a RuntimeException.
        Future<T> future = executor.submit(task);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
}
