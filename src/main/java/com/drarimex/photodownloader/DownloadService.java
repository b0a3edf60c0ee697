/*
 * Downloads queued files over HTTP on up to three background tasks and reports progress through a
 * notification and an optional callback. Callers add lists with addToDownloadQueue, which counts
 * them into the batch total, starts tasks and puts the service in the foreground. Each task polls
 * the shared concurrent queue until it is empty or downloading is cleared, and publishes one
 * progress step per file it finishes, skips, fails or sees removed. The static downloading and
 * paused flags are read by tasks between chunks, so pause, resume and cancel act mid-file. When
 * the last task ends with nothing queued and no pause, the counters reset and the service leaves
 * the foreground, stopping itself unless a client is bound.
 */
package com.drarimex.photodownloader;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.drarimex.photodownloader.fragments.Downloader;
import com.drarimex.photodownloader.fragments.Downloader.DownloadHolder;
import com.drarimex.photodownloader.fragments.Downloader.DownloadHolder.State;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends Service{

  /**
   * Static, so they are shared across instances and readable from other classes;
   * addToDownloadQueue sets downloading and clears paused.
   */
  public static boolean downloading = false, paused = false;
  private ConcurrentLinkedQueue<DownloadHolder> downloadQueue = new ConcurrentLinkedQueue<Downloader.DownloadHolder>();
  private NotificationManager mNotifyManager;
  private NotificationCompat.Builder mBuilder;
  private DownloadCallback callback;

  private final IBinder mBinder = new DownloadBinder();
  private boolean isBounded = false;
  private boolean errorShowed = false;
  /**
   * Files in the current batch, summed over every addToDownloadQueue call; it is reset to 0 only
   * when the last task ends the batch.
   */
  private int totalFiles = 0;

  private AtomicInteger downloadedFiles = new AtomicInteger();
  /**
   * Counts live tasks and hands each new task its ID.
   */
  private AtomicInteger runningTask = new AtomicInteger();
  
  @SuppressLint("HandlerLeak")
  private Handler toastHandler = new Handler(){
	 public void handleMessage(Message msg) {
		 Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
	}
  };

  @Override
  public void onCreate() {
    mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    mBuilder = new NotificationCompat.Builder(this);

    // SINGLE_TOP reuses MainActivity if it is already on top, and FLAG_UPDATE_CURRENT refreshes an
    // existing PendingIntent with request code 0.
    Intent notifyIntent = new Intent(this, MainActivity.class);
    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    mBuilder.setContentTitle(getString(R.string.app_name))
    .setContentIntent(intent);
  }  	

  /**
   * Synchronized so concurrent adds update totalFiles one at a time. Adding to an unfinished batch
   * extends it: with 2 of 5 done, adding 3 shows 2/8. The error flag is cleared so a new failure
   * shows a toast again.
   */
  public synchronized void addToDownloadQueue(List<DownloadHolder> list){
    downloadQueue.addAll(list);
    downloading = true;
    paused = false;
    errorShowed = false;

    totalFiles += list.size();
    
    Log.d("DownloadService", String.format("Added %d elements", list.size()));
    
    startTasks();
    updateNotification();
    // The progress notification, with its icon set, keeps the service in the foreground.
    startForeground(1, mBuilder.build());
  }

  // Starts tasks until 3 are running or there is one per queued file. For example, 2 queued
  // files with 0 running gives 2 tasks. The queue is counted before the loop: the tasks already
  // started take files from it meanwhile. On API 11+ plain execute() runs tasks one at a time,
  // so the thread pool is used to run them in parallel.
  @SuppressLint("NewApi")
  private void startTasks(){
    int queued = downloadQueue.size();
    if(Build.VERSION.SDK_INT >= 11)
    while(runningTask.get() < 3 && runningTask.get() < queued)
    	new DownloaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    else
    while(runningTask.get() < 3 && runningTask.get() < queued)
    	new DownloaderTask().execute();
  }
  
  /**
   * Only marks the holder: a task polling it skips it, and a task writing it deletes the partial
   * file and moves on. Either way it counts as one finished file.
   */
  public synchronized void removeDownload(DownloadHolder download){
	  download.state = State.REMOVED;
  }

  private synchronized void updateNotification(){
    // For example, 3 of 8 files gives 37.5, shown as 37 on the bar.
    float percentage = (float)(downloadedFiles.get()*100.0 / totalFiles);
    if(callback != null)
    	callback.onUpdate(percentage, downloadedFiles.get(), totalFiles);
    
    // Once every file is counted, the bar gives way to a completion message that names errors if
    // showError ran during the batch.
    if(downloadedFiles.get() < totalFiles){
    	mBuilder.setContentText(String.format("Download in progress: %d/%d", downloadedFiles.get(), totalFiles))
		        .setProgress(100, (int)percentage, false)
        		.setSmallIcon(android.R.drawable.stat_sys_download);
    }else{
    	mBuilder.setContentText(errorShowed ? "Download completed with errors" : "Download completed")
		        .setProgress(0,0,false)
		        .setAutoCancel(true)
        		.setSmallIcon(android.R.drawable.stat_sys_download_done);
    }
    
    // A SecurityException from notify is only logged, so a progress update never fails on it.
    try{
    	mNotifyManager.notify(1, mBuilder.build());
    }catch (SecurityException e) {
    	e.printStackTrace();
	}
  }

  /**
   * Running tasks see downloading false after their next chunk, delete the partial file and return
   * without counting it; the last one to exit ends the batch.
   */
  public void cancelCurrentDownloads(){
    downloadedFiles.set(totalFiles);
    paused = false;
    downloading = false;
    downloadQueue.clear();
    mNotifyManager.cancelAll();
  }

  /**
   * Resuming starts tasks for files that paused tasks put back in the queue; pausing only flips
   * the flag.
   */
  public void pauseOrResumeDownloads() {
    paused = !paused;
    if(!paused)
      startTasks();
  }

  private class DownloaderTask extends AsyncTask<Void, Void, Void>{
    /**
     * Taken when the task object is built, so the loop in startTasks sees the raised count at once
     * and stops at the limit.
     */
    int taskID = runningTask.getAndIncrement();

    @Override
    protected Void doInBackground(Void... params) {
      Log.d("DownloadService", "Avviato task " + taskID);
      // Lets the removal check inside the chunk loop jump straight to the next queued file.
      queue:
      while (!downloadQueue.isEmpty() && downloading) {

    	// poll can still return null, since another task may take the last file after the isEmpty
    	// check.
    	DownloadHolder file = downloadQueue.poll();
    	if(file == null)
    		break;
    	
		if(file.state == State.REMOVED){
			publishProgress();
			continue;
		}

        InputStream input = null;
        FileOutputStream outStream = null;
        try {
          URL url = new URL(file.fileUrl);
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();  
          connection.setConnectTimeout(15000);

          // An HTTP error status throws here: the file fails, and its error body is only closed.
          try{
        	  input = connection.getInputStream();
          }catch (FileNotFoundException e) {
        	  input = connection.getErrorStream();
        	  throw new IOException("HTTP " + connection.getResponseCode() + ": " + file.fileUrl);
          }

          BufferedInputStream inStream = new BufferedInputStream(input);
          // getContentLength is -1 when the server sends no length, which no file size matches, so
          // the file is downloaded.
          int fileLength = connection.getContentLength();

          // skip files already present with the same size
          if(file.path.length() == fileLength){
        	  file.state = State.DOWNLOADED;
        	  inStream.close();
        	  publishProgress();
        	  continue;
          }

          // Creates missing parent folders; FileOutputStream then creates or truncates the file.
          file.path.getParentFile().mkdirs();
          outStream = new FileOutputStream(file.path);

          int read;
          // The flags are checked after each 16 KB chunk is written, so a stop lags by at most one
          // chunk.
          byte data[] = new byte[16384];
          file.state = State.DOWNLOADING;

          while ((read = inStream.read(data)) != -1) {
            outStream.write(data, 0, read);

            if(!downloading){
              outStream.close();
              inStream.close();
              file.path.delete();
              return null;
            }
            if(file.state == State.REMOVED){
      		  outStream.close();
      		  inStream.close();
      		  file.path.delete();
      		  publishProgress();
      		  continue queue;
            }
            // The paused file goes to the queue tail and the task ends; on resume it restarts from
            // byte zero, since the file is reopened without append.
            if (paused) {
            	file.state = State.QUEUE;
            	downloadQueue.add(file);
              outStream.flush();
              outStream.close();
              inStream.close();
              return null;
            }

          }

          outStream.flush();
          outStream.close();
          inStream.close();
          file.state = State.DOWNLOADED;
          
          // Asks the media scanner to index the finished file so gallery apps can list it.
          MediaScannerConnection.scanFile(getApplicationContext(), new String[] { file.path.getAbsolutePath() }, null, null);

        } catch (Exception e) {
          // The streams of a failed file are closed; closing the input releases its connection.
          try {
            if (input != null) input.close();
            if (outStream != null) outStream.close();
          } catch (IOException closeError) {}
          // The message is kept on the holder, and the file still counts as done below.
          file.state = State.ERROR;
          file.error = e.getMessage();
          e.printStackTrace();
          showError();
          Log.e("DownloadService", e.toString());
        }

        publishProgress();        
      }

      return null;
    }
    
    @Override
    protected void onProgressUpdate(Void... values) {
      // Runs on the main thread once per published file.
      downloadedFiles.incrementAndGet();
      updateNotification();
    }

    @Override
    protected void onPostExecute(Void result) {
      // Runs on the main thread after doInBackground returns, also after a pause or cancel.
      runningTask.decrementAndGet();
      // Pausing drops the notification. The service stays in the foreground, where a device
      // keeps its notification on show.
      if(paused)
    	  mNotifyManager.cancelAll();

      // Files queued or resumed while the last tasks were ending found them still counted, so no
      // task was started for them: they are started now instead of ending the batch.
      if(runningTask.get() == 0 && !paused && !downloadQueue.isEmpty()){
        startTasks();
        return;
      }
      
      // The batch is over: the final notification is shown, the callback gets zeros to reset its
      // display, and the counters are cleared for the next batch.
      if(runningTask.get() == 0 && !paused){
        downloading = false;
        updateNotification();
        
        if(callback != null)
        	callback.onUpdate(0, 0, 0);
        
        downloadedFiles.set(0);
        totalFiles = 0;
 
        // false leaves the completion notification showing; a bound service is kept for its
        // client.
        stopForeground(false);
        if(!isBounded)
          stopSelf();
      }
    }

    private void showError() {
    	// Only one toast per batch; addToDownloadQueue clears the flag. The handler posts the toast
    	// to the main thread because this runs on a worker thread.
    	if(!errorShowed){
    		errorShowed = true;
    		Message msg = Message.obtain();
    		msg.obj = getString(R.string.down_error);
    		toastHandler.sendMessage(msg);
		}
	}
  }
  
  /**
   * Handed to bound clients so they can call the service's methods directly.
   */
  public class DownloadBinder extends Binder {
    public DownloadService getService() {
      return DownloadService.this;
    }
  }
  
  /**
   * Only one callback is kept; a new one replaces the old, and null stops updates.
   */
  public void setCallback(DownloadCallback cb){
	  callback = cb;
  }
  
  public interface DownloadCallback{
	  public void onUpdate(float percentage, int downloaded, int totalDownloads);
  }

  @Override
  public IBinder onBind(Intent arg0) {
    // onPostExecute reads this to decide whether to stop the service after a batch.
    isBounded = true;
    return mBinder;
  }
  
  @Override
  public void onRebind(Intent intent) {
	isBounded = true;
  }  
  
  @Override
  public boolean onUnbind(Intent intent) {
	isBounded = false;
    // Returning false means onRebind is not called on later binds.
    return false;
  }
  
  @Override
  public void onDestroy() {
    Log.d("DownloadService", "service destroy");
    // Removes any progress or completion notification left by the service.
    mNotifyManager.cancelAll();
  }

}
