package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.VibrationEffect;

import androidx.annotation.RequiresApi;

/** The app's API 26+ helpers: the downloads notification channel and the recorder's vibration. */
@RequiresApi(26)
public final class t0_2 {
    static final String CHANNEL_ID = "LrrtechFileDownloads";

    private t0_2() {
    }

    public static NotificationChannel e(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static NotificationChannel A() {
        return new NotificationChannel(CHANNEL_ID, "File downloads", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder c(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static VibrationEffect h() {
        return VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
