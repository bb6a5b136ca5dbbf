package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.MyApplication;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.Configs;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the user about new messages: a status-bar notification (notify) or only the default
 * notification tone and a vibration (vibrateAndPlayTone). Texts, title, icon and the screen a tap
 * opens come from the {@link EaseNotificationInfoProvider} the module sets.
 */
public class EaseNotifier {

    /**
     * Supplies what a notification shows. A null text or title, or a 0 icon, means "use the
     * default"; a null intent opens the app's launcher screen.
     */
    public interface EaseNotificationInfoProvider {
        /** Ticker text for this message. */
        String getDisplayedText(EMMessage message);

        /** Content text, given how many senders and messages have been notified so far. */
        String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }

    /**
     * One notification is kept for all messages; each new one replaces it.
     */
    static final int NOTIFY_ID = 341;

    private static final long[] VIBRATE_PATTERN = {0, 180, 80, 120};

    private Context appContext;

    private EaseNotificationInfoProvider infoProvider;

    private final Set<String> fromUsers = new HashSet<>();

    private int notifyNum;

    private Ringtone ringtone;

    /**
     * Called by EaseUI.init with the application context; resets the counters.
     */
    public synchronized void init(Context context) {
        appContext = context;
        fromUsers.clear();
        notifyNum = 0;
        ringtone = null;
    }

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        infoProvider = provider;
    }

    /**
     * Posts (or replaces) the message notification on the channel MyApplication.chanleId.
     * Does nothing before EaseUI.init.
     */
    public synchronized void notify(EMMessage message) {
        if (appContext == null || message == null) {
            return;
        }
        fromUsers.add(String.valueOf(message.getFrom()));
        notifyNum++;

        EaseNotificationInfoProvider provider = infoProvider;
        String ticker = null;
        String text = null;
        String title = null;
        int smallIcon = 0;
        Intent intent = null;
        if (provider != null) {
            ticker = provider.getDisplayedText(message);
            text = provider.getLatestText(message, fromUsers.size(), notifyNum);
            title = provider.getTitle(message);
            smallIcon = provider.getSmallIcon(message);
            intent = provider.getLaunchIntent(message);
        }
        if (TextUtils.isEmpty(ticker)) {
            ticker = appContext.getString(R.string.ease_list_new_message);
        }
        if (TextUtils.isEmpty(text)) {
            text = ticker;
        }
        ApplicationInfo appInfo = appContext.getApplicationInfo();
        if (TextUtils.isEmpty(title)) {
            CharSequence label = appInfo.loadLabel(appContext.getPackageManager());
            title = TextUtils.isEmpty(label) ? appContext.getString(R.string.ease_list_new_message) : label.toString();
        }
        if (smallIcon == 0) {
            smallIcon = appInfo.icon != 0 ? appInfo.icon : android.R.drawable.stat_notify_chat;
        }
        if (intent == null) {
            intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        }

        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        String channelId = TextUtils.isEmpty(MyApplication.chanleId) ? "113" : MyApplication.chanleId;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // MyApplication creates the channel only when the app configures one; without it
            // Android would drop the notification, so a default channel is made under that id.
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        appContext.getString(R.string.ease_list_channel_name), NotificationManager.IMPORTANCE_HIGH));
            }
            builder = new Notification.Builder(appContext, channelId);
        } else {
            builder = new Notification.Builder(appContext);
        }
        builder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true);
        if (intent != null) {
            // Started from outside any activity, so it needs a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, NOTIFY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }
        manager.notify(NOTIFY_ID, builder.build());
    }

    /**
     * Without a notification: plays the default notification tone when Configs.msgVoice is on
     * (not again while it is still playing) and vibrates when Configs.msgVibrate is on.
     */
    public synchronized void vibrateAndPlayTone(EMMessage message) {
        if (appContext == null) {
            return;
        }
        if (Configs.msgVibrate) {
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, -1));
                    } else {
                        vibrator.vibrate(VIBRATE_PATTERN, -1);
                    }
                } catch (SecurityException e) {
                    // The host app lacks the VIBRATE permission: stay silent.
                }
            }
        }
        if (Configs.msgVoice) {
            try {
                if (ringtone == null) {
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    ringtone = RingtoneManager.getRingtone(appContext, uri);
                }
                if (ringtone != null && !ringtone.isPlaying()) {
                    ringtone.play();
                }
            } catch (RuntimeException e) {
                // No tone available on this device.
                ringtone = null;
            }
        }
    }
}
