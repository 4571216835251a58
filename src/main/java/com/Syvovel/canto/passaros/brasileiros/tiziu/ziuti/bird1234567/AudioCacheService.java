/*
 * Keeps a map of audio cache entries, tracking each file's status, path and completion, and runs
 * downloads, deletions and the saving and loading of that map through other services. Work is
 * handed off by starting FileDownloader, AudioCacheSaver and AudioCacheLoader with intents. Their
 * results come back as broadcasts caught by the three inner receivers, which update the map and
 * rebroadcast AudioCache events. Status changes on the map go out as a STATUS_CHANGE broadcast and
 * to an optional external listener. Switching caches saves the loaded map first and loads the new
 * file only after the saver reports back.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore itself so bound clients can use the service as a store; each store
 * method forwards to whichever map is current in the cache field.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Replaced wholesale when AudioCacheLoader returns a map, and set to null in onDestroy, so
     * every delegating method checks it for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * External observer; the listener attached to the map forwards to whatever this field holds
     * when a status changes, so it can be set or cleared at any time.
     */
    private CacheListener listener;
    /**
     * Name of the cache file whose contents are in the map; set only on a successful load and
     * saved under this name on switch or destroy.
     */
    private String loadedFileName = "";
    // cache file to load once the current cache has been saved
    private String pendingFileName = "";
    /**
     * isSaving and savingFileName describe the one save in flight; the saver receiver ignores
     * replies whose filename differs from savingFileName.
     */
    private boolean isSaving;
    private String savingFileName;
    /**
     * Loading counterpart of the saving pair; a LOADED reply is applied only when its filename
     * equals loadingFileName, so late replies for older requests are dropped.
     */
    private boolean isLoading;
    private String loadingFileName;
    private final Handler handler = new Handler();
    /**
     * Each receiver is registered once in onCreate, guarded by a null check, and unregistered and
     * cleared in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * From Android 13 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps other
     * apps from delivering broadcasts to these receivers, while older versions fall back to the
     * two-argument form.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Does nothing for an empty name, a missing map, or a save of the same file already in flight,
     * so repeated requests don't start the saver twice.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFileName)) {
            return;
        }

        Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
        // The whole map travels in the intent as a Parcelable, so the saver works on its own copy
        // taken at this moment; the cast assumes the current store is an AudioCacheMap.
        saveCacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saveCacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME", filename);
        // The flags are set before the saver starts so the SAVED, CANCELLED or ERROR reply can be
        // matched to this request.
        isSaving = true;
        savingFileName = filename;
        startService(saveCacheIntent);
    }

    /**
     * The status is sent as its enum name, so listeners must turn it back with CacheState.valueOf.
     */
    final void sendStatusBroadcast(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATUS", status.name());
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE extra, so receivers cannot tell which file failed;
     * paths with a message build their own ERROR intent.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; the FILENAME extra lets receivers tell which
     * cache file was affected.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * The read methods below return a neutral value (empty item, empty string, false or NONE) when
     * there is no map, as after onDestroy.
     */
    @Override
    public final CacheItem getItem(String filename) {
        return (cache != null ? cache.getItem(filename) : CacheItem.empty());
    }

    @Override
    public final String getDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }

    /**
     * Stored here rather than on the map, because the map can be replaced by a load; the map's own
     * listener forwards to this field.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The write methods below are silently ignored when there is no map.
     */
    @Override
    public final void setSize(String filename, int size) {
        if (cache != null) {
            cache.setSize(filename, size);
        }
    }

    @Override
    public final void setItem(String filename, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItem(filename, size, status);
        }
    }

    @Override
    public final void setStatus(String filename, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    @Override
    public final void setPath(String filename, String path) {
        if (cache != null) {
            cache.setPath(filename, path);
        }
    }

    @Override
    public final void setComplete(String filename, boolean complete) {
        if (cache != null) {
            cache.setComplete(filename, complete);
        }
    }

    @Override
    public final boolean isAvailable(String filename) {
        return (cache != null ? cache.isAvailable(filename) : false);
    }

    @Override
    public final boolean isCached(String filename) {
        return (cache != null ? cache.isCached(filename) : false);
    }

    @Override
    public final CacheItem.CacheState getStatus(String filename) {
        return (cache != null ? cache.getStatus(filename) : CacheItem.CacheState.NONE);
    }

    @Override
    public final String getPath(String filename) {
        return (cache != null ? cache.getPath(filename) : "");
    }

    @Override
    public final String getSource(String filename) {
        return (cache != null ? cache.getSource(filename) : "");
    }

    @Override
    public final String getTempPath(String filename) {
        return (cache != null ? cache.getTempPath(filename) : "");
    }

    /**
     * Same guards as saveCache: an empty name, a missing map, or a load of the same file already
     * in flight returns at once.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFileName)) {
            return;
        }

        Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
        loadCacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME", filename);
        isLoading = true;
        loadingFileName = filename;
        startService(loadCacheIntent);

        // A load of the pending file clears it so the saver receiver won't start a second load of
        // the same file.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    // Saves the loaded cache first, then loads the requested one once saving is done
    public final void switchCache(String filename) {
        // Expects a non-null name; an empty name is ignored.
        if (filename.length() <= 0) {
            return;
        }

        // With a cache already loaded, a different name is queued and the loaded cache is saved;
        // the saver receiver then loads the queued name. Example: with a.dat loaded,
        // switchCache("b.dat") saves a.dat, and on SAVED the service loads b.dat.
        if (!(loadedFileName == null || loadedFileName.length() == 0)) {
            if (!filename.equals(loadedFileName)) {
                pendingFileName = filename;
                saveCache(loadedFileName);
            }
            else {
                // Asking for the cache already loaded cancels any switch still waiting for a save.
                pendingFileName = "";
            }
        }
        else {
            // Nothing loaded yet, so there is nothing to save and the load starts at once.
            loadCache(filename);
        }
    }

    /**
     * Returns true when the file is already cached on disk or the download was handed to
     * FileDownloader, and false for bad input, a missing map or no storage.
     */
    public final boolean download(String file, boolean overwrite, boolean autoPlay) {
        boolean isStarted = false;

        if (cache != null && file != null && file.length() > 0) {
            // Only a cache entry whose file still exists is reused; if the entry is marked cached
            // but the file is gone, control falls through and the file is downloaded again.
            if (!overwrite && cache.isCached(file)) {
                String path = cache.getPath(file);
                if (new File(path).exists()) {
                    cache.setStatus(file, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", file);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TO_PATH", path);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // Storage availability decides whether the download starts and is also the return
            // value.
            isStarted = CachePolicy.isStorageAvailable();

            if (isStarted) {
                // The item is marked QUEUED first; FileDownloader's DOWNLOADING broadcast later
                // moves it to DOWNLOADING.
                cache.setStatus(file, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                // The cache directory may not exist yet; mkdirs creates it and any missing parents
                // so the downloader can write there.
                dir.mkdirs();
                String path = cache.getTempPath(file);
                // The item's path is set to the temp path before the intent is built, which is why
                // TO_PATH below reads getPath back.
                cache.setPath(file, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", file);
                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TO_PATH", cache.getPath(file));
                // Asks for audio and lists text/html as unacceptable, so FileDownloader can reject
                // a response that is an HTML page.
                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", autoPlay);
                // OVERWRITE sent to the downloader is always false, whatever the caller passed.
                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
            }
        }
        return isStarted;
    }

    /**
     * Sends the cancel only for an item in DOWNLOADING; a QUEUED item is not cancelled. The
     * CANCELLED status is set later by FileDownloaderReceiver.
     */
    public final void cancelDownload(String file) {
        if (cache == null || file == null || file.length() <= 0)
            return;

        CacheItem.CacheState status = cache.getStatus(file);
        if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", file);
            startService(intent);
        }
    }

    /**
     * Returns false when the file isn't cached or storage is unavailable; otherwise true right
     * away, though the deletion may still be running. The result arrives as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCachedFile(final String file) {
        if (cache == null || file == null || file.length() <= 0 || !CachePolicy.isStorageAvailable() || !cache.isCached(file))
            return false;

        final String path = cache.getPath(file);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                // FileDeleteTask deletes the file at path and calls onComplete; file and path are
                // final so the callback can use them.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            // After a delete the item is marked incomplete and READY rather than
                            // removed, so a later download of the same file reuses the entry.
                            cache.setComplete(file, false);
                            cache.setStatus(file, CacheItem.CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", file);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        } else {
                            // The error text takes the path from a string resource, and the FILE
                            // extra lets receivers tell which file failed.
                            String errorMessage = getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE", errorMessage);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILE", file);
                            sendBroadcast(intent);
                        }
                    }
                });
                task.execute(path);
            } else {
                // If the file is already gone, the entry is reset the same way at once, without a
                // DELETED broadcast.
                cache.setComplete(file, false);
                cache.setStatus(file, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder wrapping this service and call its store and
        // download methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        // A null map or the shared EMPTY instance is replaced by a fresh AudioCacheMap before a
        // listener is attached to it.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // The map's listener sends every status change as a STATUS_CHANGE broadcast, then passes
        // it to the external listener if there is one.
        this.cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.CacheState status) {

                sendStatusBroadcast(file, status);

                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(file, status);
                }
            }
        });

        // The downloader receiver listens for the four FileDownloader result actions; the default
        // category is added because the broadcasts sent here carry it.
        if (this.downloaderReceiver == null) {

            IntentFilter downloaderBroadcastFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.broadcast.DOWNLOADED");
            downloaderBroadcastFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.broadcast.DOWNLOADING");
            downloaderBroadcastFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.broadcast.CANCELLED");
            downloaderBroadcastFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.broadcast.ERROR");
            downloaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, downloaderBroadcastFilter);
            }
        }


        if (this.saverReceiver == null) {

            IntentFilter saverBroadcastFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheSaver.broadcast.SAVED");
            saverBroadcastFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheSaver.broadcast.CANCELLED");
            saverBroadcastFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheSaver.broadcast.ERROR");
            saverBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerInternalReceiver(saverReceiver, saverBroadcastFilter);
            }

            // The saving state is reset along with registering the receiver, so no save reply is
            // expected yet.
            this.isSaving = false;
            this.savingFileName = "";
        }


        if (this.loaderReceiver == null) {
            IntentFilter loaderBroadcastFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheLoader.broadcast.LOADED");
            loaderBroadcastFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheLoader.broadcast.CANCELLED");
            loaderBroadcastFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheLoader.broadcast.ERROR");
            loaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, loaderBroadcastFilter);
            }

            // The loading state is reset the same way, so the first LOAD_CACHE is not mistaken for
            // a duplicate.
            isLoading = false;
            loadingFileName = "";
        }
    }


    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so replies from the saver started below are no longer
        // handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here keeps saveCache's duplicate check from blocking the
            // final save.
            isSaving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }

        // The final save runs before the map is dropped, because saveCache returns early when
        // cache is null.
        saveCache(loadedFileName);

        if (this.cache != null) {
            this.cache.setListener(null);
        }

        // After this the delegating methods return their neutral values and the write methods are
        // ignored.
        this.cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again to
        // this running service.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each branch below is chosen by the action string; START and SET_ITEM currently do
        // nothing beyond starting the service.
        final String action = intent.getAction();

        if (action.equals("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.START")) {
        }
        else if (action.equals("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME falls back to this default cache file name, used for
                // saving and loading alike.
                filename = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD")) {

            // get extras
            String file = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);

            download(file, overwrite, autoPlay);
        }
        else if (action.equals("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI");
            deleteCachedFile(file);
        }

        // START_NOT_STICKY: if the system kills the service it is not restarted unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }


    // Broadcast receiver for receiving status updates from the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch acts only when the file is non-empty and the cache reports it as
            // available, so broadcasts for unknown files are ignored.
            String action = intent.getAction();

            // This check stands apart from the chain below; the actions are distinct, so a
            // DOWNLOADING intent matches none of the later branches.
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI");
                if (file != null && file.length() > 0 && cache.isAvailable(file)) {
                    String path = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TO_PATH");
                    cache.setStatus(file, CacheItem.CacheState.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", file);
                    downloadingIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TO_PATH", path);
                    sendBroadcast(downloadingIntent);
                }
            }

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI");
                if (file != null && file.length() > 0 && cache.isAvailable(file)) {
                    String path = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TO_PATH");
                    // Completion is set before the status so that listeners woken by the
                    // DOWNLOADED change see the item as complete.
                    cache.setComplete(file, true);
                    cache.setStatus(file, CacheItem.CacheState.DOWNLOADED);
                    // The AUTOPLAY flag passed through FileDownloader is relayed so the receiver
                    // of the DOWNLOADED broadcast knows whether to start playback.
                    boolean autoPlay = intent.getBooleanExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", file);
                    downloadedIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TO_PATH", path);
                    downloadedIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloadedIntent);
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI");
                if (file != null && file.length() > 0 && cache.isAvailable(file)) {
                    // Only the status changes; the path and completion flag set earlier stay as
                    // they were.
                    cache.setStatus(file, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI");
                if (file != null && file.length() > 0 && cache.isAvailable(file)) {
                    cache.setStatus(file, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    // Without a message the generic error broadcast is sent, which does not name
                    // the file; with one, the message and the file are both relayed.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        sendErrorBroadcast();
                    }
                    else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILE", file);
                        sendBroadcast(errorIntent);
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies; every outcome ends the save and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME");
                // Only a reply for the file currently being saved is used; a reply for any other
                // name is ignored.
                if (filename != null && filename.equals(savingFileName)) {

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    // The saving state is cleared before the pending load starts, so a new save
                    // can begin while that load runs.
                    isSaving = false;
                    savingFileName = "";

                    // Here the save that switchCache started is finished, and the queued cache is
                    // now loaded.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendCancelledBroadcast(filename);
                    isSaving = false;
                    savingFileName = "";

                    // A cancelled save still goes on to the pending load, so a switch is not
                    // blocked by it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendErrorBroadcast();
                    isSaving = false;
                    savingFileName = "";

                    // A failed save also goes on to the pending load; the switch proceeds even
                    // though the old cache may not have been written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies; only LOADED changes the map, while CANCELLED and ERROR just
     * end the load and keep the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME");

                // Matching loadingFileName drops replies for earlier or unknown load requests.
                if (filename != null && filename.equals(loadingFileName)) {

                    loadedFileName = filename;
                    // The loaded map replaces the current one wholesale; entries in the old map
                    // that were never saved are no longer reachable here.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUDIO_CACHE");

                    // The pending switch target has now been reached, so it is cleared.
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The new map gets its own listener so status changes keep going out as
                    // broadcasts and to the external listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String file, CacheItem.CacheState status) {

                            sendStatusBroadcast(file, status);

                            if (listener != null)
                                listener.onStatusChanged(file, status);
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                    // The loading state is cleared only after LOADED is sent, so a duplicate load
                    // request arriving meanwhile is still refused.
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // A cancelled load keeps the current map and loadedFileName.
                    sendCancelledBroadcast(filename);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // A failed load sends the generic error broadcast with no filename and leaves
                    // the current map in place.
                    sendErrorBroadcast();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
