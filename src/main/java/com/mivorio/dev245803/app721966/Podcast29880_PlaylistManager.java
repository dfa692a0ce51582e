/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. The playlist being worked on lives in a static
 * field that callers read and replace through getPlaylist and setPlaylist; a successful LOAD or
 * EXPAND replaces it. Every status change is written to private shared preferences as well as to a
 * field, so the static status checks work from any ContextWrapper even when no service instance
 * exists. A CANCEL intent acts in onStartCommand on the main thread, flagging the in-flight file
 * or builder, and the worker reports the cancellation once its current call returns.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast29880_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers through getPlaylist
	 * and setPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Only ever set to true, so it stays true for the rest of this instance.
	 */
	private volatile boolean						cancelled;
	/**
	 * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast read
	 * this field, so setStatus must run before either.
	 */
	private volatile PlaylistStatus					status		= PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark an in-flight load or save as
	 * cancelled.
	 */
	private volatile Playlist.PlaylistFile			playlistFile;
	private volatile Playlist.PlaylistBuilder		expandTask;


	/**
	 * The name passed to the superclass names the worker thread.
	 */
	public Podcast29880_PlaylistManager()
	{
		super( "Podcast29880_PlaylistManager" );
	}

	static boolean isExpanding( final ContextWrapper context )
	{
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts because an EXPAND request with the save extra goes on to call savePlaylist.
	 */
	static boolean isSavingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the stored playlist only if it loaded without error or cancellation and is fresh
	 * enough; otherwise returns null. The status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
	 * is left unchanged when the file reports cancellation or an error without throwing.
	 */
	private Playlist loadPlaylist( final String playlistFilename, final long maxAgeMs )
	{
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();

		if ( this.playlistFile != null )
		{
			try
			{
				// Age is measured from before the load starts. With the default maxAgeMs of
				// 86400000 (one day), a file stamped 90000000 ms before now gives age above the
				// limit, so STALE and null.
				final long now = System.currentTimeMillis();
				this.playlistFile.load( this, playlistFilename );

				if ( !this.playlistFile.isCancelled() && !this.playlistFile.hasError() )
				{
					// A negative age, from a timestamp later than now, fails the age >= 0 test and
					// counts as stale unless maxAgeMs is zero or negative.
					final long age = now - this.playlistFile.timestamp;

					// a non-positive max age means the saved playlist never goes stale
					if ( maxAgeMs <= 0 || ( age >= 0 && age <= maxAgeMs ) )
					{
						playlist = this.playlistFile.getPlaylist( this );
						this.setStatus( PlaylistStatus.FRESH );
					}
					else
					{
						this.setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch ( final FileNotFoundException e )
			{
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name;
	 * setStatus only ever stores name(), so values round-trip.
	 */
	static PlaylistStatus getStatus( final ContextWrapper cw )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = cw.getSharedPreferences( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager", MODE_PRIVATE );

		if ( sharedPrefs != null && sharedPrefs.contains( "STATUS" ) )
		{
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() )
					);
		}

		return status;
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	static void setPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success ends with SAVED and a
	 * PLAYLIST_SAVED broadcast; bad arguments or an IOException end with ERROR_SAVING and an error
	 * broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			this.setStatus( PlaylistStatus.SAVING );
			this.playlistFile = new Playlist.PlaylistFile( playlist );

			if ( this.playlistFile == null )
			{
				return;
			}

			try
			{
				playlistFile.save( this, filename );
				this.setStatus( PlaylistStatus.SAVED );

       			final Intent intent = new Intent();
   				intent.setAction( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_SAVED" );
   				intent.addCategory( Intent.CATEGORY_DEFAULT );
   				intent.putExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename );
   				this.sendBroadcast( intent );
   				// Returning here skips the ERROR_SAVING tail that every other path reaches.
   				return;
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
			}
		}

		this.setStatus( PlaylistStatus.ERROR_SAVING );
		this.broadcastError( filename, null );
	}

	private void setStatus( final PlaylistStatus status )
	{
		this.status = status;
		final SharedPreferences sharedPrefs = this.getSharedPreferences( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager", MODE_PRIVATE );

		if ( sharedPrefs != null )
		{
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			
			if ( sharedPrefsEditor != null )
			{
				sharedPrefsEditor.putString( "STATUS", status.name() );
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the error status first. Null
	 * filename or playlist id is simply left out of the intent.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS", status.name() );

		if ( filename != null )
		{
			intent.putExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename );
		}

		if ( playlistId != null )
		{
			intent.putExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		this.sendBroadcast( intent );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A file operation is not marked cancelled while the status is SAVING, so an in-progress
		// save is left to finish.
		if ( this.status != PlaylistStatus.SAVING && this.playlistFile != null && ( this.playlistFile.isRunning() || this.playlistFile.isPending() ) )
		{
			this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if ( this.expandTask != null && ( this.expandTask.isRunning() || this.expandTask.isPending() ) )
		{
			this.expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.action.LOAD".equals( action ) )
			{
				this.setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME" );
				// The default maximum age of 86400000 ms is 24 hours.
				final long maxAgeMs = intent.getLongExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				Playlist playlist = null;

				if ( filename == null || "".equals( filename ) )
				{
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( filename, null );
				}
				else
				{
					playlist = this.loadPlaylist( filename, maxAgeMs );

					// The cancelled flag and an expand builder from an earlier EXPAND in this
					// instance also count, so a load that follows any CANCEL in the same instance
					// is reported as cancelled.
					if ( cancelled || ( this.playlistFile != null && this.playlistFile.isCancelled() )
							|| ( this.expandTask != null && this.expandTask.isCancelled() ) )
					{
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getPlaylist get the loaded one.
							currentPlaylist = playlist;
							loadedIntent.putExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename );
							this.sendBroadcast( loadedIntent );
						}
					}
					else
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING.
						loadedIntent.putExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS", status.name() );
						loadedIntent.putExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename );
						this.sendBroadcast( loadedIntent );
					}
				}
			}
			else if ( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.action.EXPAND".equals( action ) )
			{
				this.setStatus( PlaylistStatus.EXPANDING );
				final Playlist oldPlaylist = Podcast29880_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;

				if ( oldPlaylist == null )
				{
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				}
				else
				{
					final String oldPlaylistId = oldPlaylist.id;
					// Each resource id defaults to 0, so the sender must supply all four for
					// getStringArray to find the arrays.
					final int stringArrayIdFiles = intent.getIntExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int stringArrayIdTitles = intent.getIntExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int stringArrayIdDescriptions = intent.getIntExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int stringArrayIdTrackTypes = intent.getIntExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String filename = intent.getStringExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME" );
					// A null filename passes the empty-string test, so save can be true;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean save = !"".equals( filename ) && intent.getBooleanExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					Resources res = null;

					if ( this.cancelled )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, oldPlaylist.id );
					}
					else if ( oldPlaylist != null && ( res = this.getResources() ) != null && ( this.expandTask =
							new Playlist.PlaylistBuilder( oldPlaylist.id, oldPlaylist.name ) ) != null )
					{
						final String[] files = res.getStringArray( stringArrayIdFiles );
						final String[] titles = res.getStringArray( stringArrayIdTitles );
						final String[] descriptions = res.getStringArray( stringArrayIdDescriptions );
						final String[] trackTypes = res.getStringArray( stringArrayIdTrackTypes );

						// carry the playlist's properties over to the expanded playlist
						final Playlist.PlaylistBuilder builder = this.expandTask;
						builder.author = oldPlaylist.author;
						builder.link = oldPlaylist.link;
						builder.description = oldPlaylist.description;
						builder.imageUrl = oldPlaylist.imageUrl;
						builder.activityClassName = oldPlaylist.ownerClassName;

						expandedPlaylist = builder.addTracks(
								files,
								titles,
								descriptions,
								trackTypes
								).build();
					}

					// The id is taken before building because the static playlist may change while
					// the builder runs.
					if ( this.status == PlaylistStatus.CANCELLED_EXPANDING )
					{
						// already reported before building began
					}
					else if ( this.expandTask != null && this.expandTask.isCancelled() == true )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, oldPlaylistId );
					}
					else if ( expandedPlaylist != null )
					{
						this.setStatus( PlaylistStatus.EXPANDED );
						if ( expandedPlaylist != null )
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The expanded playlist becomes current before the broadcast and
							// before any save, so a SAVE request handled afterwards writes it.
							currentPlaylist = expandedPlaylist;
							loadedIntent.putExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							this.sendBroadcast( loadedIntent );
						}
						if ( save )
						{
							// savePlaylist moves the status on from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING.
							this.savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, oldPlaylistId );
					}
				}
			}
			else if ( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.action.SAVE".equals( action ) )
			{
				this.setStatus( PlaylistStatus.SAVING );
				final Playlist playlist = Podcast29880_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra( "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME" );
				this.savePlaylist( playlist, filename );
			}
			else if ( "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// takes effect while the worker is still busy with an earlier intent.
		if ( intent != null && "com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
		{
			this.cancelled = true;

			if ( this.playlistFile != null )
			{
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}

			if ( this.expandTask != null )
			{
				this.expandTask.cancel();
			}

			// The service stops itself once the queued intents, this one included, are handled.
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
