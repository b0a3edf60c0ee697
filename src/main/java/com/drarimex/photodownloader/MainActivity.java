/*
 * Hosts the app's single screen: a navigation drawer whose rows start Facebook Graph or FQL
 * queries, a fragment container that shows the results, a download-progress fragment and, outside
 * the premium package, a banner ad. Drawer clicks in onItemClick either load a fragment directly
 * or go through graphQuery or FQLquery into doQuery, whose callback turns the response's data
 * array into a JSON string and hands it to loadFragment as arguments. Actions that wait on the
 * session or on a new permission are remembered in pendingAction and replayed by
 * handlePendingAction when the session reports OPENED_TOKEN_UPDATED. Every lifecycle and
 * activity-result call is forwarded to the UiLifecycleHelper so the Facebook session follows the
 * activity.
 */
package com.drarimex.photodownloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.UserSettingsFragment;
import com.drarimex.photodownloader.components.DrawerAdapter;
import com.drarimex.photodownloader.fragments.Downloader;
import com.drarimex.photodownloader.fragments.DownloaderList;
import com.drarimex.photodownloader.fragments.Feed;
import com.drarimex.photodownloader.fragments.FriendsList;
import com.drarimex.photodownloader.fragments.ListAlbums;
import com.drarimex.photodownloader.fragments.ListGroups;
import com.drarimex.photodownloader.fragments.ListPages;
import com.drarimex.photodownloader.fragments.ListPhotos;
import com.drarimex.photodownloader.fragments.Preferences;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.splunk.mint.Mint;

import java.util.List;

public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener{
	
	/**
	 * Holds a photo list's JSON when query limits are disabled, instead of passing it in the
	 * fragment arguments; static so it outlives this instance, and reset to null at the start of
	 * every doQuery.
	 */
	public static String listPhotos = null;
	/**
	 * Cleared by updateUI whenever there is no open session.
	 */
	public GraphUser userInfo;

    /**
     * Set together with limit by updateLimit from the query_limit_NEW preference: limit is 5000
     * when this is true, otherwise 1000.
     */
    public boolean limitDisabled = false;
	public int limit;
	
	private  SharedPreferences prefs;
	private  ConnectivityManager connMgr;
	
	private  UiLifecycleHelper uiHelper;
	
	/**
	 * True only when the package name is the premium one; it hides the upgrade menu item, skips
	 * ads and keeps the full_res preference.
	 */
	private  boolean mIsPremium;
	
	private View  progressBar;
	/**
	 * Drawer row last successfully selected; static, so it survives recreation of the activity and
	 * decides whether re-clicking the login row does anything.
	 */
	private static int currentPosition=0;
	
	private AdView adView;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private RelativeLayout mDrawerRelativeLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerAdapter mDrawerListAdapter;
	private Menu mMenu;
	
	/**
	 * Drawer action to repeat after the session's token is updated, for example after a permission
	 * grant; it is written to the instance state under PENDING_ACTION.
	 */
	private enum PendingAction {NONE,MINE,GROUPS,PAGES,FRIENDS,MY_PAGES}
	private PendingAction pendingAction = PendingAction.NONE;

	/**
	 * Drawer labels indexed by click position: 0 is the login row, 1 is blank, and 2 to 7 match
	 * the cases in onItemClick.
	 */
	private String menu_items[];
	private DownloaderList downListFragment;
	private Downloader downFragment;
	private UserSettingsFragment loginFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A permission grant that arrives after recreation still replays the pending action.
		if(savedInstanceState != null)
			pendingAction = PendingAction.valueOf(savedInstanceState.getString("PENDING_ACTION", PendingAction.NONE.name()));
		
		Mint.disableNetworkMonitoring();
		Mint.initAndStartSession(this, "MINT_API_KEY");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mIsPremium = getPackageName().equals("com.drarimex.photodownloaderplus");
	    
		setContentView(R.layout.root);
		
		setupNavigationDrawer();
		
		loginFragment = new UserSettingsFragment();
		Utility.setupLoginFragment(this, loginFragment);
		
		Settings.setPlatformCompatibilityEnabled(true);
		uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
		    @Override
		    public void call(Session session, SessionState state, Exception exception) {
		    	 onSessionStateChange(session, state, exception);
		    }
		});
		// The helper receives the saved state here and every later lifecycle call below, so the
		// Facebook session is restored before any query runs.
		uiHelper.onCreate(savedInstanceState);
		
		adView = (AdView) findViewById(R.id.adView);
		
		progressBar = findViewById(R.id.progressBar);
		
		downFragment = (Downloader) getSupportFragmentManager().findFragmentById(R.id.downloader);
		
		// The download panel stays visible across recreation only while DownloadService reports a
		// download in progress.
		if(!DownloadService.downloading)
			setDownloaderVisibility(false);
		
		// Only on a first launch; a restored instance keeps the fragments and back stack the
		// fragment manager brings back.
		if(savedInstanceState == null) {
			showLoginFragment();
			mDrawerList.setItemChecked(0, true);
		}
		// An empty container leaves nothing to look at, so the drawer is opened to offer
		// navigation.
		if((getSupportFragmentManager().findFragmentById(R.id.fragment_container)) == null)
			mDrawerLayout.openDrawer(Gravity.LEFT);
		
		// A full-resolution setting found in a non-premium install is removed so it does not stay
		// in effect.
		if(prefs.getBoolean("full_res", false) && !mIsPremium)
			prefs.edit().remove("full_res").commit();
		
		// Created once per activity instance and shared with the Downloader fragment; the
		// downloads link in the drawer shows this same instance.
		if(downListFragment == null) {
			downListFragment = new DownloaderList();
			downFragment.setDownloaderListFragment(downListFragment);
		}
		
		if(!mIsPremium) {
		    AdRequest adRequest = new AdRequest.Builder().addTestDevice("36F034DB49187DD3C9B5225DDC045A32").addTestDevice("AA79002EEBC3C62C113845DC70435AE9").build();
		    // The ad view stays hidden until an ad actually loads; the listener then makes it
		    // visible.
		    adView.setAdListener( new AdListener() {
					@Override
					public void onAdLoaded() {
						adView.setVisibility(View.VISIBLE);
						super.onAdLoaded();
					}    	
		    });
		    adView.loadAd(adRequest);
		}
		
		updateUI();
	}

	/**
	 * Any exception from toggling the progress view is ignored.
	 */
	public void setLoading(boolean isLoading) {
		try{
			progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}catch(Exception e) {}
	}
	
	public void addToDownloadQueue(List<Downloader.DownloadHolder> params) {
		
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.not_mounted, Toast.LENGTH_LONG).show();
		} 
		
		// The Downloader fragment queues the items; a hidden panel is revealed so the user sees
		// the new downloads.
		Downloader downloader = (Downloader) getSupportFragmentManager().findFragmentById(R.id.downloader);
		downloader.addToDownloadQueue(params);
		if(downloader.isHidden())
			setDownloaderVisibility(true);
	}
	
	public void setDownloaderVisibility(boolean visible) {
		 FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		    if (visible)
		        tran.show(downFragment);
		    else
		        tran.hide(downFragment);
		    // Committing with state loss lets this run from callbacks after onSaveInstanceState
		    // without an exception, but the change is not saved with the state.
		    tran.commitAllowingStateLoss();
	}

	/**
	 * Instantiates the class reflectively, so classname must be a Fragment subclass with a public
	 * no-argument constructor; any failure is only printed and no fragment is shown. Each load
	 * joins the back stack, so Back returns to the previous screen.
	 */
	public void loadFragment(Class<?> classname, Bundle args) {
		try {
			Fragment newFragment = (Fragment) classname.newInstance();
	    	newFragment.setArguments(args);
	    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    	// Replace and add to backstack
			transaction.replace(R.id.fragment_container, newFragment);
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
	private void showLoginFragment() {
		// Skipped when the login fragment is already visible, so repeated clicks do not stack
		// duplicate back-stack entries.
		boolean isLoginFragment = loginFragment != null && loginFragment.isVisible();
	    if(!isLoginFragment){
	    	FragmentManager fm = getSupportFragmentManager();
	    	FragmentTransaction transaction = fm.beginTransaction();
	    	transaction.replace(R.id.fragment_container, loginFragment);
	    	transaction.addToBackStack(null);
	    	// A plain commit, unlike loadFragment, so this must run before state is saved.
	    	transaction.commit();
	    }
	}
    
	private void setupNavigationDrawer() {
		menu_items = new String [] {"LOGIN", "", getString(R.string.feed), getString(R.string.my_photos), 
				getString(R.string.friends), getString(R.string.pages), getString(R.string.groups), getString(R.string.my_pages)};
		
	    mDrawerList = (ListView) findViewById(R.id.left_drawer);
	    mDrawerListAdapter = new DrawerAdapter(this, menu_items);	    
	    mDrawerList.setAdapter(mDrawerListAdapter);
	    mDrawerList.setOnItemClickListener(this);
	    
	    mDrawerRelativeLayout = (RelativeLayout) findViewById(R.id.relative_layout_drawer);
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        
	    // Invalidating the menu on open and close makes onPrepareOptionsMenu run again.
	    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
	    	public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }
	    	public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
	    	}
	    };
	    
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    
	    TextView openDownloads = (TextView) findViewById(R.id.openDownloadsDrawer);
	    openDownloads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the shared DownloaderList unless it is already visible, then closes the
				// drawer in both cases.
				if(downListFragment != null && !downListFragment.isVisible()) {
			    	FragmentManager fm = getSupportFragmentManager();
			    	FragmentTransaction transaction = fm.beginTransaction();
			    	transaction.replace(R.id.fragment_container, downListFragment);
			    	transaction.addToBackStack(null);
			    	transaction.commit();
			    }
				mDrawerLayout.closeDrawers();
			}
	    });
	}

	/**
	 * Also called by handlePendingAction with a null parent and view, so the body uses only
	 * position. Position 1 is the blank row and matches no case, so it only re-checks the current
	 * row and closes the drawer.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
		// Clicking the login row while it is already the current row only closes the drawer.
		if(!(currentPosition==0 && position==0)){ 
			switch(position) {
			
			case 0:
				showLoginFragment();
				currentPosition = position;
				break;
			case 2: //Feed
				// Without a session from Utility.getSession nothing loads and currentPosition is
				// unchanged.
				if(Utility.getSession(this) != null) {
					Bundle arguments = new Bundle();
					arguments.putString("user", "Feed");
					loadFragment(Feed.class, arguments);	
					currentPosition = position;
				}
				break;
				
			case 3: //My photos
				showMyPhotosDialog();
				// The dialog starts the query; MINE is recorded so a token update replays this
				// click and reopens the dialog.
				pendingAction = PendingAction.MINE;

				break;
			case 4: { //Friends
				final String query = "me/friends";
				final Bundle params = new Bundle();
				params.putString("fields", "id,name,picture");
		        params.putInt("limit", 5000);
		        graphQuery(query, params , null, null, FriendsList.class);
		        currentPosition = position;
		        pendingAction = PendingAction.FRIENDS;
				break;
			}

			case 5: //Pages
				// ListPages.dataAreReady reports back through the callback; the fragment loads and
				// currentPosition moves only when no error occurred, while PAGES is recorded at
				// once.
				ListPages.dataAreReady(this, new ListPages.Callback() {
					
					@Override
					public void onCompleted(boolean error) {
						if(!error) {
							Bundle arguments = new Bundle();
							loadFragment(ListPages.class, arguments);
							currentPosition = position;
						}
					}
				});	
				pendingAction = PendingAction.PAGES;
				break;
			case 6://Groups
				// Group names and ids come from FQL, at most 5000 rows sorted by name.
				FQLquery("SELECT name, gid FROM group WHERE gid IN (SELECT gid FROM group_member WHERE uid=me()) order by name LIMIT 5000", "groups", null, ListGroups.class);
				currentPosition = position;
				pendingAction = PendingAction.GROUPS;
				break;
			case 7: //Fan pages
				// The fan-page list needs manage_pages. When it is missing it is requested with
				// request code 153; the resulting token update calls handlePendingAction, which
				// repeats this click and, now that the permission is present, runs the me/accounts
				// query.
				if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
					boolean perm_available = false;
					for(String s : Session.getActiveSession().getPermissions()) {
						if(s.equals("manage_pages"))
							perm_available = true;
					}
					if(!perm_available) {
						Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(this, "manage_pages");
						req.setRequestCode(153);
						try {
							Session.getActiveSession().requestNewPublishPermissions(req);
						}catch(UnsupportedOperationException e ) {
							// A permission request that is already in progress makes this call
							// throw, so the user is asked to wait.
							showText("This session has a pending request, wait a while...", Toast.LENGTH_SHORT);
						}			
					}
					else {
						String query = "me/accounts";
						final Bundle params = new Bundle();
						params.putString("fields", "id,name");
				        params.putInt("limit", 500);
				        graphQuery(query, params, "pages", null, ListGroups.class);
				        currentPosition = position;
					}
					pendingAction = PendingAction.MY_PAGES;
				}else
					showText(R.string.invalid_session, Toast.LENGTH_SHORT);
				break;
			}
			// The highlight follows currentPosition, not the clicked row, so a click that loaded
			// nothing leaves the previous row checked.
			mDrawerList.setItemChecked(currentPosition, true);
			mDrawerLayout.closeDrawer(mDrawerRelativeLayout);
		}
		else
			mDrawerLayout.closeDrawer(mDrawerRelativeLayout);
		
	}
	
	/**
	 * Returns true only when an active network reports itself connected; otherwise it also shows a
	 * not-connected message.
	 */
	public boolean checkConnection() {
		boolean connected = false;
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isConnected())
			connected =  true;
		else
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
		
		return connected;
	}
	
	private void showMyPhotosDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Choice 0 opens the user's albums, 1 queries tagged photos through Graph, and 2 queries
		// timeline photos through FQL; with limit 1000 the statement ends in LIMIT 1000. After any
		// choice the My photos row, position 3, becomes current.
		builder.setItems(R.array.photos_list, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	switch(which) {
		    	case 0:
		    		ListAlbums.launchFragment(MainActivity.this, false, "me", "Me");
                    break;
		    	case 1:
		    		Bundle params = Utility.getTaggedPhotosBundle(MainActivity.this.limit);
		    		graphQuery("me/photos", params, "Tagged", "Me", ListPhotos.class);
                    break;
		    	case 2:
		    		FQLquery("SELECT object_id, src, src_big FROM photo WHERE pid IN (SELECT attachment.fb_object_id FROM stream WHERE source_id=me() AND attachment.fb_object_type='photo' LIMIT 5000) LIMIT " + MainActivity.this.limit, "Timeline", "Me", ListPhotos.class);
		    		break;
		    	}
		    	mDrawerList.setItemChecked(3, true);
		    	currentPosition = 3;
		    }          
		});
		builder.show();
	}
	/*
	 * Called when active Session is created or resumed or when session status changes
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// A cancel or authorization error while an action waits drops that action, so a later
		// token update does not replay it.
		if (pendingAction != PendingAction.NONE &&
		        (exception instanceof FacebookOperationCanceledException ||
		        exception instanceof FacebookAuthorizationException)) {
		            showText("Facebook error", Toast.LENGTH_SHORT);
		            pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
		            handlePendingAction();
		}
		updateUI();
	}
	
	/**
	 * Clears userInfo when no session is open and redraws the drawer rows so they reflect the
	 * session state.
	 */
	public void updateUI() {
	    Session session = Session.getActiveSession();
	    boolean enableButtons = (session != null && session.isOpened());
	    
	    if (!enableButtons)   	
	    	userInfo = null;
	    mDrawerListAdapter.notifyDataSetChanged();
	}
	
	private void handlePendingAction() {
		
	    PendingAction previouslyPendingAction = pendingAction;
	    // These actions may re-set pendingAction if they are still pending, but we assume they
	    // will succeed.
	    pendingAction = PendingAction.NONE;

	    // Each case replays the matching drawer position: MINE 3, FRIENDS 4, PAGES 5, GROUPS 6,
	    // MY_PAGES 7; the replayed click records its pendingAction again.
	    switch (previouslyPendingAction) {
	        case MINE:
	            onItemClick(null, null, 3, 0);
	            break;
	        case GROUPS:
	        	onItemClick(null, null, 6, 0);
	        	break;
	        case PAGES:
	        	onItemClick(null, null, 5, 0);
	        	break;
	        case FRIENDS:
	        	onItemClick(null, null, 4, 0);
	        	break;
	        case MY_PAGES:
	        	onItemClick(null, null, 7, 0);
	        	break;
	        case NONE:
	            break;
	    }
	}	
	public void showText(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}
	
	public void showText(int resource, int duration) {
		Toast.makeText(this, resource, duration).show();
	}

	/**
	 * The statement is sent as the q parameter of a GET to /fql; any params built for Graph are
	 * not used.
	 */
	public void FQLquery(String query, String albumName, String userName, Class<?> classname) {
		doQuery(false, query, null, albumName, userName, classname);
	}

	/**
	 * Graph requests must carry a params Bundle, usually fields and limit; null throws before any
	 * request starts.
	 */
	public void graphQuery(String query, Bundle params, String albumName, String userName, Class<?> classname) {
		if(params == null)
			throw new IllegalArgumentException("params must not be null");
		else
			doQuery(true, query, params, albumName, userName, classname);
	}

	private void doQuery(boolean graphQuery, String query, Bundle params, final String albumName, final String userName, final Class<?> classname) {
		// Cleared first so a list from an earlier query cannot be shown for this one.
		listPhotos = null;
		if(checkConnection()) {
			
			Session session = Session.getActiveSession();
			
			// A closed or missing session is reopened from cache without login UI; if that does
			// not yield an open session, an invalid-session message is shown.
			if(session == null || (session != null && !session.isOpened())) {
				Session.openActiveSession(this, false, null);
				session = Session.getActiveSession();
			}
			
			if(session != null && session.isOpened()) {
				if(graphQuery)
					Log.d("GraphQuery", "Starting query " + query);
				else {
					params = new Bundle();
		        	params.putString("q", query);
		        	Log.d("FQLquery", "Starting query " + query);
				}
				// Graph queries hit the given path; FQL queries all go to /fql with the statement
				// in the params.
				Request request = new Request(session, graphQuery? query : "/fql", params , HttpMethod.GET, new Request.Callback() {
	
					@Override
					public void onCompleted(Response resp) {
						setLoading(false);
						if(resp.getError() != null)
							showText(R.string.fb_error, Toast.LENGTH_SHORT);
						else {
							String datas;
							try {
								// Only the data array is used; a missing graph object or data key
								// lands in the catch, which logs, reports to Mint and shows a
								// parse error.
								datas = resp.getGraphObject().getInnerJSONObject().getJSONArray("data").toString();
							}catch(Exception e) {
								Log.e("FQL", e.toString());
								Mint.logException(e);
								showText(R.string.parse_error, Toast.LENGTH_SHORT);
								return;
							}
							Bundle arguments = new Bundle();
							arguments.putString("extra", albumName);
							arguments.putString("user", userName);
							if(datas != null) {
								// An empty array serializes as "[]", 2 characters, so it shows a
								// no-data message instead of loading an empty list.
								if(datas.length() < 5)
									showText(R.string.nodata, Toast.LENGTH_SHORT);
								else {
									// With limits disabled, photo lists can be large, so they go
									// through the static listPhotos field rather than the
									// arguments Bundle; other fragments always receive data in
									// arguments.
									if(limitDisabled && classname == ListPhotos.class)
										MainActivity.listPhotos = datas;
									else
										arguments.putString("data", datas);
									
									loadFragment(classname, arguments);	
								}
							}
						}
					}
				});
				// The spinner is shown before the request starts and hidden by the callback or by
				// the timeout below.
				setLoading(true);
				final RequestAsyncTask task = request.executeAsync();
				
				Handler handler = new Handler();
				// Forty-five seconds after the start, a task still RUNNING hides the spinner and
				// shows a timeout message; the request is not cancelled, so its callback can still
				// load a fragment later.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(task.getStatus() == AsyncTask.Status.RUNNING) {
							setLoading(false);
							showText(R.string.timeout, Toast.LENGTH_SHORT);
						}
					}
				}, 45000);
			}else {
				showText(R.string.invalid_session, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Called from onResume and onBackPressed, so leaving the Preferences screen picks up a changed
	 * limit setting.
	 */
	private void updateLimit() {
		limitDisabled = prefs.getBoolean("query_limit_NEW", false);
		limit = limitDisabled ? 5000 : 1000;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	    
	    // Stored by name so onCreate can rebuild the enum with valueOf.
	    outState.putString("PENDING_ACTION", pendingAction.name());
	    
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Login and permission results, such as request code 153, reach the session only through
	    // the helper.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		adView.pause();
	    uiHelper.onPause();
	    super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
		adView.resume();
		updateLimit();
	}
  
	
	@Override
	public void onStop() {
	    uiHelper.onStop();
	    super.onStop();
	}
	
	@Override
	public void onDestroy() {
	    uiHelper.onDestroy();
	    if (adView != null) {
			try{
				adView.removeAllViews();
				adView.destroy();
			}catch(Exception e){}
		}
	    // A NullPointerException raised by the superclass during teardown is ignored.
	    try{
	    	super.onDestroy();
	    }catch(NullPointerException ex){}
	}
	
	@Override
	public void onBackPressed() {
		// Undoes what opening Settings did: the drawer indicator and lock, the hidden menu groups,
		// and re-reads the limit preference.
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		updateLimit();
		if(mMenu != null) {
			mMenu.setGroupVisible(0, true);
			mMenu.setGroupVisible(R.id.menu_group, true);
		}
			
		if(mDrawerLayout.isDrawerOpen(mDrawerRelativeLayout))
			mDrawerLayout.closeDrawers();
		else {
			// When exactly one back-stack entry remains it is queued for popping before the
			// default Back handling runs.
			if(getSupportFragmentManager().getBackStackEntryCount() == 1)
				getSupportFragmentManager().popBackStack();
			super.onBackPressed();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		mMenu = menu;
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The upgrade item is shown only outside the premium package.
		menu.findItem(R.id.menu_plus).setVisible(!mIsPremium);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		
		// The drawer toggle handles the home button first while its indicator is enabled; with it
		// disabled on Settings, home acts as Back.
		if(mDrawerToggle.onOptionsItemSelected(item))
			handled =  true;
		else {
			if(item.getItemId() == android.R.id.home) {
				onBackPressed();
				handled = true;
			}
			else if(itemId == R.id.menu_plus) {
				// Opens the premium package's store listing; NO_HISTORY keeps the store screen out
				// of this task once the user leaves it.
				Intent intent = new Intent(Intent.ACTION_VIEW,
		                Uri.parse("market://details?id=com.drarimex.photodownloaderplus"));
		        intent.addFlags(
		                Intent.FLAG_ACTIVITY_NO_HISTORY |
		                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		        startActivity(intent);
		        handled = true;
			}
			else if(itemId == R.id.menu_settings) {
				// Settings loads with no arguments, then the drawer is locked closed and both menu
				// groups hidden until onBackPressed restores them.
				loadFragment(Preferences.class, null);
				mDrawerToggle.setDrawerIndicatorEnabled(false);
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				mMenu.setGroupVisible(0, false);
				mMenu.setGroupVisible(R.id.menu_group, false);
				handled = true;
			}
			else if(itemId == R.id.menu_feedback) {
				Utility.openFeedbackDialog(this);
				handled = true;
			}
			else if(itemId == R.id.menu_faq) {
				Utility.openFAQDialog(this);
				handled = true;
			}
			else if(itemId == R.id.menu_about) {
				Utility.openAboutDialog(this);
				handled = true;
			}
			else 
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
}
