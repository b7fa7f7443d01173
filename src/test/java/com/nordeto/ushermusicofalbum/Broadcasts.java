/*
 * Collects the local broadcasts of the given actions, in arrival order, from construction until
 * close, using the application's LocalBroadcastManager. Tests call await to drive the Robolectric
 * main looper until a wanted action arrives. They then read the newest match with last, or the
 * short action names with actions. Tests clear received between steps, so an intent from an
 * earlier step cannot satisfy a later await.
 */
package com.nordeto.ushermusicofalbum;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Test helper: collects the app's local broadcasts of some actions, running the main looper. */
final class Broadcasts extends BroadcastReceiver implements AutoCloseable {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Intents that carry CATEGORY_DEFAULT match a filter only if the filter has that category
        // too, so hand-sent intents with it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Arrival order is kept; last scans from the end, so the newest intent of an action wins.
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives, for ten seconds at most. */
    Intent await(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            // Idling the main looper delivers the broadcasts LocalBroadcastManager has queued; the
            // short sleep lets worker threads move on between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = last(action);
            if (intent != null)
                return intent;
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no " + action + "; got " + actions());
    }

    Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().equals(action))
                return received.get(i);
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    @Override
    public void close() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }
}
