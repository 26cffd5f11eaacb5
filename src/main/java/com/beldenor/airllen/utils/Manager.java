/*
 * Keeps a process-wide list of Activities so that screens can be finished by class or all at once.
 * Activities are only ever added here, so finished ones stay in the list.
 */
package com.beldenor.airllen.utils;

import android.app.Activity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class Manager {

    private static Manager mInstance = null;
    private LinkedList<Activity> mList = new LinkedList<Activity>();

    private Manager() {

    }

    //设置单例模式
    public static Manager getInstance() {
        if (mInstance == null) {
            mInstance = new Manager();
        }
        return mInstance;
    }

    //添加Activity到Container
    public Manager addActivity(Activity activity) {
        mList.add(activity);
        return mInstance;
    }

    //结束类型中的Activity
    public Manager finshActivity(Class<? extends Activity>... activity) {
        Iterator<Activity> it = mList.iterator();
        while (it.hasNext()) {
            Activity act = it.next();
            // Matches the exact runtime class, so subclasses of a listed class are not finished.
            if (Arrays.asList(activity).contains(act.getClass())) {
                act.finish();
            }
        }
        return mInstance;
    }

    //遍历所有Activity并finish
    public Manager finshAllActivity() {
        Iterator<Activity> it = mList.iterator();
        while (it.hasNext()) {
            Activity act = it.next();
            act.finish();
        }
        // The process ends right after the finish calls, so callers never get the return value.
        System.exit(0);//杀死该应用进程
        return mInstance;
    }

}
