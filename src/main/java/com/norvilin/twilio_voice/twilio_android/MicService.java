package com.norvilin.twilio_voice.twilio_android;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import app.voice.call.NotificationPoster;

import java.util.List;

public final class MicService extends Service {
    public static final Companion Companion = new Companion();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On R and later the microphone service type is declared, and the service is only promoted
        // when a notification is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Notification appNotification = NotificationPoster.Companion.getNotification();
            if (appNotification != null) {
                startForeground(
                        11222211,
                        appNotification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                );
            }
        } else {
            startForeground(11222211,
                    NotificationPoster.Companion.getNotification());
        }
        // Keep the service running until we explicitly call stopService.
        return START_STICKY;
    }

    public static final class Companion {
        private Companion() {}

        private boolean isServiceRunning(Context context) {
            ActivityManager manager = ContextCompat.getSystemService(context, ActivityManager.class);
            if (manager == null) return false;
            // A limit of Integer.MAX_VALUE puts no cap on how many running services are checked.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                if (serviceInfo.service.getShortClassName().contains(MicService.class.getName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Explicitly start and late-enter into the foreground service
         */
        public void start(Context context) {
            // A running service is left alone, so repeated setupCallScreen calls during ringing
            // and then connecting do not start it twice. Without a call notification the service
            // could not enter the foreground, so it is not started.
            if (isServiceRunning(context) || NotificationPoster.Companion.getNotification() == null) return;
            Intent serviceIntent = new Intent(context, MicService.class);
            // From O onward a background start must use startForegroundService, and the service
            // then has to call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }

        /**
         * Explicitly stop the foreground service
         */
        public void stop(Context context) {
            context.stopService(new Intent(context, MicService.class));
        }
    }
}
