/*
 * A started service that is never bound. onCreate starts a HandlerThread and posts one Runnable to
 * it. That Runnable samples per-app and total traffic, reports the span since the last report end,
 * then reposts itself a minute later. onDestroy cancels any queued run before stopping the thread.
 * showNotification is separate from this loop.
 */
package com.ixvonia.trafficdoctor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.ixvonia.trafficdoctor.utils.TrafficUtils;

/**
 * Samples the traffic once a minute on its own thread, with one TrafficUtils kept for the service's
 * life, and uploads what was recorded since the last accepted report.
 */
public class TrafficService extends Service {
    private static final long SAMPLE_INTERVAL = 60 * 1000;
    private static final int NOTIFICATION_ID = 1;

    private final TrafficUtils trafficUtils = new TrafficUtils();
    HandlerThread sampleThread;
    private Handler handler;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            trafficUtils.processAppTrafficByMinute(TrafficService.this);
            trafficUtils.processAppTrafficTotalByMinute(TrafficService.this);
            // The previous report's end becomes this report's start. An empty value falls back to
            // today's start, so the report covers the day so far.
            String startTime = TrafficUtils.lastReportEndTime;
            if (startTime.length() == 0) {
                startTime = TrafficUtils.getFormatTime(TrafficUtils.getTodayStartTime());
            }
            TrafficUtils.reportTrafficData(TrafficService.this, startTime, TrafficUtils.getFormatTime(System.currentTimeMillis()));
            // Reposted after the work is done, so the minute counts from the end of one run, not
            // its start.
            handler.postDelayed(this, SAMPLE_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sampleThread = new HandlerThread("TrafficService");
        sampleThread.start();
        // The handler is bound to the sample thread's looper, so every sampler run, database and
        // report calls included, stays off the main thread.
        handler = new Handler(sampleThread.getLooper());
        handler.post(sampler);
    }

    @Override
    public void onDestroy() {
        // Removing the callback first drops a run still waiting in the queue; quit then ends the
        // looper.
        handler.removeCallbacks(sampler);
        sampleThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null because the service is only started, never bound.
        return null;
    }

    public static void showNotification(Context context, int score) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("流量医生")
                .setContentText("流量评分：" + score)
                .build();
        // A fixed id makes each call replace the previous score notification instead of stacking a
        // new one.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
