// The host's part of the APICloud engine, for trying the module under Robolectric (not a test):
// starts the app's EntranceActivity, calls MyApplication.onApplicationCreate, creates UzUIEaseChat on
// a UZWebView, then runs a script of lines "methodName {json arguments}" through jsmethod_methodName
// as the engine does, and prints every answer. Robolectric only records the Activities the module
// starts, so this driver starts each one as Android would, and lets a finished one go.
// Script lines besides module calls ('#' starts a comment):
//   RemotePhone.method [json array of arguments]   drives the other party's phone (SDK stand-in)
//   tap idName / type idName text                  acts on a view of the dialog or screen on top
// Run: mvn -q -Pexample test [-Dscript=examples/sample.script] [-Dfeatures=examples/features.properties]

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrobex.vuieasechat.MyApplication;
import com.dorrobex.vuieasechat.UzUIEaseChat;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final AtomicInteger answers = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // The device: its windows are on screen (so a call's timer runs) and it has a default ringtone.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        Properties features = new Properties();
        try (FileReader in = new FileReader(System.getProperty("features", "examples/features.properties"))) {
            features.load(in);
        }
        Map<String, String> featureMap = new HashMap<>();
        features.stringPropertyNames().forEach(k -> featureMap.put(k, features.getProperty(k)));
        AppInfo appInfo = new AppInfo(featureMap);

        ActivityController<EntranceActivity> entrance = Robolectric.buildActivity(EntranceActivity.class).setup();
        screens.push(entrance);
        new MyApplication().onApplicationCreate(RuntimeEnvironment.getApplication(), appInfo);
        UZWebView webView = new UZWebView(entrance.get(), appInfo);
        Map<UZModuleContext, String> names = new HashMap<>();
        webView.setAnswerListener((context, ret, err, delete) -> {
            answers.incrementAndGet();
            System.out.println("  [" + names.get(context) + "] ret=" + ret + (err != null ? " err=" + err : ""));
        });
        UzUIEaseChat module = new UzUIEaseChat(webView);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "examples/sample.script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            if (parts[0].startsWith("RemotePhone.")) {
                remotePhone(parts[0].substring("RemotePhone.".length()), new JSONArray(rest.isEmpty() ? "[]" : rest));
            } else if (parts[0].equals("tap")) {
                view(rest).performClick();
            } else if (parts[0].equals("type")) {
                String[] idAndText = rest.split("\\s+", 2);
                ((TextView) view(idAndText[0])).setText(idAndText.length > 1 ? idAndText[1] : "");
            } else {
                UZModuleContext context = new UZModuleContext(new JSONObject(rest.isEmpty() ? "{}" : rest), webView);
                names.put(context, parts[0]);
                UzUIEaseChat.class.getMethod("jsmethod_" + parts[0], UZModuleContext.class).invoke(module, context);
            }
            settle();
        }
        System.out.println("Screen on top: " + top().getClass().getName());
    }

    private void remotePhone(String method, JSONArray args) throws Exception {
        for (Method m : Class.forName("com.hyphenate.chat.RemotePhone").getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.get(i);
                }
                m.invoke(null, values);
                return;
            }
        }
        throw new IllegalArgumentException("RemotePhone has no " + method + " with " + args.length() + " arguments");
    }

    /** The view of that id name in the dialog on top, else in the screen on top. */
    private View view(String idName) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = top.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException(top.getClass().getSimpleName() + " shows no view " + idName);
        }
        return view;
    }

    private Activity top() {
        return screens.peek().get();
    }

    /** Runs the main looper, moving the clock on, until the module's own threads have gone quiet, starting the Activities it asked for. */
    private void settle() throws InterruptedException {
        int quiet = 0;
        int seen = answers.get();
        while (quiet < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean changed = startRecordedActivities() || seen != answers.get();
            seen = answers.get();
            quiet = changed ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    private boolean startRecordedActivities() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                if (intent.getComponent() == null) {
                    throw new ClassNotFoundException("an implicit intent names no screen");
                }
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screens.push(Robolectric.buildActivity(cls, intent).setup());
                System.out.println("  (started " + cls.getSimpleName() + ")");
            } catch (ClassNotFoundException e) {
                System.out.println("  (no screen for " + intent + ")");
            }
            changed = true;
        }
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            System.out.println("  (closed " + screens.pop().pause().stop().destroy().get().getClass().getSimpleName() + ")");
            changed = true;
        }
        return changed;
    }
}
