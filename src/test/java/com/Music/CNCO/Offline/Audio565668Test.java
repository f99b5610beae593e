/*
 * Exercises Audio565668 under Robolectric with the helpers of ScreenFixture. It reads playback
 * through the audio object's state, current item and modes rather than through views alone. All
 * three bundled tracks get 61000 ms, so every one shows a total of 1:01. Some tests read or set
 * screen fields directly (recyclerView, trackInfoTitle, trackInfoShoutcast, lastFailedUrl,
 * showingTrackInfo), so those names are part of what the tests depend on. The local two-argument
 * text helper reads a view under a given parent and counts a hidden view as empty.
 */
package com.Music.CNCO.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The jobs of the screen Audio565668, each from the screen as it is started, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio565668Test extends ScreenFixture<Audio565668> {
    /**
     * Name of the shared-preferences file the playlist manager writes to. After the manager's
     * start, its STATUS key must hold SAVED.
     */
    private static final String PM = "com.Music.CNCO.Offline.Audio565668.PlaylistManager";

    /**
     * Every track is 61000 ms, so tapping row 1 must show 1:01 just as row 0 would.
     */
    public Audio565668Test() {
        super(Audio565668.class, "Audio565668/playlist_1005917_532887_565668", "Audio565668_playlist.json",
                Audio565668_PlaylistManager::createLoadIntent, 61000, 61000, 61000);
    }

    private String text(View parent, int id) {
        // A null parent searches the whole window's decor view. A non-null parent, such as a row
        // or a dialog, limits the search to that view.
        TextView view = (TextView) (parent != null ? parent : screen.getWindow().getDecorView()).findViewById(id);
        // Anything not VISIBLE, whether INVISIBLE or GONE, reads as "". A missing id makes
        // findViewById return null, and the call on it then throws.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithTheTracksOfItsArraysAtOnceOrThroughItsManager() {
        start();
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        // row(n) gives the row's own view, so the title and description come from what the adapter
        // bound.
        assertEquals("First Track", text(row(0), R.id.title));
        assertEquals("The third placeholder track.", text(row(2), R.id.description));

        // No saved file: the manager expands the arrays and saves the playlist.
        controller.pause().stop().destroy();
        // The earlier screen was destroyed and no playlist file exists yet, so this start must go
        // through the manager.
        startWhileManagerLoads();
        assertEquals("Second Track", text(row(1), R.id.title));
        assertTrue(app.getFileStreamPath(playlistFile).exists());
        assertEquals("SAVED", app.getSharedPreferences(PM, 0).getString("STATUS", null));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        start();
        // Row 1 is tapped so that next and prev later move to row 2 and back.
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Second Track", text(null, R.id.track_title));
        assertEquals("1:01", text(null, R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        // Paused, the current time hides after 500 ms of looper time and shows again after the
        // next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        // Next and prev are checked through the service's current item rather than the title view.
        click(R.id.next);
        assertEquals("Third Track", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Second Track", audio.getCurrentItem().title);

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek listener is called as a user drag to 30000 ms; 30000 ms reads back as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(null, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossStarts() {
        start();
        // From the default modes, one click on the repeat indicator moves to repeating the current
        // song. The service reports that as ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // A full teardown and new start must restore both modes into the options menu's checked
        // items.
        controller.pause().stop().destroy();
        start();
        Menu menu = options();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The shuffle indicator turns shuffle off, and the service follows with SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void trackInfoOfAFileAndOfALiveStreamAndAFailingStreamIsNotAskedAgain() {
        // No album is given; the dialog is checked for title, artist, year and description only.
        tags("Placeholder", null, "2024");
        start();
        pick(0, 6);
        // The info dialog's fields are read under its decor view, so only that dialog's views are
        // matched.
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("First Track", text(info, R.id.title_text));
        assertEquals("Placeholder", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The first placeholder track.", text(info, R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it: the fields are what it shows.
        AudioItem live = (AudioItem) ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(1);
        live.source = AudioItem.Source.LIVE;
        live.url = this.live;
        pick(1, 6);
        // The title holds the row title, a blank line, then the song the stream reports.
        assertEquals("Second Track\n\nLive Song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith("Stream online"));

        // The server answers without a status page: the url is kept and not asked again.
        statusPage = "<html><body>Welcome</body></html>";
        pick(1, 6);
        // The failed address is kept, and the status text is left empty.
        assertEquals(live.url, screen.lastFailedUrl);
        assertEquals("", screen.trackInfoShoutcast);
        // Clearing the title lets the assertion below prove that the third pick set it again.
        screen.trackInfoTitle = null;
        pick(1, 6);
        // Three picks but two asks: the first succeeded and the second failed. The third matched
        // lastFailedUrl and was not sent, so it shows the plain title.
        assertEquals(2, statusAsks);
        assertEquals("Second Track", screen.trackInfoTitle);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() {
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // With the write-settings app-op refused, the ringtone pick must first show a confirm
        // dialog instead of setting anything.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(0, 1);
        // WRITE_SETTINGS first: the confirm dialog leads to the system settings screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivityForResult takes the intent the positive button started, which must
        // open the system write-settings screen.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, as if the user had switched it on in
        // settings.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result code is 0, yet the storage request must follow. The flow is expected to go by
        // the app-op state set just before, not by that code.
        shadowOf(screen).receiveResult(settings, 0, null);
        // Then the storage permission.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        // 0 is PackageManager.PERMISSION_GRANTED; the grant was also made on the application so
        // later checks agree.
        screen.onRequestPermissionsResult(1, storage, new int[] {0});
        run();
        assertEquals("The track is now the ringtone.", ShadowToast.getTextOfLatestToast());
        // The default ringtone must now point at a media row whose last path segment is 1.
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
                .getLastPathSegment());

        // Both permissions are in place now, so the notification and alarm picks set their sounds
        // with no further steps.
        pick(1, 2);
        assertEquals("The track is now the notification sound.", ShadowToast.getTextOfLatestToast());
        pick(2, 3);
        assertEquals("The track is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndTheRowMenu() {
        start();
        // A row-menu share on row 2 uses that row's title even though nothing plays.
        pick(2, 4);
        assertEquals("Listening to Third Track", shared());
        tap(0);
        // The menu share uses the playing track, row 0 after the tap.
        option(R.id.share);
        assertEquals("Listening to First Track", shared());
    }

    @Test
    public void goesToTheCurrentTrackAndStopsFromTheMenuAndTheStopButton() {
        start();
        // The bundled list offers no refresh item.
        assertNull(options().findItem(R.id.refresh));
        tap(0);
        option(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        tap(0);
        // The stop button must stop playback just as the menu's stop does.
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void cachesAServerTrackOfASavedPlaylistAndControlsItFromTheRowMenu() throws Exception {
        // Two server tracks, both of kind "file", are saved so the manager's start loads them as
        // rows 0 and 1.
        save(new String[] {web, slow}, new String[] {"Web Song", "Long Song"}, "file", "file");
        startWhileManagerLoads();
        assertEquals("Web Song", text(row(0), R.id.title));

        // The pick must leave the web song downloaded in the cache.
        pick(0, 12);
        assertTrue(cache.isDownloaded(web));
        // A cached file gone behind the cache's back is found once the screen binds the cache again.
        assertTrue(new File(cache.getFilePath(web)).delete());
        // The same activity is taken through restart and resume rather than rebuilt, and run()
        // lets its work finish before isDownloaded is read.
        controller.pause().stop().restart().resume();
        run();
        assertFalse(cache.isDownloaded(web));
        // Downloading again and then deleting must leave no file at the cache path.
        pick(0, 12);
        pick(0, 19);
        assertFalse(new File(cache.getFilePath(web)).exists());

        // Row 1's download starts FileDownloader, which the test builds from that intent and runs
        // as start 1.
        screen.onContextItemSelected(rowItem(1, 12));
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The wait on sent makes sure the slow download is under way before its cancel is picked.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        screen.onContextItemSelected(rowItem(1, 13));
        // The cancel reaches the same service as start 2 while the first download is held. resume
        // then lets it go on and meet the cancel.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        resume.countDown();
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);

        // This pick must both cache the web song again and play it, with the service's current
        // item set to that row.
        pick(0, 11);
        assertTrue(cache.isDownloaded(web));
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Web Song", audio.getCurrentItem().title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pick(0, 18);
        // After five seconds of play, the restart pick must bring the position back under 1000 ms.
        assertTrue(audio.getPosition() < 1000);
        pick(0, 16);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        pick(0, 17);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }
}
