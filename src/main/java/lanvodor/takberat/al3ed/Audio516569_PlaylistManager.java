/*
 * Loads, expands and saves the shared current playlist on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the LOAD, EXPAND and
 * SAVE actions. LOAD reads a file through Playlist.PlaylistLoader. EXPAND builds a new playlist
 * from four string-array resources through Playlist.PlaylistExpander. Either result replaces the
 * static currentPlaylist, which SAVE writes back to a file. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so the static helpers can report progress to other
 * components. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the
 * loader and expander the worker may be using.
 */
package lanvodor.takberat.al3ed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio516569_PlaylistManager
  extends IntentService
{
  /**
   * Shared across service instances and with readers through getCurrentPlaylist. It is replaced
   * after a successful load or expansion, and by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by a CANCEL intent and read on the worker thread. Once set it stays
   * true for this instance, so a later LOAD ends as CANCELLED_LOADING and a later EXPAND as
   * CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  /**
   * Replaced for each load, save or expansion. They are volatile because onStartCommand and
   * onDestroy reach them from the main thread to cancel work.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio516569_PlaylistManager()
  {
    super("Audio516569_PlaylistManager");
  }

  /**
   * Returns null on a stale, missing or unreadable file, or when the loader is still running or
   * has failed. A maxAgeMillis of 0 or less skips the age check. A negative age counts as stale.
   * Example: with a limit of DAY_IN_MILLIS, a file saved 25 hours ago is STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // A new loader for each call lets a CANCEL intent reach the load in progress.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before loading, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // If the loader is still running or ended FAILED, null is returned and the status stays
        // LOADING. onHandleIntent turns a still-running loader into CANCELLED_LOADING.
        if ((!this.loader.isRunning()) && (this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED))
        {
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.loader, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent stores it in currentPlaylist
          // and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // its own status.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Writes the playlist through a PlaylistLoader to a private file, then broadcasts PLAYLIST_SAVED
   * with the file name. A null playlist, a null or empty name, or any IOException ends as
   * ERROR_SAVING with an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        Playlist.PlaylistLoader saver = this.loader;
        // The saver's state tracks the write: SAVING while writing, SAVED once write returns, and
        // FAILED on an exception.
        saver.state = Playlist.PlaylistLoader.LoadState.SAVING;
        DataOutputStream outputStream = null;
        try
        {
          // MODE_PRIVATE overwrites any existing file.
          outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
          saver.write(outputStream);
          saver.state = Playlist.PlaylistLoader.LoadState.SAVED;
        }
        catch (IOException e)
        {
          saver.state = Playlist.PlaylistLoader.LoadState.FAILED;
          // Rethrown so that the outer catch reports ERROR_SAVING after the stream is closed.
          throw e;
        }
        finally
        {
          // An IOException from flush or close also reaches the outer catch. A completed write can
          // therefore still end as ERROR_SAVING. The stream is closed even when flush fails.
          if (outputStream != null)
          {
            try
            {
              outputStream.flush();
            }
            finally
            {
              outputStream.close();
            }
          }
        }
        // SAVED is recorded only after the stream is flushed and closed without error.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached by invalid arguments and by any IOException from the write, flush or close.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the field and the persisted copy. commit writes synchronously, so other components
   * read the new status before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("lanvodor.takberat.al3ed.Audio516569.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Each action string is this prefix followed by "action." and the action name.
   */
  public static String getActionPrefix()
  {
    return "lanvodor.takberat.al3ed.Audio516569.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, or UNKNOWN if none was ever written. valueOf requires the stored
   * text to be a constant name, which setStatus guarantees.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("lanvodor.takberat.al3ed.Audio516569.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  /**
   * A maximum age of 0 turns the age check off. When the extra is absent, a one-day limit applies
   * instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.action.LOAD", null, context, Audio516569_PlaylistManager.class);
    intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * LOADING does not count as busy here. EXPANDING counts as both busy and loading.
   */
  static boolean isBusy(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaved(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.SAVED;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The status comes from the field, so callers set it first. File name and playlist id are added
   * only when they are not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, because every result path ends in a broadcast through
    // it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Only a loader in LOADING or SAVING state is marked CANCELLED, and not while the status is
    // SAVING. An expander is cancelled only while PREPARING or EXPANDING.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.PlaylistLoader.LoadState.LOADING) || (this.loader.state == Playlist.PlaylistLoader.LoadState.SAVING))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING) || (this.expander.state == Playlist.PlaylistExpander.ExpandState.PREPARING))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is recorded before the name is checked, so an empty name goes through LOADING to
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME");
      // 24 hours, used when the extra is absent.
      long maxAgeMillis = intent.getLongExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // A cancelled expander left from an earlier EXPAND in this instance also makes the load
      // report as cancelled.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isRunning())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
      // when the loader failed.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The playlist is read once, so a concurrent setCurrentPlaylist does not change the source
      // of this expansion.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each of the four extras must name a string-array resource; absent extras default to 0.
      int filesResId = intent.getIntExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null file name passes this test and is then rejected in savePlaylist, ending as
      // ERROR_SAVING. Only an empty name skips saving here.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        expandedPlaylist = null;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander starts from the playlist's id and source. Its name, description, type and
          // extra are copied before expand runs.
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.name = playlist.name;
            this.expander.description = playlist.description;
            this.expander.type = playlist.type;
            this.expander.extra = playlist.extra;
            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A cancellation during expansion overrides a playlist that was built anyway.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told before currentPlaylist is replaced and before the broadcast.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // The status moves on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again only when its arguments are valid.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancelling is handled in onStartCommand
    "lanvodor.takberat.al3ed.Audio516569.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so cancellation reaches a worker
    // that is already busy. The CANCEL intent is still passed to super and later reaches
    // onHandleIntent, which takes no action on it.
    if ((intent != null) && ("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
