/*
 * Downloads a batch of resources in parallel on a fixed-size thread pool and reports each success
 * through a listener. download wraps each resource in a DownloadTask, submits it, then shuts the
 * pool down. It blocks until all tasks end or three hours pass, and returns the tasks so the
 * caller can read each outcome. A failed download flags every task as cancelled; tasks not yet
 * started then end with a CancelledException, while those already downloading run to completion.
 * Because the pool is shut down inside download, each instance serves a single download call.
 */
package com.cylara.mobiaudit.sync;

import android.util.Log;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.model.FileNamer;
import com.cylara.mobiaudit.util.HttpFileClient;
import com.cylara.mobiaudit.util.view.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ResourceDownloader {

    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Unbounded queue: with core size equal to maximum size, tasks beyond the thread count wait
     * here instead of spawning more threads.
     */
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    ThreadPoolExecutor executor;
    List<DownloadTask> tasks = new CopyOnWriteArrayList<ResourceDownloader.DownloadTask>();

    private ResourceSyncTask.DownloadListener listener;
    /**
     * No-op sink for the transfer-level progress callback handed to every download.
     */
    ProgressListener progressListener = new ProgressListener(){
        @Override
        public void onProgress(long counter, long total) {
        }
    };

    /**
     * Synchronized so listener callbacks coming from pool threads never overlap.
     */
    private synchronized void notifyDone() {
        listener.onDownloaded();
    }

    private void cancelTasks() {
        for (DownloadTask t : tasks) {
            t.cancel();
        }
    }

    class DownloadTask implements Runnable{
        private final Resource resource;
        private final Profile profile;
        private boolean success = false;
        private Exception error = null;
        /**
         * Volatile because cancel is called from another pool thread while run may be reading the
         * flag.
         */
        private volatile boolean cancelled;

        public DownloadTask(Profile profile, Resource r){
            resource = r;
            this.profile = profile;
        }
        public boolean isSuccess() {
            return success;
        }
        public Exception getError() {
            return error;
        }
        public Resource getResource() {
            return resource;
        }

        public void cancel() {
            cancelled = true;
        }

        public class CancelledException extends Exception {}

        @Override
        public void run() {

            // Checked only at the start; a download already in progress is not interrupted by
            // cancel.
            if(cancelled){
                this.success = false;
                this.error = new CancelledException();
                return;
            }
            resource.setFilename(FileNamer.buildFileName(profile, resource));

            Log.d(ResourceDownloader.class.getName(), "RPD: Start: " + resource.getGuid());

            if(SurveyTransfer.downloadResource(profile, resource, progressListener)) {
                this.success = true;
                Log.d(ResourceDownloader.class.getName(), "RPD: Finish: " + resource.getGuid());
                notifyDone();
            } else {
                // cancel all other
                this.success = false;
                // The message is always the same, while the cause is whatever the HTTP client last
                // recorded.
                this.error = new Exception("ERROR_NO_CONNECTION", HttpFileClient.lastException);
                cancelTasks();
                Log.d(ResourceDownloader.class.getName(), "RPD: Error: " + resource.getGuid() + " " + error.getStackTrace());
            }
        }
    }

    @SuppressWarnings("serial")
    public List<DownloadTask> download(Profile profile, final ArrayList<Resource> resources) throws InterruptedException {
        for (Resource r : resources) {
            DownloadTask task = new DownloadTask(profile, r); 
            tasks.add(task);
            executor.submit(task);
        }

        executor.shutdown();
        // If three hours pass first, download still returns; unfinished tasks then report success
        // false with no error.
        executor.awaitTermination(3, TimeUnit.HOURS);

        return tasks;

    }

    public ResourceDownloader(){
        // Core and maximum are both max(4, cpuCount): two CPUs give 4 threads, eight give 8. The
        // one-second keep-alive does not affect core threads by default.
        executor = new ThreadPoolExecutor(Math.max(4, cpuCount), Math.max(4, cpuCount), 1, TimeUnit.SECONDS, queue);
    }

    public void setListener(ResourceSyncTask.DownloadListener listener) {
        this.listener = listener;
    }

}
