package com.calvotro.popsmokesong.popsmoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part under Robolectric, which starts activities but runs no service and no
 * PendingIntent: it runs each started or bound service in one live instance per class, hands
 * started activity intents to the running activity, and lets every looper run.
 */
final class AndroidPart {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    ActivityController<? extends Activity> activity;

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    /** A new process: Robolectric resets Android, but not the static fields of the app and its libraries. */
    AndroidPart() throws ReflectiveOperationException {
        // Android points java.io.tmpdir at the app's cache folder
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        AudioService.onPlaylistLoaded(null);
        Audioplayer_Main_PlaylistManager.setLoadedPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** The live instance of cls stops; the next start makes a new one. */
    void stop(Class<? extends Service> cls) {
        services.remove(cls).destroy();
    }

    /** A bindService of cls gets the binder of its live instance. */
    void bind(Class<? extends Service> cls) {
        bound.add(cls);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                service(cls).onBind(new Intent(app, cls)));
    }

    /** Records the local broadcasts of these actions. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    boolean received(String action) {
        return last(action) != null;
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Runs the started services and activity intents; false when none were queued. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    boolean startQueued() throws ClassNotFoundException {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (intent.getAction() == null && bound.contains(cls)) {
                continue; // a bindService, answered by bind()
            }
            service(cls);
            ((ServiceController) services.get(cls)).withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; any = true) {
            activity.newIntent(intent);
        }
        return any;
    }

    /** Lets the worker threads finish their queues. */
    void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Lets the worker threads finish their queues, then delivers what they posted. */
    void idle() {
        idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs everything until nothing more is started. */
    void run() throws Exception {
        do {
            idle();
        } while (startQueued());
    }

    /** Runs everything until done holds, for work on threads of their own. */
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            run();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
