/*
 * A WorkManager worker that only logs a line and reports success, so any work request using it
 * completes at once.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class myWorker extends Worker {

    public myWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {

        Log.e("WORK","WORKER!!!!!");

        return ListenableWorker.Result.success();
    }
}
