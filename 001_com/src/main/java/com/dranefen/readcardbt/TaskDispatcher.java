/*
 * Runs queued Runnables on a fixed thread pool, handing them over through a dedicated Looper
 * thread. addTask stores a task and posts one message. For each message the looper thread polls
 * one task, newest first under LIFO or oldest first under FIFO, submits it, then takes a pool
 * permit. Once poolSize tasks are submitted, the looper thread blocks until a task calls
 * releasePermit, so each task must release once when done. getInstance shares one lazily built
 * dispatcher; shutdown clears it so the next call builds a new one.
 */
package com.dranefen.readcardbt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class TaskDispatcher {
    public enum Type {
        FIFO, LIFO
    }

    /**
     * Shared through getInstance, read without locking on the fast path and set to null by
     * shutdown.
     */
    public static TaskDispatcher instance;

    public static int defaultPoolSize = 1;
    public Type queueType = Type.LIFO;

    public LinkedList<Runnable> taskQueue;

    public ExecutorService executor;

    /**
     * Counts free pool slots: starts at poolSize, is taken by the looper thread after each submit
     * and is given back by releasePermit.
     */
    public volatile Semaphore poolPermits;

    public Handler handler;

    public Thread dispatchThread;

    /**
     * Starts at zero and is released once the looper thread has built handler, letting queueTask
     * wait until messages can be posted.
     */
    public volatile Semaphore handlerReady = new Semaphore(0);

    /**
     * 获取单例实例,使用默认线程池大小与LIFO队列
     */
    public static TaskDispatcher getInstance() {
        if (instance == null) {
            synchronized (TaskDispatcher.class) {
                if (instance == null) {
                    instance = new TaskDispatcher(defaultPoolSize, Type.LIFO);
                }
            }
        }
        return instance;
    }
    /**
     *  注意线程池大小，线程池过大会导致一直占用资源不释放、以及内存溢出
     */
    public TaskDispatcher(int poolSize, Type type) {
        init(poolSize, type);
    }
    private void init(int poolSize, Type type) {
        executor = Executors.newFixedThreadPool(poolSize);
        poolPermits = new Semaphore(poolSize);
        taskQueue = new LinkedList<Runnable>();

        // A null type keeps the field default, LIFO.
        queueType = type != null ? type : queueType;

        dispatchThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                handler = new Handler() {
                    public void handleMessage(Message msg) {
                        // Each message polls exactly one task, so polls match addTask calls one
                        // for one.
                        executor.execute(pollTask());

                        try {
                            // Acquiring after submitting makes the next message wait here; with
                            // the default size of 1, the second task is not submitted until the
                            // first calls releasePermit.
                            poolPermits.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    };
                };

                handlerReady.release();

                Looper.loop();
            };
        };
        dispatchThread.start();
    }

    /**
     * 将任务排队
     *
     * @param command
     *            任务
     */
    private synchronized void queueTask(Runnable command) {
        Log2.log("readCard：添加一个任务" + taskQueue.size());
        try {
            // Blocks only when called before the looper thread is ready; later calls find handler
            // already set.
            if (handler == null) {
                handlerReady.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        taskQueue.add(command);

        handler.sendEmptyMessage(0x110);
    }

    /**
     * 从队列中根据排队类型,返回任务
     */
    private synchronized Runnable pollTask() {
        Log2.log("readCard：取出一个任务" + taskQueue.size());
        Runnable command = null;

        if (queueType != null) {
            // With tasks A, B and C queued before any message is handled, LIFO hands out C first
            // and FIFO hands out A.
            if (queueType == Type.LIFO) {
                command = taskQueue.removeLast();
            } else if (queueType == Type.FIFO) {
                command = taskQueue.removeFirst();
            }
        }

        return command;
    }

    // 停止线程池与线程队列的等待,并且移除所有线程
    public void shutdown() {
        // Also drops pending messages and interrupts the looper thread; executor.shutdown lets
        // tasks already submitted finish rather than cancelling them.
        instance = null;
        if(taskQueue != null) {
            Log2.log("readCard：任务数量：" + taskQueue.size());
            taskQueue.clear();
        }
        taskQueue = null;
        if (executor != null) {
            executor.shutdown();
        }
        executor = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (dispatchThread != null) {
            dispatchThread.interrupt();
        }
        dispatchThread = null;
    }


    /**
     * 将任务加入调度队列中
     */
    public void addTask(Runnable command) {
        queueTask(command);
    }

    public void releasePermit() {
        poolPermits.release();
    }
}
