/*
 * Tests the Audio565931 screen end to end under Robolectric. Each test drives the screen through
 * fixture helpers such as tap, click, option and pick, then checks the views, the toasts, or the
 * AudioService and AudioCacheService that RealServices exposes. The constructor gives the fixture
 * the screen class, its asset path, its playlist file name, the manager's load-intent factory and
 * three 65000 values; the first track's total of 1:05 matches them as milliseconds. setUp starts
 * the screen before each test. titles and info read back what the list and the track-info dialog
 * show, and load replaces the playlist with one the test writes. Some tests tear the screen down
 * and start it again to check what survives.
 */
package com.Music.CNCO.Offline;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static com.Music.CNCO.Offline.AudioService.PlaybackState.Paused;
import static com.Music.CNCO.Offline.AudioService.PlaybackState.Playing;
import static com.Music.CNCO.Offline.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio565931 as the launcher starts it, AudioService and AudioCacheService bound: one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio565931Test extends ScreenFixture<Audio565931> {
    /**
     * Prefix of the extra keys on the intents collected in ringtones; the ringtone test reads
     * RINGTONE_TYPE, AUDIO_ITEM and AUDIO_FOLDER under it.
     */
    private static final String RT = "com.Music.CNCO.Offline.SetRingtoneService.";

    public Audio565931Test() {
        super(Audio565931.class, "Audio565931/playlist_1005917_532887_565931", "Audio565931_playlist.json",
                Audio565931_PlaylistManager::createLoadIntent, 65000, 65000, 65000);
        // The track-info test expects the first field of this body as the listener count (7) and
        // the last as the song title (Song).
        statusPage = "<body>7,1,9,50,5,128,Song</body>";
        // Starts empty in every test, so the ringtone test can assert that nothing was set before
        // storage permission is granted.
        ringtones = new ArrayList<>();
    }

    @Before
    public void setUp() {
        start();
    }

    /**
     * Reads the adapter's rows in position order and returns an empty list when it has no items;
     * the casts fail if the adapter is not a PlaylistAdapter of AudioItems.
     */
    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /** Shows the row's track info and reads it. */
    private String info(int position, int... ids) {
        info(position);
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // The "|" goes only between readings: ids A and B give "a|b", and no ids give "".
            text.append(text.length() > 0 ? "|" : "").append(dialogText(id));
        }
        return text.toString();
    }

    /** A playlist file made here, loaded by the manager whose load intent the screen hands AudioService. */
    private void load(String[] urls, String[] titles, String type) throws IOException {
        save(urls, titles, type, type);
        // Sends the load intent the way the screen hands it to AudioService; run lets the load
        // finish before the list is compared with the titles in the order given.
        app.startService(Audio565931_PlaylistManager.createLoadIntent(app, playlistFile));
        run();
        assertEquals(asList(titles), titles());
    }

    @Test
    public void opensWithItsArraysAtOnceOrThroughItsManager() {
        List<String> tracks = asList("First Track", "Second Track", "Third Track");
        assertEquals(tracks, titles());
        // Precondition: no saved playlist yet, so the titles above come straight from the screen's
        // arrays.
        assertFalse(app.getFileStreamPath(playlistFile).exists());
        // Nothing saved: NOT_LOADED, so the screen has its manager expand the arrays and save them.
        app.startService(Audio565931_PlaylistManager.createLoadIntent(app, playlistFile));
        run();
        assertTrue(app.getFileStreamPath(playlistFile).exists());
        // Row 2 equals the manager's current item 2, so the list now shows the playlist the
        // manager loaded.
        assertEquals(Audio565931_PlaylistManager.getCurrentPlaylist().getItem(2),
                ((PlaylistAdapter) list.getAdapter()).getItem(2));
        assertEquals(tracks, titles());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        tap(0);
        AudioService service = RealServices.audioService;
        assertEquals(Playing, service.getPlaybackState());
        // The total of 65000 ms is shown as m:ss, which gives 1:05.
        assertEquals("First Track|1:05", text(R.id.track_title) + "|" + text(R.id.time_total));

        click(R.id.pause);
        assertEquals(Paused, service.getPlaybackState());
        // Advances the main looper clock 600 ms while paused, so that delayed work posted there
        // runs before the visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Second Track", service.getCurrentItem().title);
        assertEquals("Second Track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First Track", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 61000 ms then reads
        // back as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        // Lets the seek reach the service before the position is read.
        idle();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossStarts() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, RealServices.audioService.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, RealServices.audioService.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, RealServices.audioService.getRepeatMode());

        // A full teardown and a fresh start; the last repeat choice, ALL_TRACKS, overrode
        // ONE_TRACK, and that is what must be checked afterwards.
        controller.pause().stop().destroy();
        start();
        Menu options = options();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, RealServices.audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndDoesNotAskAFailedStreamAgain() throws Exception {
        tags("Band", "Live", "2001");
        assertEquals("First Track|Band|Live|2001", info(0, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text));

        load(new String[] { live, dead }, new String[] { "Radio", "Gone" }, "live");
        // startsWith, because the status text may go on past the listener count.
        assertTrue(info(0, R.id.title_text, R.id.shoutcast_text).startsWith("Radio\n\nSong|Stream online\nListeners: 7"));
        assertEquals("Gone", info(1, R.id.title_text));
        assertEquals(dead, screen.lastFailedUrl);
        // Asking about the failed station a second time must not query it again, so
        // deadStationAsks stays at 1.
        assertEquals("Gone", info(1, R.id.title_text));
        assertEquals(1, deadStationAsks);
    }

    @Test
    public void setsNotificationRingtoneAndAlarmSoundAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the app op errored, write-settings access reads as denied, so the dialog leads to
        // the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(1, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives, so the screen's recheck passes and it moves
        // on to ask for storage permission with request code 2.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertTrue(ringtones.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { 0 });
        run();
        // Each row pairs with a RingtoneManager type in the expected string: row 1 gives 2
        // (notification), row 0 gives 1 (ringtone) and row 2 gives 4 (alarm).
        pick(0, 1);
        pick(2, 3);
        StringBuilder sounds = new StringBuilder();
        for (Intent set : ringtones) {
            sounds.append(set.getIntExtra(RT + "RINGTONE_TYPE", 0)).append(((AudioItem) set.getParcelableExtra(RT + "AUDIO_ITEM")).title)
                    .append(set.getStringExtra(RT + "AUDIO_FOLDER").equals(folder) ? ";" : "?");
        }
        assertEquals("2Second Track;1First Track;4Third Track;", sounds.toString());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndARowFromTheRowMenu() throws Exception {
        tap(1);
        // Sharing from the options menu uses the playing track (row 1, just tapped), while the row
        // menu shares its own row.
        option(R.id.share);
        assertEquals("Listening to Second Track", shared());
        pick(2, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Third Track", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offersNoRefreshForBundledTracksGoesToTheCurrentTrackAndStops() {
        assertNull(options().findItem(R.id.refresh));
        option(R.id.goto_current_track);
        // Before any row is tapped there is no current track, so only a toast appears.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        tap(0);
        option(R.id.stop);
        assertEquals(Stopped, RealServices.audioService.getPlaybackState());
        // Stop is checked from both the options menu and the stop button.
        tap(2);
        click(R.id.stop);
        assertEquals(Stopped, RealServices.audioService.getPlaybackState());
    }

    @Test
    public void cachesAWebTrackAndDrivesItFromTheRowMenu() throws Exception {
        load(new String[] { web, slow }, new String[] { "Web", "Slow" }, "file");
        AudioCacheService service = RealServices.cacheService;
        // The row-menu item numbers are tied to what each step asserts: 12 downloads, 19 deletes
        // the file, 11 plays from the cache, 16 pauses, 18 returns to position 0, 17 stops and 13
        // cancels.
        pick(0, 12);
        File file = new File(service.getFilePath(web));
        assertTrue(file.exists());
        pick(0, 19);
        assertFalse(file.exists());
        pick(0, 11);
        assertTrue(service.isDownloaded(web));
        AudioService player = RealServices.audioService;
        assertEquals("Web", player.getCurrentItem().title);
        assertEquals(Playing, player.getPlaybackState());

        // Two seconds of playback first, so that the later reading of 0 shows a return to the
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        pick(0, 16);
        assertEquals(Paused, player.getPlaybackState());
        pick(0, 18);
        assertEquals(0, player.getPosition());
        pick(0, 17);
        assertEquals(Stopped, player.getPlaybackState());

        // The sync on the next start finds the file gone.
        assertTrue(file.delete());
        // Stopped and started again without destroy, so the sync that runs on start is what finds
        // the file missing.
        controller.pause().stop();
        controller.start();
        run();
        assertFalse(service.isDownloaded(web));

        // Cancel while the download of the second track runs.
        service.download(slow);
        // The downloader is built from the intent the cache service started. Its work runs off the
        // test thread, because the test then waits up to 5 s on sent while the transfer is under
        // way.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(sent.await(5, SECONDS));
        screen.onContextItemSelected(rowItem(1, 13));
        // The cancel makes the cache service start FileDownloader again; that intent goes to the
        // running downloader as start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releases the stalled transfer so the download's read can end and the cancel can settle.
        resume.countDown();
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
    }
}
