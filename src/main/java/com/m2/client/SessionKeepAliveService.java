package com.m2.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Serviço em primeiro plano que mantém a sessão viva com o jogo em
 * segundo plano; passado o prazo, pede ao motor a desconexão e para.
 * Também posta as notificações do motor no mesmo canal.
 */
public class SessionKeepAliveService extends Service {

    private static final String CHANNEL = "session";
    private static final String EXTRA_LIMIT = "limit_ms";
    private static final int ONGOING_ID = 1;
    /** Cada notificação do motor tem o seu id; a fixa é a 1. */
    private static int nextId = ONGOING_ID + 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expired = () -> {
        GameActivity.nativeRequestBackgroundDisconnect();
        stopSelf();
    };

    static void start(Context context, long limitMs) {
        context.startForegroundService(new Intent(context, SessionKeepAliveService.class)
                .putExtra(EXTRA_LIMIT, limitMs));
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, SessionKeepAliveService.class));
    }

    static void notify(Context context, String title, String text) {
        channel(context).notify(nextId++, notification(context, title, text).build());
    }

    private static NotificationManager channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return manager;
    }

    private static Notification.Builder notification(Context context, String title, String text) {
        return new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText(text);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        channel(this);
        startForeground(ONGOING_ID, notification(this, getString(R.string.app_name),
                getString(R.string.session_background)).setOngoing(true).build());
        // Um novo início troca o prazo anterior.
        handler.removeCallbacks(expired);
        handler.postDelayed(expired, intent.getLongExtra(EXTRA_LIMIT, GameActivity.BACKGROUND_LIMIT_MS));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(expired);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
