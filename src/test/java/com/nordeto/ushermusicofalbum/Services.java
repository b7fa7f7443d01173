/*
 * Plays the system's part for the services under test in a Robolectric test. until() keeps
 * draining the main looper and the queue of start intents that the application recorded, handing
 * each intent to start(). start() keeps one controller per service class in running, creates the
 * service on its first start and delivers onStartCommand with a rising start id. It destroys the
 * service when that command ended in a plain stopSelf(). bindCache() registers a ready-made
 * AudioCacheService as what bindService reaches, and close() destroys whatever still runs, so the
 * helper belongs in try-with-resources.
 */
package com.nordeto.ushermusicofalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the services the app asks for, as Android would (one instance a service,
 * destroyed when it stops itself), while running the main looper.
 */
final class Services implements AutoCloseable {

    /**
     * Every intent the app asked to start, in order, including the ones that are dropped; it is
     * printed in the timeout message.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Only these classes are started; intents for other classes are recorded and ignored.
     */
    private final List<Class<?>> types;
    /**
     * Holds one live controller per class, so repeated starts reach the same instance, as on a
     * device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services and incremented before each command, so the first id is 1.
     */
    private int startId;

    Services(Class<?>... types) {
        this.types = Arrays.asList(types);
    }

    /** Runs once, then until done answers true, for ten seconds at most. */
    void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; services started: " + started);
            // Drain first: posted main-thread work may start more services, which the loop below
            // picks up in the same pass.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes each intent from the queue, so the loop ends once the
            // queue is empty and no intent is handled twice.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                start(intent);
            // The short pause gives background threads time to post their work before the next
            // pass.
            Thread.sleep(5);
        } while (!done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        started.add(intent);
        // Needs an explicit intent with a component; the class loaded by name is the key into
        // running.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Robolectric lists a bindService intent among the started ones; binding starts nothing
        if (!types.contains(type) || type == AudioCacheService.class && intent.getAction() == null)
            return;
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        // a stopSelf() while starting (a cancel) destroys the service; a worker's stopSelf(id) doesn't
        ReflectionHelpers.setField(shadowOf(controller.get()), "selfStopped", false);
        ReflectionHelpers.setField(shadowOf(controller.get()), "stopSelfId", -1);
        controller.withIntent(intent).startCommand(0, ++startId);
        if (shadowOf(controller.get()).isStoppedBySelf() && shadowOf(controller.get()).getStopSelfId() == -1) {
            controller.destroy();
            // Once removed, the next start intent for this class builds and creates a fresh
            // instance.
            running.remove(type);
        }
    }

    /** Creates AudioCacheService, to be bound (and started) as the app binds it; returns it. */
    @SuppressWarnings("unchecked")
    AudioCacheService bindCache() {
        // Built without an intent; it goes into running so that a later start intent with an
        // action reuses this instance, and close() destroys it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        IBinder binder = controller.get().onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        // Every bindService for this component now gets this one binder, without onBind being
        // called again.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), binder);
        // The cast holds only if onBind returns a ServiceBinder; getService gives the instance the
        // test then drives.
        return ((ServiceBinder<AudioCacheService>) binder).getService();
    }

    @Override
    public void close() {
        // Only services still in running are destroyed; those that stopped themselves were already
        // removed.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
    }
}
