package com.hyphenate.easeui;

import android.app.Activity;
import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.model.EaseNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the kit: initialises the SDK, keeps the stack of the module's own screens and
 * holds the notifier.
 */
public class EaseUI {

    private static EaseUI instance;

    private final List<Activity> activityList = new ArrayList<>();

    private final EaseNotifier notifier = new EaseNotifier();

    /**
     * The application context init() last ran for. null until the first init.
     */
    private Context appContext;

    private EaseUI() {
    }

    public static synchronized EaseUI getInstance() {
        if (instance == null) {
            instance = new EaseUI();
        }
        return instance;
    }

    /**
     * Initialises the SDK with the options and readies the notifier. Answers true once per
     * application (the first call; again only if the application object changes, as when a new
     * app process starts) and false for every repeated call, which then does nothing.
     */
    public synchronized boolean init(Context context, EMOptions options) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext == app) {
            return false;
        }
        appContext = app;
        synchronized (activityList) {
            activityList.clear();
        }
        EMClient.getInstance().init(app, options);
        notifier.init(app);
        return true;
    }

    /**
     * Puts the activity on top of the stack (moving it there if it is already in it).
     */
    public void pushActivity(Activity activity) {
        synchronized (activityList) {
            activityList.remove(activity);
            activityList.add(activity);
        }
    }

    public void popActivity(Activity activity) {
        synchronized (activityList) {
            activityList.remove(activity);
        }
    }

    /**
     * The activity pushed last and not popped yet, or null.
     */
    public Activity getTopActivity() {
        synchronized (activityList) {
            return activityList.isEmpty() ? null : activityList.get(activityList.size() - 1);
        }
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }
}
