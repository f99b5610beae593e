/*
 * Drives the Audio565666 screen under Robolectric through the helpers it inherits from
 * ScreenFixture. Each test starts the screen and acts on it with taps, button clicks, menu options
 * and row-menu picks. It then checks views, toasts, dialogs, files and the state of the audio and
 * cache objects. The fixture gets the screen class, a folder path, the playlist file name, the
 * manager's load-intent factory and three track lengths in milliseconds. Several tests pause, stop
 * and destroy the screen and then start it again, so whatever they check afterwards must outlive
 * that restart.
 */
package com.Music.CNCO.Offline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The jobs of the screen Audio565666, through the screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565666Test extends ScreenFixture<Audio565666> {
    /**
     * The three lengths belong to the three bundled tracks in order. 61000 ms is 61 s and shows as
     * 1:01; 122000 ms shows as 2:02. tappedRowPlaysWithControls checks both, after tapping row 0
     * and after pressing next.
     */
    public Audio565666Test() {
        super(Audio565666.class, "Audio565666/playlist_1005917_532887_565666", "Audio565666_playlist.json",
                Audio565666_PlaylistManager::createLoadIntent, 61000, 122000, 183000);
    }

    @Test
    public void opensWithTracksBuiltAtOnceOrExpandedAndSavedByItsManager() throws Exception {
        start();
        // The first start needs no manager: all three rows are there at once, and row 1's title
        // can be read straight away.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Second Track", title(1));
        // The lifecycle is walked out in order (pause, stop, destroy), so the next start builds a
        // new screen rather than reusing this one.
        controller.pause().stop().destroy();
        // No saved playlist: the manager answers NOT_LOADED, the screen has the arrays expanded and saved.
        startWhileManagerLoads();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Third Track", title(2));
        // The playlist file in app-private storage is the mark that the manager's path ran and
        // saved what it expanded.
        assertTrue(app.getFileStreamPath(playlistFile).exists());
    }

    @Test
    public void tappedRowPlaysWithControls() throws Exception {
        start();
        // Row 0 is the 61000 ms track, so its total time must read 1:01.
        tap(0);
        assertTrue(audio.isPlaying());
        assertEquals("First Track", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // The main looper is advanced half a second at a time. While paused, the current-time view
        // is hidden after the first 500 ms and shown again after the next 500 ms, so it blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Next moves to row 1, whose 122000 ms gives 2:02.
        click(R.id.next);
        assertEquals("Second Track", text(R.id.track_title));
        assertEquals("2:02", text(R.id.time_total));
        click(R.id.prev);
        assertEquals("First Track", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, and 30000
        // ms is the new position. idle() lets the seek and the time update run before they are
        // read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio.getPosition());
        // 30000 ms is 30 s and reads as 0:30.
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRememberedAcrossStarts() throws Exception {
        start();
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        // Both modes set from the options menu must survive a full teardown and a new start.
        controller.pause().stop().destroy();
        start();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        // Each indicator click moves its mode on from what was restored: shuffle goes from on to
        // off, and repeat from single to all, as the toasts say.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // A second restart proves that changes made through the indicators are remembered too, not
        // only those made from the menu.
        controller.pause().stop().destroy();
        start();
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAFileALiveStreamAndAFailingStreamAskedOnce() throws Exception {
        // Artist, album and year given here are what the info dialog for row 0 must show.
        tags("The Band", "Tones", "2019");
        // Rows 3 and 4 exist only in the saved playlist; the bundled list has three tracks.
        startWithSavedPlaylist();
        info(0);
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2019", dialogText(R.id.year_text));
        info(3);
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
        // The live row's dialog adds the stream's song to the title and shows the listener counts
        // from its status.
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 current, 9 unique"));
        // The failing station is asked about twice and shows its plain title with no status both
        // times. deadStationAsks must still be 1, so the failure is remembered and not asked
        // again.
        for (int ask = 0; ask < 2; ask++) {
            info(4);
            assertEquals("Dead Radio", dialogText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        }
        assertEquals(1, deadStationAsks);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundWithPermissionOnly() throws Exception {
        // The "media" authority is the MediaStore's. Registering MediaStoreRows there gives the
        // screen's media inserts a provider to land in.
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        start();
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        // Row i is picked with i + 1 while storage is granted. For i = 0, track1.mp3 must appear
        // in the public Ringtones folder and the toast must name the ringtone.
        for (int i = 0; i < 3; i++) {
            pick(i, i + 1);
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track" + (i + 1) + ".mp3").exists());
            assertEquals("The track is now the " + names[i] + ".", ShadowToast.getTextOfLatestToast()); // set
        }
        // With storage now denied, the pick must ask for the permission instead of writing. The
        // request code is read from what the screen asked rather than written into the test.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pick(0, 2);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Back from the write-settings screen with storage allowed by then: no request was left pending.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        // peekNextStartedService leaves the queue as it is; null means neither the refusal nor the
        // later result started a service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesTheListeningToTextFromMenuAndRowMenu() throws Exception {
        start();
        // A row-menu share needs nothing playing and takes the title of the row it was picked on.
        pick(2, 4);
        assertEquals("Listening to Third Track", shared());
        tap(1);
        // The menu share takes the playing track, row 1 after the tap.
        option(R.id.share);
        assertEquals("Listening to Second Track", shared());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() throws Exception {
        start();
        assertNull(options().findItem(R.id.refresh)); // bundled tracks only: there is nothing to refresh
        // Before any tap nothing plays, so going to the current track can only show a toast.
        option(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        tap(2);
        // Stopping resets the shown time to 0:00 and brings the play button back.
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void cachesAWebTrackFromTheRowMenu() throws Exception {
        // Row 1 is the web track, present only in the saved playlist.
        startWithSavedPlaylist();
        assertEquals("Web Track", title(1));
        // Each pick on row 1 is followed by the state it must leave behind. First a downloaded
        // copy on disk, then neither a cache entry nor a file, then a copy that is playing.
        pick(1, 12);
        File copy = new File(cache.getFilePath(web));
        assertTrue(cache.isDownloaded(web) && copy.exists());
        pick(1, 19);
        assertFalse(cache.isDownloaded(web) || copy.exists());
        pick(1, 11);
        assertTrue(copy.exists() && audio.isPlaying());
        // The player must read the local copy, not the web address: its data source equals the
        // copy's path.
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(audio.player.mediaPlayer).getDataSource());
        // Five seconds of play give the next pick a non-zero position, which it must bring back to
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pick(1, 18);
        assertEquals(0, audio.getPosition());
        pick(1, 16);
        assertTrue(audio.isPaused());
        pick(1, 17);
        assertTrue(audio.isStopped());

        // For the slow row 2 the test builds FileDownloader itself from the intent the screen
        // started, and runs it as start 1.
        assertTrue(screen.onContextItemSelected(rowItem(2, 12)));
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waiting up to five seconds on sent makes sure the download is under way before the
        // cancel is picked.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.onContextItemSelected(rowItem(2, 13)));
        // The cancel goes to the same service instance as start 2 while the first download is
        // still held. Counting resume down then lets that download go on and meet the cancel.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        resume.countDown();
        run();
        // The slow item must end CANCELLED and leave no partial file at its cache path.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }
}
