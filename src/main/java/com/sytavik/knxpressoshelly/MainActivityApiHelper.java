/*
 * Thin @DoNotInline wrappers around framework calls for notification channels, starting and
 * stopping the foreground service, typed system service lookup and runtime permission requests;
 * callers reach these calls through this class after their own SDK_INT checks.
 */
package com.sytavik.knxpressoshelly;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;

final class MainActivityApiHelper {
    @DoNotInline
    static NotificationChannel createNotificationChannel(String id,
                                                                CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @DoNotInline
    static ComponentName startForegroundService(MainActivity activity, Intent service) {
        return activity.startForegroundService(service);
    }

    @DoNotInline
    static Object getSystemService(ServiceFramework service,
                                                 @NonNull Class<?> serviceClass) {
        return service.getSystemService(serviceClass);
    }

    @DoNotInline
    static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);

    }

    @DoNotInline
    static void stopForeground(ServiceFramework service, int flags) {
        service.stopForeground(flags);
    }
}
