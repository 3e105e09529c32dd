/*
 * A WorkManager Worker that copies the JSON payload in its input data into string extras on an
 * Intent for PushIntentService, then enqueues that intent as JobIntentService work under JOB_ID.
 * Empty input or unparseable JSON returns Result.failure(), so WorkManager does not retry the
 * work.
 */
package com.welmetix.welmetix.push;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmetix.welmetix.internal.NVLogger;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Takes an SDK push handed over by WelmeTixApi.getNV_FCMPayload ("nv_fcm_payload", the FCM data
 * as JSON) and queues it to PushIntentService, with the payload keys as string extras.
 */
public class NVPushWorkManager extends Worker {
    public final String TAG = "NV-PWM";
    /**
     * JobIntentService needs the same job id for every enqueue to one service class, so this value
     * stays fixed.
     */
    public static final int JOB_ID = 2101;

    public NVPushWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String payload = getInputData().getString("nv_fcm_payload");
        if (payload == null || payload.isEmpty()) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Empty push payload.", 0);
            return Result.failure();
        }
        try {
            JSONObject json = new JSONObject(payload);
            Intent intent = new Intent(getApplicationContext(), PushIntentService.class);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is stored as a String: numbers become decimal text ("nid": 17
                // becomes "17"), and nested objects or arrays become their JSON text.
                intent.putExtra(key, json.get(key).toString());
            }
            // Enqueueing counts as success; whether the service then posts the push does not
            // affect this Result.
            JobIntentService.enqueueWork(getApplicationContext(), PushIntentService.class, JOB_ID, intent);
            return Result.success();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return Result.failure();
        }
    }
}
