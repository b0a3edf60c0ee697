/*
 * A retained fragment that drives the download panel. On creation it starts and binds
 * DownloadService, so the service runs apart from this fragment, and gives the service a callback
 * that feeds the progress bar, percentage and count labels and refreshes the list fragment's
 * adapter. addToDownloadQueue sends items both to the service queue and to mDownloadsList, a
 * capped history that DownloaderList displays. setDownloaderListFragment must be called before
 * progress updates or button clicks arrive, since those paths read mDownloaderList directly.
 * Destroying the fragment unbinds and stops the service.
 */
package com.drarimex.photodownloader.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarimex.photodownloader.DownloadService;
import com.drarimex.photodownloader.MainActivity;
import com.drarimex.photodownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Downloader extends Fragment{
	private final String TAG = "DownloadFragment";
	
	private MainActivity activityContext;
	private DownloaderList mDownloaderList;
	/**
	 * History of queued items capped at 5000 entries; the oldest entries are dropped first when it
	 * overflows.
	 */
	public FixedSizeList mDownloadsList = new FixedSizeList(5000);
	
	private Button pauseDownload;
	private Button showDownloads;
	private TextView percentage;
    private TextView partialDownload;
    private ProgressBar progressBar;
	
	//for service
	private ServiceConnection mConnection;
    private DownloadService mBoundService;
    private boolean mIsBound;
    private DownloadService.DownloadCallback callback;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained across configuration changes, onCreate runs once per
		// fragment instance and not on each rotation, so the service is started and bound only
		// then.
		setRetainInstance(true);
		Log.d(TAG, "onCreate");
		
		mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the object we can use to
                // interact with the service.  Because we have bound to a explicit
                // service that we know is running in our own process, we can
                // cast its IBinder to a concrete class and directly access it.
                mBoundService = ((DownloadService.DownloadBinder)service).getService();
                // The callback is assigned later in onCreate, but connection events arrive on the
                // main thread after onCreate returns, so it is already set at this point.
                mBoundService.setCallback(callback);
            }

            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                // Because it is running in our same process, we should never
                // see this happen.
            	Log.d(TAG, "service disconnected");
            	Intent i = new Intent(getActivity().getApplicationContext(), DownloadService.class);
            	getActivity().getApplicationContext().stopService(i);
            	mBoundService = null;
            }
        };
        
        callback = new DownloadService.DownloadCallback() {
			
			@Override
			public void onUpdate(float percentage, int downloaded, int totalDownloads) {
				updateProgress(percentage, downloaded, totalDownloads);
				if (mDownloaderList.adapter != null)
					mDownloaderList.adapter.notifyDataSetChanged();
			}
		};
    	// starting service so that it remains active even when unbinded
    	Intent i = new Intent(getActivity().getApplicationContext(), DownloadService.class);
    	// The service is started, not only bound, so it keeps running after unbinding; bindService
    	// then attaches to that same instance.
    	getActivity().getApplicationContext().startService(i);
    	doBindService();
	}
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		activityContext = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.downloader, container, false);
        
        progressBar = (ProgressBar) v.findViewById(R.id.progressBarDownload);
        percentage = (TextView) v.findViewById(R.id.percentage);
        partialDownload = (TextView) v.findViewById(R.id.partialDownload);
        
        // Progress values are percentages, so the bar runs from 0 to 100.
        progressBar.setMax(100);

		Button cancelQueue = (Button) v.findViewById(R.id.cancelDownload);
		cancelQueue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//remove all downloaded files
				Iterator<DownloadHolder> iterator = mDownloadsList.list.iterator();
		        // Finished items are removed from the history before the service cancels the rest,
		        // so the list keeps only queued, failed or removed entries.
		        for (; iterator.hasNext();)
		        	if (iterator.next().state == DownloadHolder.State.DOWNLOADED)
		        		iterator.remove();
		        
		        if (mDownloaderList.adapter != null)
		        	mDownloaderList.adapter.notifyDataSetChanged();
				
		        mBoundService.cancelCurrentDownloads();
		        
		        if (activityContext != null && !activityContext.isFinishing())
		        	activityContext.setDownloaderVisibility(false);
			}
		});
		
		pauseDownload = (Button) v.findViewById(R.id.pauseDownload);
		pauseDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBoundService.pauseOrResumeDownloads();
				// The label follows the static paused flag after the toggle: when paused it offers
				// resume, and when running it offers pause.
				pauseDownload.setText(DownloadService.paused ? R.string.resume_download : R.string.pause_download);
			}
		});
		
		showDownloads = (Button) v.findViewById(R.id.showAllDownloads);
		showDownloads.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggle the downloads list
				changeDownloaderListVisibility(false);
			}

		});
        
        return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void setDownloaderListFragment(DownloaderList fragment){
		mDownloaderList = fragment;
		mDownloaderList.setDownloaderFragment(this);
	}
	
	/**
	 * If the list is showing, pops the back stack entry pushed below; if it is hidden, pushes it
	 * unless the call comes from onStop, so stopping never opens the list. An
	 * IllegalStateException from popping is ignored.
	 */
	public void changeDownloaderListVisibility(boolean comingFromOnStop){
		if (mDownloaderList.isVisible()){
			try{
				activityContext.getSupportFragmentManager().popBackStack();
			} catch (IllegalStateException e){}
		} else if (!comingFromOnStop) {
			FragmentManager fm = activityContext.getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_container, mDownloaderList);
			// The back stack entry lets both the back key and the pop above close the list.
			transaction.addToBackStack(null);
			transaction.commit();
		}
		updateShowButtonStatus();
	}
	
	/**
	 * The label offers the opposite of what is shown. A transaction still pending leaves it to the
	 * list's onStart or onStop, which call this again.
	 */
	public void updateShowButtonStatus() {
		if (mDownloaderList.isVisible())
			showDownloads.setText(R.string.hide_all);
		else
			showDownloads.setText(R.string.show_all);
	}

	/**
	 * The service receives the batch first; the local history then records it, dropping its oldest
	 * entries beyond 5000. The pause label is refreshed from the current paused flag.
	 */
	public void addToDownloadQueue(List<DownloadHolder> list) {
		mBoundService.addToDownloadQueue(list);
		mDownloadsList.addAll(list);
		pauseDownload.setText(DownloadService.paused ? R.string.resume_download : R.string.pause_download);
	}
	
	private void updateProgress(float perc, int downloaded, int totalDownloads) {
		// The bar takes the truncated value and the label shows one decimal; for example, 42.76
		// sets the bar to 42 and the label to 42.8%.
		progressBar.setProgress((int)perc);
		percentage.setText(String.format("%.01f%%", perc));
        partialDownload.setText(downloaded + "/" + totalDownloads);
        
		// Once every download is counted, for example 10/10, the panel is hidden; an
		// IllegalStateException from doing so is ignored.
		if (downloaded == totalDownloads){
			if (activityContext != null && !activityContext.isFinishing())
				try{
					activityContext.setDownloaderVisibility(false);
				} catch (IllegalStateException e){}
		}
	}

	///////////////////
    //Service stuff
    ///////////////////
    
    private void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        Intent i = new Intent(this.getActivity().getApplicationContext(), DownloadService.class);
        // Binding through the application context ties the connection to the app rather than to
        // the activity. mIsBound records whether the bind succeeded.
        mIsBound = this.getActivity().getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // Only a successful bind is undone; the service is then also stopped, undoing the
        // startService call made in onCreate.
        if (mIsBound) {
            // Detach our existing connection.
        	this.getActivity().getApplicationContext().unbindService(mConnection);
            mIsBound = false;
            
        	Intent i = new Intent(getActivity().getApplicationContext(), DownloadService.class);
        	this.getActivity().getApplicationContext().stopService(i);
        }
    }
    
    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
        doUnbindService();
    	super.onDestroy();
    }
	
	//////////////////////////
    //DOWNLOAD HOLDER CLASS
    //////////////////////////
	
	public static class DownloadHolder {

		public String name;
		public String fileUrl;
		public String thumbnail;
		public File path;
		/**
		 * Progress of one item; a new holder starts in QUEUE.
		 */
		public State state;
		/**
		 * Message set when a download fails; restart clears it to null.
		 */
		public String error;

		public enum State {
			QUEUE, DOWNLOADING, DOWNLOADED, REMOVED, ERROR
		}

		DownloadHolder(String fileUrl, String thumbnail, String name, File path){
			this.name = name;
			this.fileUrl = fileUrl;
			this.thumbnail = thumbnail;
			this.path = path;
			this.state = State.QUEUE;
		}

		@Override
		public boolean equals(Object o){
			DownloadHolder obj = (DownloadHolder)o;
			return fileUrl.equals(obj.fileUrl);
		}
	}
	
	/**
	 * A LinkedList that evicts from its head once its size passes maxSize; a negative size is
	 * clamped to 0. Removing or restarting an entry also updates the bound service.
	 */
	class FixedSizeList {

	    public final LinkedList<DownloadHolder> list;
	    private final int maxSize;

	    public FixedSizeList(int size){
	    	this.list = new LinkedList<DownloadHolder>();
	        this.maxSize = size < 0 ? 0 : size;
	    }

	    public void add(DownloadHolder obj){
	        list.add(obj);
	        // For example, with maxSize 5000, adding the 5001st item removes the oldest entry and
	        // leaves 5000.
	        if (list.size() > maxSize)
	            list.remove();
	    }

	    public void addAll(List<DownloadHolder> llist){
	    	for(DownloadHolder obj : llist)
	    		add(obj);
	    }
	    
	    /**
	     * The removed item is flagged REMOVED and then passed to the service.
	     */
	    public void remove(int pos){
	    	DownloadHolder obj =  list.remove(pos);
	    	obj.state = DownloadHolder.State.REMOVED;
	    	mBoundService.removeDownload(obj);
	    }
	    
	    /**
	     * Keeps the entry at its place in the history, resets it to QUEUE with no error, reopens
	     * the panel and requeues only that item with the service.
	     */
	    public void restart(int pos){
	    	DownloadHolder obj =  list.get(pos);
	    	obj.state = DownloadHolder.State.QUEUE;
	    	obj.error = null;
	    	List<DownloadHolder> ddlist = new ArrayList<DownloadHolder>(1);
	    	ddlist.add(obj);
	    	activityContext.setDownloaderVisibility(true);
	    	mBoundService.addToDownloadQueue(ddlist);
	    }
	    
	    public void removeDownloadedFiles(){
	    	// Same pruning as the cancel button, but without contacting the service.
	    	Iterator<DownloadHolder> iterator = list.iterator();
	        while (iterator.hasNext())
	            if (iterator.next().state == DownloadHolder.State.DOWNLOADED)
	                iterator.remove();
	    }
	}
}
