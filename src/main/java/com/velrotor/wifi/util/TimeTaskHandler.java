/*
 * Schedules Runnables on a Handler shared by all instances, while each instance keeps its own list
 * of what it posted so it can cancel only its own tasks. post and postDelayed schedule a task and
 * record it; removeCallback and removeCallbacks cancel tasks and forget them. An entry stays in
 * the list after its task runs, until it is removed.
 */
package com.velrotor.wifi.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class TimeTaskHandler {
    /**
     * Created when the class is initialized, on the Looper of that thread, which therefore must
     * have one.
     */
    private static Handler mHandler = new Handler();
    private List<Runnable> mRunnables = new ArrayList<>();


    /**
     * 执行Runnable
     *
     * @param runnable Runnable
     */
    public void post(Runnable runnable) {
        if (runnable != null) {
            mHandler.post(runnable);
            addRunnable(runnable);
        }
    }

    /**
     * 延迟执行Runnable
     *
     * @param runnable Runnable
     * @param delay    延迟
     */
    public void postDelayed(Runnable runnable, long delay) {
        if (runnable != null) {
            // A zero or negative delay becomes a plain post.
            if (delay <= 0)
                mHandler.post(runnable);
            else
                mHandler.postDelayed(runnable, delay);
            addRunnable(runnable);
        }
    }

    /**
     * 移除Task
     */
    public void removeCallbacks() {
        for (Runnable runnable : mRunnables) {
            mHandler.removeCallbacks(runnable);
        }
        // The list is cleared only after each task has been cancelled on the Handler.
        mRunnables.clear();
    }

    /**
     * 移除Task
     *
     * @param runnable 指定的Runnable
     */
    public void removeCallback(Runnable runnable) {
        for (Runnable run : mRunnables) {
            if (run == runnable) {
                mHandler.removeCallbacks(runnable);
                // The break right after removing stops further iteration over the changed list,
                // which would otherwise throw ConcurrentModificationException.
                mRunnables.remove(runnable);
                break;
            }
        }
    }

    /**
     * 缓存Runnable以便移除
     *
     * @param runnable Runnable
     */
    private void addRunnable(Runnable runnable) {
        boolean exists = false;

        // Matches by identity, so the same Runnable posted twice is recorded once;
        // Handler.removeCallbacks then cancels every pending posting of it.
        for (Runnable run : mRunnables) {
            if (run == runnable) {
                exists = true;
                break;
            }
        }

        if (!exists)
            mRunnables.add(runnable);
    }
}
