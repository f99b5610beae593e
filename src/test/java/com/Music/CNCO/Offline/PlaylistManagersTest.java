/*
 * Takes each of the six PlaylistManager IntentServices through expand, save, load and cancel,
 * sending the intents their screens send. For every step it checks the broadcasts sent and the
 * STATUS kept in shared preferences. Each manager class is found by name from its screen number
 * and reached by reflection: through its static Playlist getter and setter, and through its
 * onHandleIntent, which is called directly on the test thread. One AudioService stays alive across
 * all six rounds, holding the short playlist that expansion must replace. The fields screen and
 * service are set per round and feed prefix(), intent() and handle(), so those helpers work only
 * once a round has set them.
 */
package com.Music.CNCO.Offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The six playlist managers, driven by the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistManagersTest {
    /**
     * Prefix of the extra keys, the same for all six managers; actions and broadcasts carry the
     * screen name instead, through prefix().
     */
    private static final String X = "com.Music.CNCO.Offline.PlaylistManager.extra.";
    /**
     * Receivers of every round add here; handle() clears it before each step, and an earlier
     * round's receiver does not match a later screen's actions.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context app;
    private String screen;
    private IntentService service;

    @Test
    public void expandSaveLoadStaleMissingAndCancelInAllSix() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A file holding only "{", which is not valid JSON, for the ERROR_LOADING case.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{".getBytes("UTF-8"));
        }
        // The running player, which holds each screen's short playlist while it is expanded.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        for (String n : new String[] {"565662", "565666", "565668", "565670", "565674", "565931"}) {
            screen = "Audio" + n;
            // For n = 565662 this is com.Music.CNCO.Offline.Audio565662_PlaylistManager.
            Class<?> pm = Class.forName("com.Music.CNCO.Offline." + screen + "_PlaylistManager");
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
                filter.addAction(prefix() + "broadcast.PLAYLIST_" + b);
            }
            filter.addAction(prefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
            ServiceController<? extends IntentService> controller =
                    Robolectric.buildService(pm.asSubclass(IntentService.class)).create();
            service = controller.get();
            String file = screen + "_playlist.json";

            // As the screen's expandPlaylist: the template goes to the manager, then EXPAND.
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
            // The path and id a screen sets, with the path under the screen's own folder.
            template.path = screen + "/playlist_1005917_532887_" + n;
            template.id = "com.Music.CNCO.Offline." + screen;
            Playlist shortPlaylist = template.build();
            // The static setter receives the short playlist, which the EXPAND below works on.
            playlistAccessor(pm, 1).invoke(null, shortPlaylist);
            player.get().setPlaylist(shortPlaylist);
            Intent expand = intent("EXPAND", file);
            for (String k : new String[] {"files", "titles", "descriptions", "types"}) {
                String extra = k.equals("types") ? "TRACK_TYPES" : k.toUpperCase();
                // E.g. Audio565662_track_types, a string-array resource whose id goes out as
                // TRACK_TYPES_RES_ID; the others go as FILES_, TITLES_ and DESCRIPTIONS_RES_ID.
                int id = app.getResources().getIdentifier(screen + "_track_" + k, "array", app.getPackageName());
                expand.putExtra(X + extra + "_RES_ID", id);
            }
            expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
            // With SAVE_AFTER_EXPANDING both EXPANDED and SAVED come, in that order, and the
            // stored status ends as SAVED.
            handle(expand, "PLAYLIST_EXPANDED PLAYLIST_SAVED", "SAVED");
            Playlist expanded = (Playlist) playlistAccessor(pm, 0).invoke(null);
            assertEquals(screen, 3, expanded.size());
            // The player that held the short playlist now holds the expanded one.
            assertEquals(screen, expanded, player.get().getPlaylist());

            handle(intent("SAVE", file), "PLAYLIST_SAVED", "SAVED");
            // Clearing the static playlist means the LOAD after it must really read the file.
            playlistAccessor(pm, 1).invoke(null, (Object) null);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, far longer than the file has existed,
            // so this load is FRESH.
            Intent load = intent("LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            handle(load, "PLAYLIST_LOADED", "FRESH");
            Playlist loaded = (Playlist) playlistAccessor(pm, 0).invoke(null);
            assertEquals(screen, expanded.size(), loaded.size());
            for (int i = 0; i < expanded.size(); i++) {
                assertEquals(expanded.getItem(i).url, loaded.getItem(i).url);
                assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
                assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
            }

            // Sleeping 5 ms makes the file older than the 1 ms allowed next, so that load is
            // STALE.
            Thread.sleep(5);
            handle(intent("LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED", "STALE");
            handle(intent("LOAD", "missing.json"), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
            handle(intent("LOAD", "bad.json"), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");

            // CANCEL acts in onStartCommand; what this instance handles next ends as cancelled.
            service.onStartCommand(intent("CANCEL", null), 0, 1);
            // The same expand and load that succeeded above now both end in ERROR, each with its
            // own cancelled status.
            handle(expand, "ERROR", "CANCELLED_EXPANDING");
            handle(load, "ERROR", "CANCELLED_LOADING");
            // Each round destroys its manager, so the next one starts from its own new instance.
            controller.destroy();
        }
        player.destroy();
    }

    private String prefix() {
        // E.g. "com.Music.CNCO.Offline.Audio565662.PlaylistManager."; handle() drops the final dot
        // to get the preferences name.
        return "com.Music.CNCO.Offline." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action, String file) {
        // An explicit intent to the current manager class; FILENAME may be null, as it is for
        // CANCEL.
        return new Intent(prefix() + "action." + action, null, app, service.getClass()).putExtra(X + "FILENAME", file);
    }

    /** Handles the intent as the worker thread does; checks the broadcasts and the stored status. */
    private void handle(Intent intent, String broadcasts, String status) throws Exception {
        received.clear();
        // getDeclaredMethod finds onHandleIntent only if the manager class declares it itself. The
        // call runs on the test thread, so the work has finished before idling delivers the
        // broadcasts.
        service.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder names = new StringBuilder();
        for (Intent b : received) {
            String action = b.getAction();
            // Keeps only the part after the last dot, so "...broadcast.PLAYLIST_SAVED" counts as
            // PLAYLIST_SAVED; the names are joined by single spaces in the order they arrived.
            names.append(names.length() == 0 ? "" : " ").append(action.substring(action.lastIndexOf('.') + 1));
            // Only broadcasts that carry STATUS are checked, each against the expected status.
            if (b.hasExtra(X + "STATUS")) {
                assertEquals(screen, status, b.getStringExtra(X + "STATUS"));
            }
        }
        assertEquals(screen, broadcasts, names.toString());
        // The preferences named after prefix() without its trailing dot keep the last status under
        // "STATUS".
        assertEquals(screen, status, app.getSharedPreferences(prefix().substring(0, prefix().length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));
    }

    /** The manager's static setter (one Playlist parameter) or getter (returns a Playlist). */
    private static Method playlistAccessor(Class<?> pm, int parameters) {
        // Returns the first static match; getDeclaredMethods has no fixed order, so this relies on
        // each manager having one such getter and one such setter.
        for (Method m : pm.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == parameters
                    && (parameters == 0 ? m.getReturnType() == Playlist.class
                            : m.getParameterTypes()[0] == Playlist.class)) {
                return m;
            }
        }
        throw new AssertionError(pm + " has no playlist accessor");
    }
}
