/*
 * Keeps one AsyncTask per source URI in a map keyed by FROM_URI. onStartCommand adds or cancels
 * tasks, and each task copies the HTTP body into a ".part" file and renames it to TO_PATH.
 * finish() removes the task, broadcasts the outcome and stops the service once the map is empty.
 * The map is only touched on the main thread, since onStartCommand, onProgressUpdate,
 * onPostExecute and onCancelled all run there. Every broadcast repeats the request's FROM_URI,
 * TO_PATH and AUTOPLAY extras, so a receiver can match it to its request.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Started service that downloads FROM_URI over HTTP to the file TO_PATH, one task per URI, and
 * broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR with the request's extras. The CANCEL
 * action stops the download of FROM_URI. It stops itself once no download is left.
 */
public class FileDownloader extends Service {

    /**
     * Each extra key is this prefix plus a name, as in EXTRA + "FROM_URI". Senders must use the
     * same full string.
     */
    private static final String EXTRA = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.";
    /**
     * Each broadcast action is this prefix plus the event, so a finished download sends the prefix
     * followed by "DOWNLOADED".
     */
    private static final String BROADCAST = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.broadcast.";

    private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        DownloadTask task = tasks.get(from);
        if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (task != null) {
                // cancel(false) does not interrupt the thread. The copy loop sees the flag before
                // its next read of up to 8192 bytes, and onCancelled then runs instead of
                // onPostExecute.
                task.cancel(false);
            }
        } else if (task == null) {
            // A request for a URI already downloading is dropped. Downloads run side by side, so
            // a slow one holds up neither the others nor the app's serial tasks.
            task = new DownloadTask(intent);
            tasks.put(from, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // A cancel for a URI with no task adds nothing. If no other download runs, the map is
        // empty and the service stops at once.
        if (tasks.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void broadcast(DownloadTask task, String event, String errorMessage) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", task.request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", task.request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUTOPLAY", task.request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    private void finish(DownloadTask task, String event, String errorMessage) {
        // Removing the task first lets a later request for the same URI start a fresh task.
        tasks.remove(task.request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast(task, event, errorMessage);
        if (tasks.isEmpty()) {
            stopSelf();
        }
    }

    // The result is null on success, else the error message.
    private class DownloadTask extends AsyncTask<Void, Void, String> {

        final Intent request;
        private final File to;
        // The file takes its name only once complete, so a download cut short, even by the app
        // being killed, never passes for a stored track.
        private final File part;
        /**
         * Set once the rename has succeeded. If the cancel arrives after that, onCancelled deletes
         * the finished file as well.
         */
        private boolean stored;

        DownloadTask(Intent request) {
            this.request = request;
            this.to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
            this.part = new File(to.getPath() + ".part");
        }

        @Override
        protected String doInBackground(Void... params) {
            // An existing target is kept unless the request sets OVERWRITE, and the task ends as
            // an ERROR.
            if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                return getString(R.string.file_already_exists, to.getPath());
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 status becomes the message, as in "404 Not Found".
                    return connection.getResponseCode() + " " + connection.getResponseMessage();
                }
                // Parameters such as "; charset=UTF-8" do not change the type.
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // For example, "Audio/MPEG; charset=x" is compared as "audio/mpeg". The refused
                // list only matches if its entries are lowercase.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    return getString(R.string.unacceptable_mime_type, type);
                }
                // This sends one DOWNLOADING broadcast, on the main thread, once the response has
                // been accepted. It is not repeated per chunk.
                publishProgress();
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while (!isCancelled() && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                // A cancelled copy skips the rename and leaves the ".part" file for onCancelled to
                // delete. The null returned here is then never delivered to onPostExecute.
                if (!isCancelled()) {
                    if (!part.renameTo(to)) {
                        return getString(R.string.unable_to_save_file, to.getPath());
                    }
                    stored = true;
                }
                return null;
            } catch (IOException e) {
                // Connection, read and write failures all end here, with the exception's class and
                // message as the error text.
                return e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            broadcast(this, "DOWNLOADING", null);
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            if (errorMessage == null) {
                finish(this, "DOWNLOADED", null);
            } else {
                // Only the partial file is removed. An existing file at TO_PATH is left as it was.
                part.delete();
                finish(this, "ERROR", errorMessage);
            }
        }

        @Override
        protected void onCancelled(String errorMessage) {
            part.delete();
            if (stored) {
                to.delete();
            }
            finish(this, "CANCELLED", null);
        }
    }
}
