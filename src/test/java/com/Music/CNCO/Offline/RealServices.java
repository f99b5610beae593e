/*
 * Gives screen tests one shared instance each of AudioService and AudioCacheService, created
 * through Robolectric and kept in static fields that ScreenFixture reads. register wires their
 * binders into the shadow application so that a screen's bindService gets them. It must run before
 * a screen starts, and each call replaces both instances.
 */
package com.Music.CNCO.Offline;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Under Robolectric, bindService hands a screen no binder unless one is registered: this creates
 * the real AudioService and AudioCacheService, as the system would, and registers their binders.
 */
final class RealServices {
    /**
     * Replaced on every register(); ScreenFixture takes the current ones and destroys them in its
     * teardown.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;

    static void register() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screens bind AudioService with their START or PLAY intents, the cache with a plain one.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Matched on the intent itself, so only a bind with an equal intent, explicit and with no
        // action, gets the cache binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheIntent));
        // Matched on the component alone, so every bind naming AudioService gets this binder,
        // whatever its action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }
}
