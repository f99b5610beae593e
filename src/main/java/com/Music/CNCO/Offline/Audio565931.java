/*
 * Runs a playlist screen that lists tracks in a RecyclerView and turns control taps, options-menu
 * picks and per-track context-menu picks into intents for AudioService, AudioCacheService,
 * SetRingtoneService and Audio565931_PlaylistManager. onStart binds the player and cache services
 * and registers three local broadcast receivers; onStop unbinds and unregisters them, so service
 * fields are null-checked before use. Manager broadcasts deliver loaded or expanded playlists,
 * which are synced into the player service, while player broadcasts drive the seek bar, title and
 * play/pause buttons. Shuffle and repeat modes persist in shared preferences, and dialog and
 * track-info state survive recreation through the saved-instance bundle.
 */
package com.Music.CNCO.Offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for its own control views and for PlaylistAdapter row taps and context-menu creation;
 * refreshAdapter passes this activity in the adapter's first three arguments.
 */
public class Audio565931 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable returns its answer for the "material" theme.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	
	/**
	 * Cache file selected on AudioCacheService as soon as the cache connection is made; the
	 * per-activity file Audio565931_cache.dat is then merged into it.
	 */
	final static String CACHE_FILENAME = "audio_cache.dat";
	
	/**
	 * Playlist file name passed to the manager in every LOAD, SAVE and EXPAND intent and in the
	 * load intent embedded in download-then-play requests, so all of them read and write the same
	 * file.
	 */
	final static String PLAYLIST_FILENAME = "Audio565931_playlist.json";
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; LAST_BAD_HTML_KEY
	 * holds lastFailedUrl and GETTING_TRACK_INFO_KEY holds the item whose info was still being
	 * fetched.
	 */
	final static String STATUS_TEXT_KEY = "StatusText";
   final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
   final static String LAST_BAD_HTML_KEY = "LastBad7Html";
   final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
   final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   final static String START_PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
   final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
   final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	
	/**
	 * -1 means not yet chosen; onCreate fills it from AppSettings.getAccentColor on first
	 * creation, and share text falls back to AppSettings.getAppName for this value.
	 */
	int themeStyle = -1;
	
	/**
	 * Vertical scroll of the track-info ScrollView; captured in onSaveInstanceState while dialog 2
	 * is showing, reapplied by refreshTrackInfo, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * Contents of the track-info dialog, set together by showTrackInfo and carried across
	 * recreation in the bundle; a null or empty field hides that section of the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	/**
	 * Permission flow state: request 1, 2 or 3 selects ringtone, notification or alarm, and the
	 * index names the playlist track. Both stay set across the rationale dialog, the system
	 * write-settings screen and the runtime permission prompt, and every ending of that flow puts
	 * both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created lazily by showToast and then reused, so each new mode message replaces the text of
	 * the same toast.
	 */
	private Toast toast = null;
	
	/**
	 * Track whose details dialog 3 is fetching, and the task doing it. A non-null pendingItem is
	 * saved in the bundle, which makes onCreate treat track info as shown on reload; cancelling
	 * dialog 3 or destroying the activity cancels the task.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTrackInfoTask;
	
	/**
	 * Tints for the controls, starting as white with 0xDF alpha. applyToolbarColor replaces both:
	 * active for play, pause, skip, title and time text, inactive for shuffle and repeat when
	 * those modes are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * bindRequested becomes true when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind that has not connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * Each flag gates both the context-menu entry added by onCreateTrackMenu and its handling in
	 * onContextItemSelected; shareActionVisible decides whether the toolbar share item is pinned
	 * or removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = 
			true;
	
	/**
	 * Set from the binders in playerConnection and cacheConnection. audioService is cleared only
	 * in onDestroy, so it can remain set after onStop has unbound.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSession cacheSession;
	/**
	 * Obtained in onCreate; all three receivers are registered and unregistered through this local
	 * manager, so they see only broadcasts sent within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Content of dialog 2, inflated anew each time that dialog is created; refreshTrackInfo fills
	 * it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Background of the music controls, taken from the toolbar swatch when one is supplied.
	 */
	private int toolbarColor;
	
	private boolean cacheBound;
	
	/**
	 * URL compared by isNewFailedUrl before fetching live-stream metadata; volatile, so a write
	 * from any thread is seen by the main thread, and saved in the bundle under LAST_BAD_HTML_KEY.
	 */
	volatile String lastFailedUrl;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Decided by Playlist.isExpandable from the track type and file arrays, or restored from the
	 * bundle; when true the playlist comes from the manager's file, is saved in onStop and is
	 * reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while dialog 2 is open; cleared by its OK button and by cancelling it, and saved so
	 * recreation can use it when choosing the playlist load age.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Asks the next refreshAdapter or player connection to start track 0; onCreate clears it and
	 * each consumer clears it after deciding.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a retained instance and cleared on every onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, null until the options menu is built or when refreshNeeded removed
	 * it. refreshProgressPending remembers a refresh that started before the item existed so
	 * onCreateOptionsMenu can expand its action view later.
	 */
	private MenuItem refreshItem;
	private boolean refreshProgressPending;
	private boolean refreshNeeded;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Next visibility the blinker gives the current-time view; flipped on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track to start from the launching intent's "AutoPlayTrack" extra, -1 for none; cleared to -1
	 * by whichever of refreshAdapter or onServiceConnected acts on it first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing so it can be
	 * saved and compared with the no_track string.
	 */
	private String statusText;
	
	/**
	 * Builds the "listening to" share text for one track. With a title, any of artist, album and
	 * year are added in parentheses, comma-separated in that order, and the item's URL is appended
	 * when hasWebUrl is true; with no title the bare URL is used. For title "Song", artist "A", no
	 * album and year "1999" the inner text is "Song (A, 1999)". A null item, or one with neither
	 * title nor URL, gives "", which callers replace with the app name.
	 */
	private String describeItem( AudioItem item )
	{
		String itemDescription = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
            String year = item.year;
            
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if ( hasArtist || hasAlbum || hasYear )
            {
               // Each branch starts from the first present field so no leading comma appears:
               // album "B" and year "2001" without an artist give "Song (B, 2001)".
               String tag = title + " (";
               if ( hasArtist )
               {
                  tag += artist;
                  if ( hasAlbum )
                  {
                     tag += ", " + album;
                  }
                  if ( hasYear )
                  {
                     tag += ", " + year;
                  }
               }
               else if ( hasAlbum )
               {
                  tag += album;
                  if ( hasYear )
                  {
                     tag += ", " + year;
                  }
               }
               else if ( hasYear )
               {
                  tag += year;
               }
               tag += ")";
               title = tag;
             }
             boolean hasWebUrl = item.hasWebUrl();
             
             if ( hasWebUrl )
             {
                if ( title.length() > 0 )
                {
                   title += " ";
                }
                title += item.url;
             }
             itemDescription = title;
          }
          else
          {
             // Without a title the URL is used whether or not hasWebUrl is true.
             String audioUri = item.url;
             if ( audioUri != null && audioUri.length() > 0 )
             {
                itemDescription = item.url;
             }
				
			}
		}
		// Only non-empty text is wrapped in the listening_to format.
		return itemDescription.length() > 0 ? getString( R.string.listening_to, itemDescription ) : "";
	}
	
	/**
	 * Checks WRITE_EXTERNAL_STORAGE before setting a sound of kind request (1 ringtone, 2
	 * notification, 3 alarm) from track trackIndex. When already granted it acts at once;
	 * otherwise it asks, showing a rationale dialog first when the platform says the user refused
	 * before, and the answer arrives in onRequestPermissionsResult under the same code.
	 */
	private void ensureStoragePermission( int request, int trackIndex )
	{
		// Keep the request and track index in case we need to request permission
		pendingPermissionRequest = request;
		// Stored first so the dialog listeners and the permission result can find the track.
		pendingTrackIndex = trackIndex;
		
		int hasPermission = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		
		if ( hasPermission != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				// This is called if user has denied it before
				// Here we can explain why we need it
				// Then after that, request the permission
				String message = getString( R.string.file_save_permission_request );
				// showConfirmDialog routes OK and Cancel to this one listener, so which tells them
				// apart; a back-press dismissal goes to the cancel listener.
				showConfirmDialog( message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch ( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored request code, which matches the request
										// argument unless another flow replaced it while the
										// dialog was open.
										ActivityCompat.requestPermissions( Audio565931.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest );
										break;
										
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						} );
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						request );
			}
		}
		else
		{
			// Permission has already been granted
			switch ( request )
			{
				// Codes match the context-menu group ids 1 to 3 and the cases of
				// onRequestPermissionsResult.
				case 1:
					setRingtoneFromTrack( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
					break;

				case 2:
					setRingtoneFromTrack( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case 3:
					setRingtoneFromTrack( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
					break;

				default:
					break;
			}
			// Cleared after acting so a later write-settings result finds no pending request.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * A negative index from the adapter is dropped rather than passed to playTrack.
	 */
	@Override
	public void onItemClick( int index )
	{
		if ( index < 0 )
		{
			return;
		}
		
		playTrack( index );
	}
	
	/**
	 * Builds the per-track context menu: each entry's group id names the action and its item id
	 * carries the track index, which onContextItemSelected reads back. An invalid index adds
	 * nothing; the track-info entry appears only when the item exists, and the ringtone entry also
	 * needs a voice-capable device.
	 */
	@Override
	public void onCreateTrackMenu( ContextMenu menu, int index )
	{
		if ( playlist == null || !playlist.isValidIndex( index ) )
		{
			return;
		}
		
		AudioItem item = playlist.getItem( index );
		
		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		
		if ( ringtoneEnabled && hasVoiceService() )
		{
			menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
		}
		
		if ( notificationEnabled )
		{
			menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
		}
		
		if ( alarmEnabled )
		{
			menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
		}
		
		if ( shareEnabled )
		{
			menu.add( 4, index, 0, R.string.audio_context_menu_share );
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio565931_activity_title );
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Returns the static checker's answer for the "material" theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return Audio565931.parentChecker.hasTheme(
				this,
				"material" );
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Request 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is not used; canWriteSettings is checked
	 * again, and on success the stored request continues into the storage-permission step.
	 */
	@Override
	protected void onActivityResult( int request, int resultCode, Intent data )
	{
		switch ( request )
		{
			case 50:
				// We step into here whether or not the user gave us write
				// settings permission, so we need to check that they did
				if ( canWriteSettings() )
				{
					// Either value at -1 means the flow was already finished or cancelled.
					if ( pendingPermissionRequest == -1 || pendingTrackIndex == -1 )
					{
						break;
					}
					ensureStoragePermission( pendingPermissionRequest, pendingTrackIndex );
					break;
				}
				
				// User did not grant write settings permission
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
				break;
		}
		
		super.onActivityResult( request, resultCode, data );
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the music-control buttons by view id. Play, pause and stop go to the bound
	 * service as intents; previous and next go to the service only when it is playing this
	 * playlist, and otherwise just move this playlist's current index and redraw the list without
	 * starting playback.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null )
		{
			return;
		}
		
		int id = view.getId();

		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				// The service receives this playlist before each play request, so pressing play
				// after the service held another playlist switches it over.
				audioService.setPlaylist( playlist );
				audioService.pendingIndex = 0;
				Intent playIntent =
						new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass() );
				// Without a playlist the service is asked for track 0.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra(
						"com.Music.CNCO.Offline.extra.TRACK_INDEX",
						trackIndex );
				playIntent.putExtra(
						"com.Music.CNCO.Offline.extra.PLAYER_TYPE",
						0 );
				startService( playIntent );
			}
		}
		else if ( id == R.id.pause )
		{
			if ( audioService != null )
			{
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass() );
				startService( pauseIntent );
			}
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
			{
				Intent stopIntent =
						new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass() );
				startService( stopIntent );
			}
		}
		else if ( id == R.id.prev )
		{
			if ( isPlayingThisPlaylist() )
			{
				Intent skipPrevIntent =
						new Intent(
								audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass() );
				startService( skipPrevIntent );
			}
			else if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next )
		{
			if ( isPlayingThisPlaylist() )
			{
				Intent skipNextIntent =
						new Intent(
								audioService.getNextAction(),
								null,
								this,
								audioService.getClass() );
				startService( skipNextIntent );
			}
			else if ( playlist != null )
			{
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode( shuffleMode, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode( shuffleMode, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( id == R.id.indicator_repeat )
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch ( repeatMode )
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( repeatMode, getString( R.string.repeating_current_song ) );
					break;
					
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( repeatMode, getString( R.string.repeating_all_songs ) );
					break;
					
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode( repeatMode, getString( R.string.repeat_is_off ) );
					break;
					
				default:
					break;
			}
		}
	}
	
	/**
	 * Handles context-menu picks by group id, using the item id as the track index; an item id of
	 * -1 goes to super. Groups 1 to 3 set a sound through the write-settings and
	 * storage-permission steps, 4 shares, 6 fetches track info, 11 and 12 download, 13 cancels a
	 * download, 19 deletes a cached copy, 14 and 15 play, 16 pauses, 17 stops and 18 rewinds.
	 * Every handled group returns true, even when a feature flag stops the action.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int position = item.getItemId();
		if ( position == -1 )
		{
			return super.onContextItemSelected( item );
		}
		
		switch ( item.getGroupId() )
		{
			case 1:
				if ( ringtoneEnabled )
				{
					// Without system write-settings access the user is sent to that screen first;
					// the flow resumes in onActivityResult.
					if ( canWriteSettings() )
					{
						ensureStoragePermission( 1,
								position );
					}
					else
					{
						requestWriteSettingsPermission(
								1,
								position );
					}
				}
				return true;
				
			case 2:
				if ( notificationEnabled )
				{
					if ( canWriteSettings() )
					{
						ensureStoragePermission( 2,
								position );
					}
					else
					{
						requestWriteSettingsPermission(
								2,
								position );
					}
				}
				return true;
				
			case 3:
				if ( alarmEnabled )
				{
					if ( canWriteSettings() )
					{
						ensureStoragePermission( 3,
								position );
					}
					else
					{
						requestWriteSettingsPermission(
								3,
								position );
					}
				}
				return true;
				
			case 6:
				if ( playlist != null )
				{
					AudioItem playlistItem = playlist.getItem( position );
					if ( playlistItem != null )
					{
						// Dialog 3 shows progress; its onPrepareDialog reads pendingItem and
						// starts the metadata fetch.
						pendingItem = playlistItem;
						showDialog( 3 );
					}
				}
				return true;
				
			case 4:
				if ( shareEnabled )
				{
					Intent sendIntent = null;
					
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							String share = describeItem( audioItem );
							
							// describeItem gives "" for an item without title or URL, so the share
							// falls back to the app name.
							if ( share.length() == 0 )
							{
								String themeName = AppSettings.getAppName( this,
										themeStyle );
								share = getString( R.string.listening_to, themeName );
							}
							sendIntent = new Intent( Intent.ACTION_SEND );
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, share );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG )
								.show();
					}
					if ( sendIntent != null )
					{
						startActivity( sendIntent );
					}
				}
				return true;
				
			case 18:
				if ( audioService != null && playlist != null )
				{
					boolean playlistChanged = false;
					// If this track is the service's current one, the player is rewound to 0
					// without auto-play as well as the cache record; otherwise only the stored
					// cache progress is reset, and only when the cache service is bound.
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrent( position ) )
					{
						// The track is the current one of the service: rewind it first
						audioService.pendingIndex = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );
						if ( cacheService != null )
						{
							cacheService.setItemProgress( playlist.getUrl( position ), 0 );
						}
						playlistChanged = true;
					}
					else if ( cacheService != null )
					{
						cacheService.setItemProgress( playlist.getUrl( position ), 0 );
						playlistChanged = true;
					}
					if ( playlistChanged )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
				
			case 12:
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( position );
					// Only cacheable, non-live tracks are downloaded. A bound cache service is
					// called directly; otherwise the service is started with a DOWNLOAD intent
					// carrying the URL and AUTOPLAY false.
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive() )
					{
						if ( cacheService != null )
						{
							cacheService.download( audioItem.url );
						}
						else
						{
							Intent cacheIntent =
									new Intent(
											"com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class );
							cacheIntent.putExtra(
									"com.Music.CNCO.Offline.extra.FROM_URI",
									audioItem.url );
							cacheIntent.putExtra(
									"com.Music.CNCO.Offline.extra.AUTOPLAY",
									false );
							startService( cacheIntent );
						}
					}
				}
				return true;
				
			case 11:
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive() )
					{
						// Queue the cache download with an intent
						// to start playing the file just downloaded
						int requestCode = RequestCodes.next();
						
						// Builds the play request for after the download: track index, player type
						// 0, playlist id, manager prefix, the title when present, and a pending
						// intent for the manager's load of PLAYLIST_FILENAME.
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent =
								new Intent(
										"com.Music.CNCO.Offline.audio.action.PLAY",
										null,
										this,
										AudioService.class );
						playIntent.putExtra( "com.Music.CNCO.Offline.extra.TRACK_INDEX", position );
						playIntent.putExtra( "com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0 );
						if ( currentPlaylist != null )
						{
							playIntent.putExtra( "com.Music.CNCO.Offline.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						playIntent.putExtra( "com.Music.CNCO.Offline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio565931_PlaylistManager.getPrefix() );
						if ( title != null && !title.isEmpty() )
						{
							playIntent.putExtra( "com.Music.CNCO.Offline.extra.TITLE", title );
						}
						Intent loadIntent = Audio565931_PlaylistManager.createLoadIntent( this,
								PLAYLIST_FILENAME );
						// Each PendingIntent gets a fresh code from RequestCodes.next(): the
						// platform treats two PendingIntents as the same when code and intent
						// match apart from extras, and with flags 0 the existing one would come
						// back with its old extras, such as an earlier TRACK_INDEX.
						playIntent.putExtra( "com.Music.CNCO.Offline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
						
						// Make a pending intent from this intent
						// so the cache service can invoke it
						PendingIntent pendingIntent =
								PendingIntent.getService(
										this,
										requestCode,
										playIntent,
										0 );
						if ( pendingIntent != null )
						{
							if ( cacheService != null )
							{
								// Tell the cache service to download the file
								cacheService.enqueueDownload( audioItem.url,
										false,
										true,
										pendingIntent );
							}
							else
							{
								// Unbound fallback: the same request as an intent, with AUTOPLAY
								// true and the pending play intent under AUTOPLAY_INTENT.
								Intent cacheIntent =
										new Intent(
												"com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class );
								cacheIntent.putExtra(
										"com.Music.CNCO.Offline.extra.FROM_URI",
										audioItem.url );
								cacheIntent.putExtra(
										"com.Music.CNCO.Offline.extra.AUTOPLAY",
										true );
								cacheIntent.putExtra(
										"com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT",
										pendingIntent );
								startService( cacheIntent );
							}
							// Leaves the switch to the final return true.
							break;
						}
						else
						{
							// Couldn't Cache or Playback
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG )
									.show();
							return true;
						}
					}
				}
				return true;
				
			case 13:
				if ( playlist != null && cacheService != null )
				{
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null )
					{
						// Only done while the cache service is bound; there is no intent fallback
						// for cancelling.
						cacheService.cancelDownload( audioItem.url );
					}
				}
				return true;
				
			case 19:
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null )
					{
						if ( cacheService != null )
						{
							// Deletes through the bound service when available, otherwise through
							// a DELETE intent.
							cacheService.deleteItem( audioItem.url );
						}
						else
						{
							Intent deleteIntent =
									new Intent(
											"com.Music.CNCO.Offline.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class );
							deleteIntent.putExtra(
									"com.Music.CNCO.Offline.extra.FROM_URI",
									audioItem.url );
							startService( deleteIntent );
						}
					}
				}
				return true;
				
			case 14:
			case 15:
				// Both groups simply play the chosen track.
				playTrack( position );
				break;
				
			case 16:
				// Pause (16) and stop (17) act only when the service's playlist is this one and
				// the chosen track is its current track; otherwise the pick is consumed without
				// effect.
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) )
				{
					if ( playlist.isCurrent( position ) )
					{
						audioService.pendingIndex = 0;
						audioService.setAutoPlay( false );
						Intent pauseIntent =
								new Intent(
										audioService.getPauseAction(),
										null,
										this,
										audioService.getClass() );
						startService( pauseIntent );
						return true;
					}
				}
				return true;
				
			case 17:
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) )
				{
					if ( playlist.isCurrent( position ) )
					{
						audioService.pendingIndex = 0;
						audioService.setAutoPlay( false );
						Intent stopIntent =
								new Intent(
										audioService.getStopAction(),
										null,
										this,
										audioService.getClass() );
						startService( stopIntent );
						return true;
					}
				}
				return true;
				
			default:
				return super.onContextItemSelected( item );
		}
		return true;
	}
	
	/**
	 * Sets up the screen in a fixed order: inflate and wire the controls, set up the list, restore
	 * bundle state, read the auto-play extra, choose where the playlist comes from, then ads,
	 * rotation and colours. A fixed playlist is built here from resource arrays; an expandable one
	 * is requested from the manager and arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		broadcastManager = LocalBroadcastManager.getInstance( this );
		
		setToolbarTitle( R.string.Audio565931_activity_title );
		
		ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
		if ( viewStub != null )
		{
			// The stub is swapped for the music_controls layout; if inflation yields nothing the
			// stub is hidden.
			viewStub.setLayoutResource( R.layout.music_controls );
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			viewStub.setInflatedId( View.NO_ID );
			if ( viewStub.inflate() == null )
			{
				viewStub.setVisibility( View.GONE );
			}
		}
		
		// The null checks keep button references that were already found.
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		
		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}
		
		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}
		
		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}
		
		View stopView = findViewById( R.id.stop );
		if ( stopView != null )
		{
			stopView.setOnClickListener( this );
		}
		
		// The layout must contain this RecyclerView; later code calls recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		
		recyclerView.setHasFixedSize( true );
		
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		boolean showTrackInfoOnLoad = false;
		// Only the first creation picks the accent colour; the field keeps it afterwards.
		if ( themeStyle == -1 )
		{
			themeStyle = AppSettings.getAccentColor( this );
		}
		
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO_KEY );
			showTrackInfoOnLoad = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString( LAST_BAD_HTML_KEY );
			pendingItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO_KEY );
			// A restored pendingItem also counts as showing track info, because its fetch had not
			// finished when the state was saved.
			if ( pendingItem != null )
			{
				showTrackInfoOnLoad = true;
			}
			
			trackTitle = savedInstanceState.getString( TRACK_INFO_TITLE_KEY );
			trackAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM_KEY );
			trackArtist = savedInstanceState.getString( TRACK_INFO_ARTIST_KEY );
			trackYear = savedInstanceState.getString( TRACK_INFO_YEAR_KEY );
			trackShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST_KEY );
			trackDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION_KEY );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y_KEY, 0 );
			statusText = savedInstanceState.getString( STATUS_TEXT_KEY );
			if ( statusText != null )
			{
				// The restored status is shown at once rather than waiting for the service.
				setTitleText( statusText );
			}
			refreshProgressPending = savedInstanceState.getBoolean( START_PROGRESS_PENDING_KEY );
			refreshNeeded = savedInstanceState.getBoolean( NEED_REFRESH_ACTION_KEY );
			playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE_KEY );
		}
		
		Intent intent = getIntent();
		if ( intent != null )
		{
			// Remember whether we are supposed to start playing this playlist
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
		}
		
		autoPlayPending = false;
		
		// While the manager is not loading or expanding, an expandable playlist is loaded from its
		// saved file, and a fixed one is built directly from the resource arrays.
		if ( !Audio565931_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// isExpandable looks at the track types and files arrays to decide where the playlist
			// comes from.
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio565931_track_types,
					R.array.Audio565931_track_files );
			if ( playlistExpandable )
			{
				refreshNeeded = true;
				
				// maxAge is 86400000 ms, 24 h × 3600 s × 1000 ms, unless a track-info dialog was
				// open or being fetched, in which case 0 is passed.
				boolean mostRecent = !showingTrackInfo && !showTrackInfoOnLoad;
				long maxAge = mostRecent
						? 86400000L
						: 0L;
				loadPlaylist( maxAge );
			}
			else
			{
				// The playlist can't be expanded, so it is built directly from the arrays
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder( this );
				// Path and id (this class's name) are set the same way in expandPlaylist.
				builder.path =
						"Audio565931/playlist_1005917_532887_565931";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
						this,
						R.array.Audio565931_track_files,
						R.array.Audio565931_track_titles,
						R.array.Audio565931_track_descriptions,
						R.array.Audio565931_track_types );
				// Stored shuffle and repeat modes from preferences are applied before build so the
				// first list shows them.
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadPlaylistMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.id = getClass().getName();
				
				// Use it to make the playlist
				playlist = trackBuilder.build();
				
				// Make the adapter
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, a fresh start computes expandability itself and a
			// recreation keeps the values restored from the bundle; an expansion in progress shows
			// the refresh progress.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio565931_track_types,
						R.array.Audio565931_track_files );
				refreshNeeded = playlistExpandable;
			}
			if ( Audio565931_PlaylistManager.isExpanding( this ) )
			{
				showRefreshAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.loadInto( this, adLayout );
		
		WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null )
		{
			lastRotation = display.getRotation();
		}
		
		// Make sure to call this last as it will access variables
		// that are initialized elsewhere in this method
		applyToolbarColor( -1 );
	}
	
	/**
	 * Dialog 2 shows track details in a freshly inflated trackInfoView; dialog 3 is an
	 * indeterminate progress dialog shown while details are fetched. Dismissing dialog 2 by OK or
	 * by cancelling clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case 2:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
																									
				return new AlertDialog.Builder( this )
						.setTitle( R.string.audio_context_menu_track_info )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} )
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling dialog 3 stops the fetch and drops the managed dialog, so the
						// next showDialog(3) builds a new one.
						if ( pendingTrackInfoTask != null )
						{
							pendingTrackInfoTask.cancel( true );
							pendingTrackInfoTask = null;
							pendingItem = null;
							removeDialog( 3 );
						}
					}
				} );
				return progressDialog;
		}
		return super.onCreateDialog( id );
	}
	
	/**
	 * Pins the share item as an icon or removes it, and keeps the refresh item only when
	 * refreshNeeded. A refresh that started before this menu existed has its progress shown now
	 * through showRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		
		if ( shareActionVisible )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
				
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		
		if ( refreshNeeded )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( refreshProgressPending )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.loadInto( this, adLayout );
	}
	
	/**
	 * Cancels any running track-info fetch and drops the item and the service reference before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if ( pendingTrackInfoTask != null )
		{
			pendingTrackInfoTask.cancel( true );
			pendingTrackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Repeat entries need a playlist, refresh saves position then re-expands, stop sends the stop
	 * action, and share builds text from the service's now-playing text and current URL, or from
	 * the current playlist item, or from the app name. Shuffle entries apply the mode but leave
	 * handled false, so the item is also offered to super.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		switch ( item.getItemId() )
		{
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
				
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
				
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
				
			case R.id.share:
				String share = "";
				// Now-playing text equal to no_track is not shared.
				if ( audioService != null && audioService.hasTrack() )
				{
					String text = audioService.getNowPlayingText();
					if ( text != null && text.length() > 0
							&& !text.equals( getString( R.string.no_track ) ) )
					{
						share = getString( R.string.listening_to, text );
					}
					// The current item's web URL follows the text after a space.
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.hasWebUrl() )
					{
						if ( share.length() > 0 )
						{
							share += " ";
						}
						share += currentItem.url;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					share = describeItem( playlist.getCurrentItem() );
				}
				
				if ( share.length() == 0 )
				{
					String themeName = AppSettings.getAppName( this, themeStyle );
					share = getString( R.string.listening_to, themeName );
				}
				Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, share );
				startActivity( sendIntent );
				handled = true;
				break;
				
			case R.id.stop:
				if ( audioService != null )
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass() );
					startService( stopIntent );
				}
				handled = true;
				break;
		}
		
		// Unhandled items return whatever super decides.
		if ( !handled )
		{
			if ( super.onOptionsItemSelected( item ) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Saves the list position and playlist state each time the activity pauses; refreshAdapter
	 * reads the position back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * Dialog 2 is filled from the track fields. Dialog 3 starts the fetch for pendingItem by kind:
	 * live streams use MetadataTask unless the URL matches lastFailedUrl, assets use
	 * AssetMetadataTask on an opened AssetFileDescriptor, and other items use StreamMetadataTask
	 * on the URL. Results come back through the listener or callback objects.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch ( id )
		{
			case 2:
				refreshTrackInfo();
				break;
				
			case 3:
				final AudioItem item = pendingItem;
				if ( item != null )
				{
					// A stream's metadata is fetched only when its uri differs from lastFailedUrl.
					// Otherwise the info is shown with empty Shoutcast data.
					if ( item.source.isLive() )
					{
						// A URL different from lastFailedUrl is fetched; a repeat of it goes
						// straight to basic info.
						if ( isNewFailedUrl( item.url ) )
						{
							// Start loading the link
							pendingItem = item;
							MetadataTask metadataTask = new MetadataTask( new TrackLoadCallback( this, item ) );
							pendingTrackInfoTask = metadataTask;
							
							metadataTask.execute( item.url );
							return;
						}
						// Posted rather than run directly, since this code runs while dialog 3 is
						// being prepared.
						handler.post( new ShowBasicTrackInfoRunnable( this, item ) );
						return;
					}
					
					pendingItem = item;
					TrackInfoListener listener = new Audio565931TrackInfoListener( this, item );
					if ( item.isAsset() )
					{
						AssetMetadataTask metadataTask = new AssetMetadataTask( listener );
						pendingTrackInfoTask = metadataTask;
						
						try
						{
							String assetName = item.url;
							String playlistFolder = playlist.folder;
							
							// Assets sit under the playlist folder when it has one: folder
							// "tracks" and URL "a.mp3" open "tracks/a.mp3".
							if ( playlistFolder != null && !"".equals( playlistFolder ) )
							{
								assetName = playlistFolder + "/" + assetName;
							}
							AssetFileDescriptor descriptor =
									getAssets().openFd( assetName );
							metadataTask.execute( descriptor );
						}
						catch ( IOException e )
						{
							// An asset that cannot be opened still gets a dialog, with basic info
							// only.
							e.printStackTrace();
							pendingTrackInfoTask = null;
							pendingItem = null;
							if ( handler != null )
							{
								handler.post( new ShowBasicTrackInfoRunnable( this, item ) );
							}
						}
					}
					else
					{
						StreamMetadataTask metadataTask = new StreamMetadataTask( listener );
						pendingTrackInfoTask = metadataTask;
						
						metadataTask.execute( item.url );
					}
				}
				else
				{
					// With no pending item, for example after a restore that saved none, the
					// progress dialog is removed and an error shown. This is posted so it happens
					// after showDialog returns rather than while the dialog is being prepared.
					if ( handler != null )
					{
						handler.post( new TrackInfoErrorRunnable( this ) );
					}
				}
				break;
		}
	}
	
	/**
	 * Fills the track-info view of dialog 2 from the track fields.
	 */
	void refreshTrackInfo()
	{
		// Does nothing unless dialog 2 is marked showing and its view exists.
		if ( showingTrackInfo && trackInfoView != null )
		{
			TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
			if ( titleText != null )
			{
				// A missing title shows the track_has_no_title text instead of an empty line.
				titleText.setText( trackTitle != null && trackTitle.length() > 0
						? trackTitle
						: getString( R.string.track_has_no_title ) );
			}
			
			View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
			View artistLine = trackInfoView.findViewById( R.id.artist_line );
			TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
			// Each section's heading, divider line and text are shown or hidden together, so an
			// absent field leaves no empty heading.
			if ( trackArtist != null && trackArtist.length() > 0 )
			{
				if ( artistHeading != null )
				{
					artistHeading.setVisibility( View.VISIBLE );
				}
				if ( artistLine != null )
				{
					artistLine.setVisibility( View.VISIBLE );
				}
				if ( artistText != null )
				{
					artistText.setText( trackArtist );
					artistText.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( artistHeading != null )
				{
					artistHeading.setVisibility( View.GONE );
				}
				if ( artistLine != null )
				{
					artistLine.setVisibility( View.GONE );
				}
				if ( artistText != null )
				{
					artistText.setVisibility( View.GONE );
				}
			}
			
			View albumHeading = trackInfoView.findViewById( R.id.album_heading );
			View albumLine = trackInfoView.findViewById( R.id.album_line );
			TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
			if ( trackAlbum != null && trackAlbum.length() > 0 )
			{
				if ( albumHeading != null )
				{
					albumHeading.setVisibility( View.VISIBLE );
				}
				if ( albumLine != null )
				{
					albumLine.setVisibility( View.VISIBLE );
				}
				if ( albumText != null )
				{
					albumText.setText( trackAlbum );
					albumText.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( albumHeading != null )
				{
					albumHeading.setVisibility( View.GONE );
				}
				if ( albumLine != null )
				{
					albumLine.setVisibility( View.GONE );
				}
				if ( albumText != null )
				{
					albumText.setVisibility( View.GONE );
				}
			}
			
			View yearHeading = trackInfoView.findViewById( R.id.year_heading );
			View yearLine = trackInfoView.findViewById( R.id.year_line );
			TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
			if ( trackYear != null && trackYear.length() > 0 )
			{
				if ( yearHeading != null )
				{
					yearHeading.setVisibility( View.VISIBLE );
				}
				if ( yearLine != null )
				{
					yearLine.setVisibility( View.VISIBLE );
				}
				if ( yearText != null )
				{
					yearText.setText( trackYear );
					yearText.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( yearHeading != null )
				{
					yearHeading.setVisibility( View.GONE );
				}
				if ( yearLine != null )
				{
					yearLine.setVisibility( View.GONE );
				}
				if ( yearText != null )
				{
					yearText.setVisibility( View.GONE );
				}
			}
			
			View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
			View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
			TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
			if ( trackShoutcast != null && trackShoutcast.length() > 0 )
			{
				if ( shoutcastHeading != null )
				{
					shoutcastHeading.setVisibility( View.VISIBLE );
				}
				if ( shoutcastLine != null )
				{
					shoutcastLine.setVisibility( View.VISIBLE );
				}
				if ( shoutcastText != null )
				{
					shoutcastText.setText( trackShoutcast );
					shoutcastText.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( shoutcastHeading != null )
				{
					shoutcastHeading.setVisibility( View.GONE );
				}
				if ( shoutcastLine != null )
				{
					shoutcastLine.setVisibility( View.GONE );
				}
				if ( shoutcastText != null )
				{
					shoutcastText.setVisibility( View.GONE );
				}
			}
			
			View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
			View descriptionLine = trackInfoView.findViewById( R.id.description_line );
			TextView descriptionText =
					(TextView) trackInfoView.findViewById( R.id.description_text );
			if ( trackDescription != null && trackDescription.length() > 0 )
			{
				if ( descriptionHeading != null )
				{
					descriptionHeading.setVisibility( View.VISIBLE );
				}
				if ( descriptionLine != null )
				{
					descriptionLine.setVisibility( View.VISIBLE );
				}
				if ( descriptionText != null )
				{
					descriptionText.setText( trackDescription );
					descriptionText.setVisibility( View.VISIBLE );
					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById( R.id.scrollview );
					if ( scrollView != null )
					{
						// Posting defers the scroll until after layout, so it applies to the
						// ScrollView measured with the new description.
						scrollView.post( new Runnable()
						{
							public void run()
							{
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			}
			else
			{
				if ( descriptionHeading != null )
				{
					descriptionHeading.setVisibility( View.GONE );
				}
				if ( descriptionLine != null )
				{
					descriptionLine.setVisibility( View.GONE );
				}
				if ( descriptionText != null )
				{
					descriptionText.setVisibility( View.GONE );
				}
			}
		}
	}
	
	/**
	 * Checks the submenu entries matching the modes stored in preferences each time the menu is
	 * shown; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleMode = menu.findItem( R.id.shuffle_mode );
		if ( shuffleMode != null )
		{
			SubMenu submenu = shuffleMode.getSubMenu();
			if ( submenu != null )
			{
				Playlist.ShuffleMode mode = loadPlaylistMode();
				int shuffleId =
						mode == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem( shuffleId );
				if ( shuffleItem != null )
				{
					shuffleItem.setChecked( true );
				}
			}
		}
		
		MenuItem repeatMode = menu.findItem( R.id.repeat_mode );
		if ( repeatMode != null )
		{
			SubMenu submenu = repeatMode.getSubMenu();
			if ( submenu != null )
			{
				Playlist.RepeatMode mode = loadRepeatMode();
				int repeatId;
				switch ( mode )
				{
					case OFF:
					default:
						repeatId = R.id.repeat_mode_off;
						break;
						
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = submenu.findItem( repeatId );
				if ( repeatItem != null )
				{
					repeatItem.setChecked( true );
				}
			}
		}
		
		return super.onPrepareOptionsMenu( menu );
	}
	
	/**
	 * Runtime-permission answers for codes 1 to 3 set the matching sound when the first result is
	 * granted. The pending request and track are cleared in every case, including codes handed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult( int request, String permissions[],
			int[] grantResults )
	{
		switch ( request )
		{
			case 3:
				// If request is cancelled, the result arrays are empty
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromTrack( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
				
			case 2:
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromTrack( pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
				
			case 1:
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromTrack( pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE );
				}
				break;
				
			default:
				super.onRequestPermissionsResult( request, permissions, grantResults );
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * For an expandable playlist coming back from stopped, an EXPANDED status triggers a new
	 * expansion and a SAVED status a reload accepting files up to 24 hours old; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if ( playlistExpandable )
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio565931_PlaylistManager.getStatus(
					this );
			
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				// The saved playlist may be out of date, so reload it
				loadPlaylist( 86400000L );
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}
	
	/**
	 * Marks that a retained instance was requested; the next onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll position is saved only while dialog 2 is showing with a view; otherwise no scroll
	 * value is stored and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		if ( pendingItem != null )
		{
			outState.putParcelable( GETTING_TRACK_INFO_KEY, pendingItem );
		}
		outState.putString( LAST_BAD_HTML_KEY, lastFailedUrl );
		outState.putBoolean( SHOWING_TRACK_INFO_KEY, showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY );
			}
		}
		outState.putString( TRACK_INFO_TITLE_KEY, trackTitle );
		outState.putString( TRACK_INFO_ALBUM_KEY, trackAlbum );
		outState.putString( TRACK_INFO_ARTIST_KEY, trackArtist );
		outState.putString( TRACK_INFO_YEAR_KEY, trackYear );
		outState.putString( TRACK_INFO_SHOUTCAST_KEY, trackShoutcast );
		outState.putString( TRACK_INFO_DESCRIPTION_KEY, trackDescription );
		outState.putBoolean( START_PROGRESS_PENDING_KEY, refreshProgressPending );
		outState.putBoolean( NEED_REFRESH_ACTION_KEY, refreshNeeded );
		outState.putBoolean( PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable );
		outState.putString( STATUS_TEXT_KEY, statusText );
	}
	
	/**
	 * True for a non-null uri that differs from lastFailedUrl; a null uri gives false.
	 */
	private boolean isNewFailedUrl( String url )
	{
		return url != null && !url.equals( lastFailedUrl );
	}
	
	/**
	 * Binds the player service with a START intent, binds the cache service, registers each of the
	 * three receivers when absent, then refreshes the controls from the current service reference;
	 * onServiceConnected refreshes them again once a binding completes.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType( this );
		
		if ( !serviceBound )
		{
			if ( !bindRequested )
			{
				// Set before binding so a second onStart does not bind again while the connection
				// is pending.
				bindRequested = true;
				Intent bindIntent =
						new Intent(
								"com.Music.CNCO.Offline.audio.action.START",
								null,
								this,
								AudioService.class );
				bindIntent
						.putExtra( "com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0 );
				bindService( bindIntent, playerConnection, Context.BIND_AUTO_CREATE );
			}
		}
		if ( !cacheBound )
		{
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}
		
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.Music.CNCO.Offline.broadcast.STATE_CHANGED" );
			filter.addAction( "com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.Music.CNCO.Offline.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.Music.CNCO.Offline.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.Music.CNCO.Offline.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}
		
		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.Music.CNCO.Offline.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}
		
		if ( playlistReceiver == null )
		{
			IntentFilter filter =
					new IntentFilter( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}
		
		updatePlayerUi();
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding it,
	 * cancels the cache sync, unbinds both services and unregisters the receivers. titleView and
	 * seekBar are dropped so they are looked up again, and the refresh progress is collapsed.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if ( playlistExpandable )
		{
			if ( !Audio565931_PlaylistManager.isSavingOrExpanding( this ) )
			{
				savePlaylist();
			}
		}
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		// Unbinds a connection made or requested, then allows onStart to bind again.
		if ( serviceBound || bindRequested )
		{
			unbindService( playerConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}
		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	/**
	 * bgColor -1 means no swatch colour and leaves the controls' background alone; textColor -1
	 * makes applyToolbarColor use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int bgColor, int textColor )
	{
		if ( bgColor != -1 )
		{
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if ( musicControls != null )
			{
				musicControls.setBackgroundColor( toolbarColor );
			}
		}
		applyToolbarColor( textColor );
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}
	
	/**
	 * Before API 23 (M) system-settings write access comes with installation, so this is true
	 * there; from M it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			canWriteSettings = Settings.System.canWrite( this );
		}
		return canWriteSettings;
	}
	
	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * app. Confirming starts it for result code 50, handled in onActivityResult; declining or
	 * cancelling clears the stored request.
	 */
	private void requestWriteSettingsPermission( final int request, final int trackIndex )
	{
		// Keep the request and track index in case we need to request permission
		pendingPermissionRequest = request;
		pendingTrackIndex = trackIndex;
		
		String message = getString( R.string.write_settings_permission_request );
		showConfirmDialog( message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse( "package:com.Music.CNCO.Offline" ) );
								startActivityForResult( intent,
										50 );
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				} );
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and
	 * for TYPE_RINGTONE a voice-capable device. Each failure shows a toast; success starts
	 * SetRingtoneService with the item, playlist folder and type, and SetRingtoneReceiver listens
	 * for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtoneFromTrack( int trackIndex, int ringtoneType )
	{
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = null;
				if ( playlist.isValidIndex( trackIndex ) )
				{
					audioItem = playlist.getItem( trackIndex );
				}
				
				if ( audioItem != null )
				{
					if ( audioItem.source.isLive() )
					{
						String ringToneTypeName = getRingtoneTypeName( ringtoneType );
						String error = getString(
								R.string.unable_to_set_live_stream,
								ringToneTypeName );
						Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
						return;
					}
					if ( !hasVoiceService()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE )
					{
						int error = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
						return;
					}
					
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.Music.CNCO.Offline.SetRingtoneService.AUDIO_ITEM", audioItem );
					intent.putExtra(
							"com.Music.CNCO.Offline.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder );
					intent.putExtra( "com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			String ringToneTypeName = getRingtoneTypeName( ringtoneType );
			String error = getString(
					R.string.unable_to_set_no_external_storage,
					ringToneTypeName );
			Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * The time view is looked up once and cached.
	 */
	private void setCurrentTime( String position )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( position );
		}
	}
	
	private void setTotalTime( String duration )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( duration );
		}
	}
	
	/**
	 * Makes trackIndex current, then, with a service reference and an adapter item at that index,
	 * hands the whole playlist to the service with a PLAY intent carrying the index. titleView is
	 * cleared so the next title update finds the view again; when not bound the play intent also
	 * binds, since audioService can stay set after onStop unbinds.
	 */
	private void playTrack( int trackIndex )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( trackIndex );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null
				? (AudioItem) adapter.getItem( trackIndex )
				: null;
		if ( audioItem != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.pendingIndex = 0;
				audioService.setAutoPlay( false );
				Intent playIntent =
						new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass() );
				playIntent.putExtra(
						"com.Music.CNCO.Offline.extra.TRACK_INDEX",
						trackIndex );
				startService( playIntent );
				
				titleView = null;
				if ( !serviceBound )
				{
					bindRequested = true;
					bindService( playIntent, playerConnection, BIND_AUTO_CREATE );
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}
	
	/**
	 * True when a service is held and its playlist is this one by isSamePlaylist; the receivers
	 * and skip buttons use it to ignore other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist( audioService.getPlaylist() );
	}
	
	/**
	 * A missing TelephonyManager counts as voice-capable; a device reporting PHONE_TYPE_NONE, such
	 * as a Wi-Fi-only tablet, does not.
	 */
	private boolean hasVoiceService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * color -1 asks for the toolbar theme's text colour; if that theme cannot be resolved,
	 * activeColor keeps its previous value. inactiveColor is the theme's secondary text colour for
	 * activeColor, or activeColor itself without a theme. Play, pause, skip, title and time views
	 * get the active tint; shuffle and repeat get the inactive tint until their update methods
	 * run.
	 */
	private void applyToolbarColor( int color )
	{
		if ( color == -1 )
		{
			// No swatch color yet: derive the control color from the toolbar theme
			int theme =
					ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( theme != 0 )
			{
				color = ThemeUtils.getTextColor(
						ThemeUtils.obtainStyle(
								this,
								theme ) );
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		
		// Inactive color is derived from the active color and the toolbar theme
		inactiveColor = activeColor;
		int theme =
				ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( theme != 0 )
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.obtainStyle(
							this,
							theme ),
					activeColor );
		}
		
		ImageView playView = (ImageView) findViewById( R.id.play );
		if ( playView != null )
		{
			playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseView = (ImageView) findViewById( R.id.pause );
		if ( pauseView != null )
		{
			pauseView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		TextView titleView = (TextView) findViewById( R.id.track_title );
		if ( titleView != null )
		{
			titleView.setTextColor( activeColor );
		}
		TextView currentView = (TextView) findViewById( R.id.time_current );
		if ( currentView != null )
		{
			currentView.setTextColor( activeColor );
		}
		ImageView prevView = (ImageView) findViewById( R.id.prev );
		if ( prevView != null )
		{
			prevView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView nextView = (ImageView) findViewById( R.id.next );
		if ( nextView != null )
		{
			nextView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView shuffleView = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleView != null )
		{
			shuffleView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatView != null )
		{
			repeatView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		TextView totalView = (TextView) findViewById( R.id.time_total );
		if ( totalView != null )
		{
			totalView.setTextColor( activeColor );
		}
	}
	
	private SharedPreferences getPrefs()
	{
		String preferencesName = "com.Music.CNCO.Offline.AudioActivity";
		// This file holds REPEAT_MODE and PLAYLIST_MODE, separately from the getPreferences file
		// used for list position.
		SharedPreferences prefs = getSharedPreferences( preferencesName, Context.MODE_PRIVATE );
		return prefs;
	}
	
	/**
	 * OFF and ALL_TRACKS share the plain repeat icon and differ by tint, inactive versus active;
	 * ONE_TRACK uses the repeat-one icon in the active tint.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
	{
		ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null )
		{
			int color;
			Drawable drawable;
			switch ( repeatMode )
			{
				case OFF:
					drawable = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
					imageView.setImageDrawable( drawable );
					color = inactiveColor;
					imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
					break;
					
				case ONE_TRACK:
					drawable = getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp );
					imageView.setImageDrawable( drawable );
					color = activeColor;
					imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
					break;
					
				case ALL_TRACKS:
					drawable = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
					imageView.setImageDrawable( drawable );
					color = ThemeUtils.resolveColor( this, R.attr.colorPrimary );
					imageView.setColorFilter( color );
					color = activeColor;
					imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
					break;
					
				default:
					drawable = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
					imageView.setImageDrawable( drawable );
					imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores the name
	 * synchronously with commit under REPEAT_MODE. A null or empty message, as the options menu
	 * passes, shows no toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon( repeatMode );
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog( String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}
	
	/**
	 * Reads the stored REPEAT_MODE name, defaulting to OFF; enum valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode. Without a mode from
	 * preferences the playlist's mode is used, then the service's, then OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String mode = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			repeatMode = Playlist.RepeatMode.valueOf( mode );
		}
		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String mode = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			playlistMode = Playlist.ShuffleMode.valueOf( mode );
		}
		if ( playlistMode == null )
		{
			if ( playlist != null )
			{
				playlistMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	/**
	 * Writes to this activity's own preferences: the first fully visible row (0 when none is fully
	 * visible) and, with a playlist, its player state name and current index. Nothing is written
	 * before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );
					if ( playlist != null )
					{
						editor.putString(
								"playerState",
								playlist.playerState.name() );
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt( "currentTrack", currentTrack );
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A fresh playlist with the
	 * same path, modes and id as onCreate's is handed over first through setCurrentPlaylist, then
	 * the EXPAND intent carries the array ids, file name and a request to save afterwards.
	 * Progress stays shown until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
				new Intent(
						"com.Music.CNCO.Offline.Audio565931.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio565931_PlaylistManager.class );
		
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder( this );
		builder.path =
				"Audio565931/playlist_1005917_532887_565931";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadPlaylistMode();
		builder.repeatMode = loadRepeatMode();
		builder.id = getClass().getName();
		
		Audio565931_PlaylistManager.setCurrentPlaylist( builder.build() );
		
		expandIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio565931_track_files );
		expandIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio565931_track_titles );
		expandIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio565931_track_descriptions );
		expandIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio565931_track_types );
		expandIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME );
		
		// Audio has to also request the service to save
		// the expanded playlist
		expandIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true );
		startService( expandIntent );
		
		showRefreshAction();
	}
	
	/**
	 * When the menu item does not exist yet, only the pending flag is set and onCreateOptionsMenu
	 * shows the progress later.
	 */
	private void showRefreshAction()
	{
		// Remember to show the progress once the menu item exists
		refreshProgressPending = refreshItem == null;
		if ( refreshItem != null )
		{
			MenuItemCompat.expandActionView( refreshItem );
		}
	}
	
	/**
	 * Empty text is ignored; otherwise the single toast gets the new text and is shown.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}
	
	/**
	 * Maps RingtoneManager types to display names; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int ringtoneType )
	{
		int ringtoneTypeId = 0;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeId = R.string.alarm_sound;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeId = R.string.ringtone;
				break;
				
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return getString( ringtoneTypeId );
	}
	
	/**
	 * statusText is set even when the view is missing, so saved state and later comparisons see
	 * the latest text.
	 */
	private void setTitleText( String text )
	{
		statusText = text;
		if ( titleView == null )
		{
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( titleView != null )
		{
			titleView.setText( text );
		}
	}
	
	/**
	 * Brings the controls in line with the service. While it plays this playlist the seek bar is
	 * enabled with max set to the duration, the title is refreshed when unset or showing no_track,
	 * positions and durations of -1 show "0:00", and the progress updater is scheduled a second
	 * ahead while playing. Otherwise the controls reset to the idle state. Nothing changes when
	 * the layout has no seek bar.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled( true );
				if ( audioService.hasTrack() )
				{
					seekBar.setMax( audioService.getDuration() );
					// A null titleView marks a stale title, since playTrack and onStop clear it,
					// so the service's now-playing text replaces it.
					if ( titleView == null
							|| statusText == null
							|| statusText.equals( getString( R.string.no_track ) ) )
					{
						setTitleText( audioService.getNowPlayingText() );
					}
					
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						String curTime = TimeFormat.format( position );
						setCurrentTime( curTime );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					
					int duration = audioService.getDuration();
					if ( duration != -1 )
					{
						String totalTime = TimeFormat.format( duration );
						setTotalTime( totalTime );
					}
					else
					{
						setTotalTime( "0:00" );
					}
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}
				
				// Only user drags seek, and only while the service still plays this playlist; the
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress,
							boolean fromUser )
					{
						if ( fromUser )
						{
							if ( audioService != null )
							{
								if ( isPlayingThisPlaylist() )
								{
									audioService.seekTo( progress );
								}
								String curTime = TimeFormat.format( progress );
								setCurrentTime( curTime );
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}
					
					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				} );
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				String curTime = "0:00";
				setCurrentTime( curTime );
				setTotalTime( curTime );
				setTitleText( getString( R.string.no_track ) );
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service is on this
	 * playlist.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( showPause )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and only applies the active tint; other modes reset to
	 * the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton imageButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( imageButton != null )
		{
			Drawable drawable;
			int color;
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					drawable = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
					imageButton.setImageDrawable( drawable );
					color = inactiveColor;
					imageButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
					break;
					
				case SHUFFLE:
					color = activeColor;
					imageButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
					break;
					
				default:
					drawable = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
					imageButton.setImageDrawable( drawable );
					color = inactiveColor;
					imageButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the local playlist and, for SHUFFLE, reshuffles it. The service's playlist
	 * gets the same mode and is reshuffled only when hasSameOrder reports its order differs from
	 * the local one, or when there is no local playlist. The mode name is committed under
	 * PLAYLIST_MODE and an optional toast shown.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() :
				null;
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				if ( playlist != null ?
						!servicePlaylist.hasSameOrder( playlist ) :
						true )
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon( shuffleMode );
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}
	
	/**
	 * Collapses the refresh progress if the item exists and cancels any pending request to show
	 * it.
	 */
	private void hideRefreshAction()
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.collapseActionView( refreshItem );
		}
		refreshProgressPending = false;
	}
	
	/**
	 * Creates the adapter on first use or gives the existing one the new playlist, scrolls to the
	 * saved row, then handles auto-play. A request plays only when the service is stopped, or
	 * paused on a different playlist; for example track 3 requested while the service is paused on
	 * this same playlist is not played. The request is cleared either way.
	 */
	private void refreshAdapter()
	{
		if ( recyclerView == null )
		{
			return;
		}
		
		if ( recyclerView.getAdapter() == null )
		{
			RecyclerView.Adapter adapter = new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio565931 );
			
			recyclerView.setAdapter( adapter );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}
		if ( playlist != null )
		{
			if ( audioService != null )
			{
				if ( autoPlayTrack >= 0 )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist( servicePlaylist );
					if ( audioService.isStopped()
							|| ( audioService.isPaused() && !isCurrentPlaylist ) )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist( servicePlaylist );
					if ( audioService.isStopped()
							|| ( audioService.isPaused() && !isCurrentPlaylist ) )
					{
						int trackIndex = 0;
						
						playTrack( trackIndex );
					}
					
					autoPlayPending = false;
				}
			}
		}
	}
	
	/**
	 * The blinker may have left the time hidden, so it is made visible after stopping.
	 */
	void stopBlinking()
	{
		if ( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}
	
	// Marks the track-info lookup finished and starts the info view at its top.
	void resetTrackInfo()
	{
		pendingTrackInfoTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}
	
	/**
	 * Asks the manager to load PLAYLIST_FILENAME with the given maximum age in milliseconds; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent loadIntent =
				new Intent(
						"com.Music.CNCO.Offline.Audio565931.PlaylistManager.action.LOAD",
						null,
						this,
						Audio565931_PlaylistManager.class );
		loadIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME );
		loadIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis );
		startService( loadIntent );
	}
	
	/**
	 * The playlist is placed in the manager's shared slot before the SAVE intent starts, so it is
	 * there when the manager handles the intent.
	 */
	private void savePlaylist()
	{
		Intent saveIntent =
				new Intent(
						"com.Music.CNCO.Offline.Audio565931.PlaylistManager.action.SAVE",
						null,
						this,
						Audio565931_PlaylistManager.class );
		saveIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME );
		
		Audio565931_PlaylistManager.setCurrentPlaylist( playlist );
		
		startService( saveIntent );
	}
	
	/**
	 * Hands newPlaylist to the service while keeping its current track. If the service's playlist
	 * differs from the activity's playlist but has the same identity, its current index is kept
	 * when it still points at the service's current item; otherwise the item is searched in
	 * newPlaylist, first as an item, then by URL. Example: the service plays "b.mp3" at index 4
	 * and the new list has it at 2, so 2 becomes current. A service playlist of another identity
	 * leaves the service untouched.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepareCompare();
				if ( !servicePlaylist.isEqualTo( playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}
					int playlistPosition = servicePlaylist.getCurrentIndex();
					if ( playlistPosition == -1
							|| !AudioItem.sameTrack(
									servicePlaylist.getItem( playlistPosition ),
									audioService.getCurrentItem() ) )
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if ( serviceItem != null )
						{
							playlistPosition = newPlaylist.indexOf( serviceItem );
							if ( playlistPosition == -1 )
							{
								// See if the URIs match
								playlistPosition = newPlaylist.indexOf( serviceItem.url );
							}
						}
						else
						{
							playlistPosition = -1;
						}
					}
					if ( newPlaylist.isValidIndex( playlistPosition ) )
					{
						newPlaylist.setCurrentIndex( playlistPosition );
					}
				}
				// The service's playback state is copied onto the new playlist whenever the
				// service had a playlist, even when the two were equal.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.pendingIndex = 0;
		}
	}
	
	/**
	 * Shows dialog 2 for a fetched item. The pending fields are cleared at once and the UI work is
	 * posted to the main-thread handler. With real ShoutcastInfo (not null and not the shared
	 * empty instance) the title gains the song title after a blank line and a five-line summary of
	 * status, listeners, peak, maximum and bitrate is built; artist, album and year are always
	 * blanked and the description comes from the item.
	 */
	void showTrackInfo( final AudioItem item, final ShoutcastInfo data )
	{
		pendingTrackInfoTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				public void run()
				{
					removeDialog( 3 );
					String shoutCast;
					if ( data != null && data != ShoutcastInfo.empty() )
					{
						String separator = System.getProperty( "line.separator" );
						if ( data.getSongTitle().length() > 0 )
						{
							trackTitle = item.title + separator + separator
									+ data.getSongTitle();
						}
						else
						{
							trackTitle = item.title;
						}
						
						String status =
								getString(
										data.online != 0 ? R.string.metadata_status_online
												: R.string.metadata_status_offline );
										
						String listeners =
								getString(
										R.string.metadata_current_listeners,
										data.currentListeners,
										data.uniqueListeners );
						String peak =
								getString( R.string.metadata_peak_listeners,
										data.peakListeners );
						String max =
								getString( R.string.metadata_max_listeners,
										data.maxListeners );
						String bitrate =
								getString( R.string.metadata_bitrate, data.bitrate );
						shoutCast = status + separator
								+ listeners + separator
								+ peak + separator
								+ max + separator
								+ bitrate;
					}
					else
					{
						trackTitle = item.title;
						shoutCast = "";
					}
					trackShoutcast = shoutCast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
				}
			} );
		}
	}
	
	/**
	 * Ignores every player broadcast while the service is not playing this playlist. STATE_CHANGED
	 * maps the state name to PlaybackState, updates buttons, title, seek bar and blinking time,
	 * then redraws the list; the other actions update the position or the now-playing title, or
	 * show an error message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( !isPlayingThisPlaylist() )
			{
				return;
			}
			
			if ( "com.Music.CNCO.Offline.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.Music.CNCO.Offline.extra.STATE" );
				
				// PlaybackState.valueOf throws when the STATE extra is missing or not a state
				// name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( state );
				switch ( playbackState )
				{
					// A paused track makes the current time blink.
					case Paused:
						updatePlayPauseButtons( false );
						if ( blinker != null )
						{
							blinker.start();
						}
						break;
						
					case Preparing:
						if ( audioService != null )
						{
							setTitleText( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						
						setCurrentTime( "0:00" );
						break;
						
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
						
					case Stopped:
						if ( seekBar == null )
						{
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updatePlayPauseButtons( false );
						stopBlinking();
						// A stopped player blanks the title unless it already shows no_track.
						if ( statusText != null
								&& !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTitleText( "" );
						}
						break;
						
					default:
						break;
				}
				
				// Ask the adapter to refresh the state of whatever is playing
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.Music.CNCO.Offline.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int position =
							intent.getIntExtra(
									"com.Music.CNCO.Offline.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					String formatPosition = TimeFormat.format( position );
					setCurrentTime( formatPosition );
				}
			}
			else if ( "com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlaying =
						intent.getStringExtra(
								"com.Music.CNCO.Offline.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track; real text arriving while the service is stopped and a
				// title is shown is blanked instead.
				if ( nowPlaying == null || nowPlaying.length() == 0 )
				{
					nowPlaying = getString( R.string.no_track );
				}
				else if ( audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals( getString( R.string.no_track ) ) )
				{
					nowPlaying = "";
				}
				setTitleText( nowPlaying );
			}
			else if ( "com.Music.CNCO.Offline.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.Music.CNCO.Offline.broadcast.ERROR".equals( action ) )
			{
				String message = intent.getStringExtra( "com.Music.CNCO.Offline.extra.ERROR_MESSAGE" );
				if ( message != null )
				{
					setTitleText( message );
				}
			}
		}
	}
	
	/**
	 * Reconciles cache records of every playlist track off the main thread, reading fields through
	 * activity, which must be set before execute. Kept items whose file is gone or whose
	 * persistent cache is off are marked not downloaded; DOWNLOADED items are marked downloaded
	 * when the file exists and persistence is allowed, else reset to NONE. With a service, queued
	 * items download when auto-download is on, stale PLAYING or STREAMING records become STOPPED,
	 * and the current track gets STREAMING, PLAYING or PAUSED. The result says whether anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio565931 activity;
		
		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean saveNeeded = false;
			if ( activity.playlist != null && activity.cacheService != null )
			{
				boolean allowPersistentCache =
						CachePolicy.isPersistentCacheEnabled();
				boolean allowBackgroundDownloads =
						CachePolicy.autoDownload();
				if ( activity.audioService != null )
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService
							.getPlaylist() );
					AudioItem currentTrack = isCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for ( int index = 0; index < count; index++ )
					{
						if ( isCancelled() )
						{
							break;
						}
						AudioItem item = activity.playlist.getItem( index );
						if ( item != null )
						{
							String uri = item.url;
							boolean isCurrent = item.matches( currentTrack );
							if ( activity.cacheService.isTracked( uri ) )
							{
								CacheItem cacheItem = activity.cacheService.getItem( uri );
								if ( cacheItem.keep )
								{
									// A file counts as present only with persistent caching
									// allowed, a non-empty file name, and the file existing at the
									// cache service's path.
									boolean present = allowPersistentCache
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists();
									if ( !present )
									{
										activity.cacheService.setItemDownloaded( uri, false );
										saveNeeded = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean present = allowPersistentCache && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists();
									if ( present )
									{
										activity.cacheService.setItemDownloaded( uri, true );
									}
									else
									{
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
									}
									saveNeeded = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Background downloads restart only for queued, cacheable,
								// non-live items.
								if ( allowBackgroundDownloads
										&& state == CacheItem.CacheState.QUEUED )
								{
									if ( item.isCacheable() && !item.source.isLive() )
									{
										activity.cacheService.download( item.url );
									}
								}
								else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
								{
									// Only the current track of this playlist may stay in a
									// playing or streaming state.
									if ( !( isCurrentPlaylist && isCurrent ) )
									{
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
										saveNeeded = true;
									}
								}
							}
							if ( isCurrentPlaylist && isCurrent )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
										saveNeeded = true;
									}
									else
									{
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
										saveNeeded = true;
									}
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.cacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
									saveNeeded = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; the continue statements skip
					// items whose record needs no change.
					int count = activity.playlist.size();
					for ( int index = 0; index < count; index++ )
					{
						if ( isCancelled() )
						{
							break;
						}
						AudioItem item = activity.playlist.getItem( index );
						if ( item != null )
						{
							String uri = item.url;
							if ( activity.cacheService.isTracked( uri ) )
							{
								CacheItem cacheItem = activity.cacheService.getItem( uri );
								if ( cacheItem.keep )
								{
									boolean present = allowPersistentCache && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists();
									if ( present )
									{
										continue;
									}
									activity.cacheService.setItemDownloaded( uri, false );
									saveNeeded = true;
								}
								else
								{
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									{
										continue;
									}
									boolean persistent = allowPersistentCache && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists();
									if ( persistent )
									{
										// only set this to be persistent if the user still wants
										// a persistent cache
										activity.cacheService.setItemDownloaded( uri, true );
									}
									else
									{
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
									}
									saveNeeded = true;
								}
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
			}
			return new Boolean( saveNeeded );
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean saveNeeded = (Boolean) result;
			// Runs on the main thread; a cancelled task or an unchanged cache leaves the list
			// alone.
			if ( !isCancelled() && saveNeeded && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// A missing type extra defaults to 1, RingtoneManager.TYPE_RINGTONE; any type
			// getRingtoneTypeName does not handle makes it throw.
			int type = intent.getIntExtra( "com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 1 );
			
			if ( "com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				Toast.makeText( Audio565931.this, getString( R.string.sound_set, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
			}
			else if ( "com.Music.CNCO.Offline.SetRingtoneService.ERROR".equals( action ) )
			{
				Toast.makeText( Audio565931.this, getString( R.string.unable_to_set_sound, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, reapply stored modes, sync it into
	 * the service and rebind the list; LOADED also saves it back and refreshes the player UI,
	 * while EXPANDED hides the refresh progress. NOT_LOADED starts an expansion from resources,
	 * and an ERROR hides progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the swap, so it compares the service with the old playlist; a
				// service without a playlist counts as current.
				boolean isCurrentPlaylist = audioService != null
						&& ( audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newPlaylist = Audio565931_PlaylistManager
						.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					
					refreshAdapter();
					updateShuffleIcon( loadPlaylistMode() );
					updateRepeatIcon( loadRepeatMode() );
					savePlaylist();
					if ( isCurrentPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.pendingIndex = 0;
					}
					
					updatePlayerUi();
					if ( audioService != null && isPlayingThisPlaylist() )
					{
						if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
						{
							if ( blinker != null )
							{
								blinker.start();
							}
						}
					}
				}
				
			}
			else if ( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
			}
			else if ( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals( action ) )
			{
				boolean isCurrentPlaylist = audioService != null
						&& ( audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newPlaylist = Audio565931_PlaylistManager
						.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					
					refreshAdapter();
					updateShuffleIcon( loadPlaylistMode() );
					updateRepeatIcon( loadRepeatMode() );
					if ( isCurrentPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.pendingIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status =
						intent.getStringExtra(
								"com.Music.CNCO.Offline.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					// valueOf throws for a status name that is not a PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Each run flips the current-time view between shown and hidden; it starts on pause, and
	 * stopBlinking ends it with the view shown.
	 */
	private Blinker blinker = new Blinker(
			new Runnable()
			{
				@Override
				public void run()
				{
					
					if ( currentTimeView != null )
					{
						currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
						blinkVisible = !blinkVisible;
					}
				}
			} );
	/**
	 * Refreshes the seek bar and time once, then reposts itself a second later while the service
	 * plays; it ends when playback stops or the service or seek bar reference is gone. A position
	 * of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						String curTime = TimeFormat.format( position );
						setCurrentTime( curTime );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};
	
	/**
	 * The service comes from the binder's reference, whose get() can return null, so later steps
	 * check it. A non-empty service playlist with the same identity replaces the local one so both
	 * share one object; otherwise the service gets the local playlist. A waiting auto-play request
	 * then plays, and the shuffle and repeat icons are set from preferences. Without a local
	 * playlist yet, auto-play waits for refreshAdapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			updatePlayerUi();
			
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
				{
					if ( blinker != null )
					{
						blinker.start();
					}
				}
			}
			
			if ( playlist != null )
			{
				if ( audioService != null )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( servicePlaylist != null &&
							servicePlaylist.size() != 0 )
					{
						boolean match = playlist.isSamePlaylist( servicePlaylist );
						if ( match )
						{
							playlist = servicePlaylist;
							audioService.pendingIndex = 0;
							audioService.setAutoPlay( false );
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.setPlaylist( servicePlaylist );
							}
						}
					}
					else
					{
						audioService.setPlaylist( playlist );
						audioService.pendingIndex = 0;
						audioService.setAutoPlay( false );
					}
					
					if ( autoPlayTrack >= 0 )
					{
						playTrack( autoPlayTrack );
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if ( autoPlayPending )
					{
						playTrack( 0 );
						autoPlayPending = false;
					}
				}
			}
			
			Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
			updateShuffleIcon( shuffleMode );
			updateRepeatIcon( loadRepeatMode() );
			
		}
		
		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
		
	};
	/**
	 * Points the cache service at CACHE_FILENAME, merges Audio565931_cache.dat into it, and starts
	 * a CacheSyncTask for this activity whose result redraws the list when records changed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCacheFile( CACHE_FILENAME );
			cacheService.loadAndMerge( "Audio565931_cache.dat" );
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio565931.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the flag and session are reset; cacheService keeps its reference.
			cacheBound = false;
			cacheSession = null;
		}
	};
}
