package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Started service that writes the AUDIO_CACHE map to FILENAME in the app's private files and
 * broadcasts SAVED or ERROR with FILENAME; a save still waiting or running when the service is
 * destroyed is broadcast as CANCELLED. Saves run one after another, in the order asked.
 */
public class AudioCacheSaver extends Service {

    private static final String EXTRA = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.";

    private final List<SaveTask> tasks = new ArrayList<SaveTask>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SaveTask task = new SaveTask((AudioCacheMap) intent.getParcelableExtra(EXTRA + "AUDIO_CACHE"),
                intent.getStringExtra(EXTRA + "FILENAME"), startId);
        tasks.add(task);
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (SaveTask task : tasks) {
            task.cancel(false);
        }
    }

    private void finish(SaveTask task, String event) {
        tasks.remove(task);
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCacheSaver.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", task.filename);
        sendBroadcast(intent);
        // The saves finish in the order they started, so the last one stops the service.
        stopSelf(task.startId);
    }

    private class SaveTask extends AsyncTask<Void, Void, Boolean> {

        private final AudioCacheMap cache;
        final String filename;
        final int startId;

        SaveTask(AudioCacheMap cache, String filename, int startId) {
            this.cache = cache;
            this.filename = filename;
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            finish(this, saved ? "SAVED" : "ERROR");
        }

        @Override
        protected void onCancelled(Boolean saved) {
            finish(this, "CANCELLED");
        }
    }
}
