/*
 * Tests call install() in their setup before touching any service, then settle() after each
 * action. install resets the static state, routes AsyncTask work into a list instead of threads,
 * and registers binders for the intents the app binds with. service() creates each service once
 * and keeps it. settle() repeats its passes until one finds nothing to do. All state is static, so
 * install must run before each test to drop the previous test's services and queued work.
 */
package com.privinor.hiphoprapmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app's services under Robolectric: one instance per service class,
 * shared by startService and bindService, each started intent handed to it (a service that is
 * only started and has stopped itself is destroyed); and describes the device to Robolectric: its
 * shared storage is mounted and its media decoder plays every track for TRACK_MS.
 */
public final class Host {
    /** How long every track lasts on the described decoder. */
    public static final int TRACK_MS = 1000;
    /**
     * One live instance per service class. An entry is removed when settle destroys that service,
     * so the next start creates a fresh one.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Classes registered by bindable; settle never destroys these, even after they stop
     * themselves.
     */
    private static final Set<Class<?>> bound = new HashSet<>();
    /**
     * AsyncTask background work waiting to run, in the order it was submitted.
     */
    private static final List<Runnable> backgroundWork = new ArrayList<>();
    /**
     * Never reset, so each start delivered by settle gets a larger id than any before it, across
     * tests too.
     */
    private static int startId;

    private Host() {
    }

    public static void install() {
        services.clear();
        bound.clear();
        backgroundWork.clear();
        // From here on, AsyncTask work is only queued; it runs on the test thread when settle
        // reaches it.
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        bindable("com.privinor.hiphoprapmusic.audio.action.START", AudioService.class);
        bindable("com.privinor.hiphoprapmusic.audio.action.PLAY", AudioService.class);
        bindable("com.privinor.hiphoprapmusic.AudioCache.action.START", AudioCacheService.class);
    }

    /** The app binds its services with these intents; each bind gets that service's binder. */
    private static void bindable(String action, Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, serviceClass);
        bound.add(serviceClass);
        // onBind runs once, here, on the same instance that service() hands to tests, so binding
        // and starting reach one object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate; the instance is neither started nor bound yet.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Hands every started intent to its service and runs the AsyncTasks' background work, the
     * workers and the main looper until nothing is left to do now.
     */
    @SuppressWarnings("unchecked")
    public static void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        // The loop ends only after a pass in which nothing was delivered, run, idled or destroyed.
        while (busy) {
            busy = false;
            // Each delivery marks the pass busy, since onStartCommand may post or queue more work.
            for (Intent intent; (intent = app.getNextStartedService()) != null; busy = true) {
                try {
                    Class<? extends Service> serviceClass =
                            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    // An intent for a class missing from the test classpath fails the test at
                    // once.
                    throw new IllegalStateException(e);
                }
            }
            while (!backgroundWork.isEmpty()) {
                // Taking from the front keeps submission order. Work queued by a running task is
                // picked up in the same loop.
                backgroundWork.remove(0).run();
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ((looper != Looper.getMainLooper()) && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // The main looper goes last, so results the workers posted to it are handled in the
            // same pass.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // A started-only service that has stopped itself is destroyed; the next start makes a new one.
            for (Service service : new ArrayList<>(services.values())) {
                if (!bound.contains(service.getClass()) && shadowOf(service).isStoppedBySelf()) {
                    // Removing entries inside the loop works because the loop runs over a copy of
                    // the values.
                    services.remove(service.getClass());
                    service.onDestroy();
                    busy = true;
                }
            }
        }
    }
}
