package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Started service that reads the map AudioCacheSaver wrote to FILENAME in the app's private
 * files and broadcasts LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME; a load still
 * waiting or running when the service is destroyed is broadcast as CANCELLED. A file not saved
 * yet loads as an empty map.
 */
public class AudioCacheLoader extends Service {

    private static final String EXTRA = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.";

    private final List<LoadTask> tasks = new ArrayList<LoadTask>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoadTask task = new LoadTask(intent.getStringExtra(EXTRA + "FILENAME"), startId);
        tasks.add(task);
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (LoadTask task : tasks) {
            task.cancel(false);
        }
    }

    private void finish(LoadTask task, String event, AudioCacheMap cache) {
        tasks.remove(task);
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheLoader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", task.filename);
        if (cache != null) {
            intent.putExtra(EXTRA + "AUDIO_CACHE", cache);
        }
        sendBroadcast(intent);
        // The loads finish in the order they started, so the last one stops the service.
        stopSelf(task.startId);
    }

    // The result is null when the file cannot be read.
    private class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {

        final String filename;
        final int startId;

        LoadTask(String filename, int startId) {
            this.filename = filename;
            this.startId = startId;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params) {
            if (!getFileStreamPath(filename).exists()) {
                return new AudioCacheMap();
            }
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    return AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioCacheMap cache) {
            finish(this, cache != null ? "LOADED" : "ERROR", cache);
        }

        @Override
        protected void onCancelled(AudioCacheMap cache) {
            finish(this, "CANCELLED", null);
        }
    }
}
