/*
 * Shows a grid of photo thumbnails parsed from a JSON array, lets the user tick photos or toggle
 * all of them, and queues the ticked ones for download. onCreate fills three parallel arrays
 * (thumbnail link, large link, object id) and a selected flag per index. ImageAdapter reads these
 * arrays to draw each cell. The download action first resolves the target directory and the
 * filename rule. It then either builds download holders straight from the arrays or, when full
 * resolution is on, fetches image sources in batched FQL requests through the Facebook SDK before
 * queueing them. Tapping a thumbnail opens ImagePager at that position, and selection survives
 * recreation through the saved instance state.
 */
package com.drarimex.photodownloader.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.drarimex.photodownloader.MainActivity;
import com.drarimex.photodownloader.R;
import com.drarimex.photodownloader.components.ScrollListener;
import com.splunk.mint.Mint;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;

@SuppressWarnings("deprecation")
@SuppressLint("DefaultLocale")
public class ListPhotos extends BaseFragment{

	private GridView grid;
	private boolean allSelected=false;
	/**
	 * src, src_big and object_ids are parallel, so index i in each of them, and in selected,
	 * describes the same photo; an entry that failed to parse stays null.
	 */
	private String[] src;
	private String[] src_big;
	private String[] object_ids;
	/**
	 * Static, so it is shared by every instance; getDownloadDirectory sets it and getPhotoHolder
	 * reads it, so the former must run first.
	 */
	private static File path;
	/**
	 * Column width in pixels; onResume replaces it with the thumb preference converted from dp,
	 * and the adapter resizes each image to it.
	 */
	private int thumbSizePx=100;
	/**
	 * Once onResume turns this on from the hq_gallery preference, no shown code turns it off;
	 * while on, cells load src_big instead of src.
	 */
	private boolean HQ=false;

	/*Preferences*/
	private Filename filename;
	/**
	 * Naming rule set in downloadTask from the filename preference: ID uses the object id,
	 * NUM_NEWEST counts up from the first index, NUM_OLDEST counts down from the total.
	 */
	public enum Filename{
		ID,
		NUM_NEWEST,
		NUM_OLDEST
	}
	private ImageAdapter adapter;
	/**
	 * One flag per photo, sized to the arrays unless restored from a saved state; downloadTask
	 * finishes the activity if it is null.
	 */
	private boolean[] selected;
	/**
	 * The JSON comes from MainActivity.listPhotos when the activity's limitDisabled is set,
	 * otherwise from the data argument. A parse failure shows an error and finishes the activity,
	 * leaving adapter null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		JSONArray array=null;
		try {
			array = new JSONArray(context.limitDisabled ? MainActivity.listPhotos : getArguments().getString("data"));
		} catch (Exception e) {
			Log.e("ListPhotos",e.toString());
			showText(R.string.parse_error, Toast.LENGTH_SHORT);
			getActivity().finish();
		}
		
		if(array!=null){
			// Restores the toggle state so the menu title matches after recreation; with no saved
			// state it starts false.
			allSelected = savedInstanceState!=null && savedInstanceState.getBoolean("allSelected");
			if(savedInstanceState!=null)
				this.selected=savedInstanceState.getBooleanArray("selected");

			else
				selected= new boolean[array.length()];

			src = new String[array.length()];
			src_big = new String[array.length()];
			object_ids = new String[array.length()];

			// Tagged entries use the picture, source and id keys, while every other subtitle
			// expects src, src_big and object_id. A failure on one entry is logged and leaves that
			// index null without stopping the loop.
			if(this.getSubtitle().equals("Tagged")){
				for (int i=0;i<array.length();i++){
					try {
						src[i]= array.getJSONObject(i).getString("picture");
						src_big[i]= array.getJSONObject(i).getString("source");
						object_ids[i]= array.getJSONObject(i).getString("id");

					}catch (Exception e) {
						Log.e("ListPhotos parsing", e.toString());
						Mint.logException(e);
					}
				}	
			}
			else{
				for (int i=0;i<array.length();i++){
					try {
						src[i]= array.getJSONObject(i).getString("src");
						src_big[i]= array.getJSONObject(i).getString("src_big");
						object_ids[i]= array.getJSONObject(i).getString("object_id");

					}catch (Exception e) {
						Log.e("ListPhotos parsing", e.toString());
						Mint.logException(e);
					}
				}
			}
			adapter = new ImageAdapter(this);
		}
		System.gc();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list_photos, container, false);

		// The adapter built in onCreate is attached here, so onCreate must have parsed the data
		// for the grid to show anything.
		grid = (GridView) rootView.findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnScrollListener(new ScrollListener(context));
		return rootView;
	}

	/**
	 * Sets every flag to the opposite of allSelected rather than inverting each one, so a partly
	 * ticked grid becomes fully ticked first, then fully cleared on the next call.
	 */
	private void selectAll() {
		if(!allSelected){
			for(int i=0;i<selected.length;i++)
				selected[i]=true;
			allSelected=true;			
		}
		else{
			for(int i=0;i<selected.length;i++)
				selected[i]=false;
			allSelected=false;
		}
		adapter.notifyDataSetChanged();		
	}

	/**
	 * Builds the target file as path/name.jpg under the current rule; filename and path must
	 * already be set, which downloadTask does. Example: pos 0 of total 120 gives 0001.jpg under
	 * NUM_NEWEST and 0120.jpg under NUM_OLDEST.
	 */
	private Downloader.DownloadHolder getPhotoHolder(String url, String thumbnail, String id, int pos, int total) {
		String name = "";
		switch(filename){
		case ID:
			name = id;
			break;
		case NUM_NEWEST:
			name = String.format(Locale.US,"%04d",pos+1);
			break;
		case NUM_OLDEST:
			name = String.format(Locale.US,"%04d",total-pos);
			break;
		}
		name += ".jpg";
		File dir = new File(path+"/"+name);
		return new Downloader.DownloadHolder(url,thumbnail,name,dir);
	}

	/**
	 * The root is the external_sd preference if set, else the primary external storage path.
	 * Optional user and album subfolders come from the user and extra arguments, with each
	 * character of the listed set replaced by '-'. With both options on, user A/B and album Trip
	 * give root/Pictures/FacebookPhotos/A-B/Trip, and mkdirs creates any missing folders.
	 */
	protected void getDownloadDirectory() {
		/*Get the directory to save the photos*/
		String root;
		if((root=prefs.getString("external_sd", null))!=null){
			root=prefs.getString("external_sd", null);
		}
		else root = Environment.getExternalStorageDirectory().getPath();

		String dir=prefs.getString("download_directory", "Pictures/FacebookPhotos");

		if(prefs.getBoolean("subdir_user", true)){
			String user=getArguments().getString("user");		

			for (int i=0;i<"|\\?*<\":>+[]/'\n\t".length();i++)
				user=user.replace("|\\?*<\":>+[]/'\n\t".charAt(i),'-');
			dir+="/"+user+"";
		}
		if(prefs.getBoolean("subdir_album", false)){
			String album=getArguments().getString("extra");		   

			for (int i=0;i<"|\\?*<\":>+[]/'\n\t".length();i++)
				album=album.replace("|\\?*<\":>+[]/'\n\t".charAt(i),'-');
			dir+="/"+album+"";
		}

		dir = root + "/" + dir;
		path = new File(dir);
		path.mkdirs();

	}

	/**
	 * Handles the download menu action. It resolves the directory and filename rule first because
	 * getPhotoHolder depends on both, then takes the full-resolution or standard path based on the
	 * full_res preference.
	 */
	@SuppressLint("NewApi")
	private void downloadTask() {
		if(selected==null){
			showText("Error", Toast.LENGTH_SHORT);
			getActivity().finish();
			return;
		}

		/*Get download directory*/
		getDownloadDirectory();

		/*Filename prefs*/
		String filenamePref = prefs.getString("filename", "id");
		if(filenamePref.equals("num_old"))
			filename=Filename.NUM_OLDEST;
		else if(filenamePref.equals("num_new"))
			filename=Filename.NUM_NEWEST;
		else
			filename=Filename.ID;
		
		/*Full resolution: query the images of the selected ids*/
		if(prefs.getBoolean("full_res", false)){
			// Only ids are gathered here because the links come back from the query; the try keeps
			// one bad index from stopping the loop.
			ArrayList<String> ids = new ArrayList<String>();
			for (int i=0; i<selected.length;i++){
				try{
					if(selected[i]){
						ids.add(object_ids[i]);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			if (!ids.isEmpty())
				queryImages(ids);
			else
				showText(R.string.no_photo_selected, Toast.LENGTH_SHORT);

		}


		/*We don't need full res -> we use standard downloader*/
		else{
			// Each ticked index becomes a holder with src_big as the download link and src as the
			// thumbnail, numbered against the full photo count.
			ArrayList<Downloader.DownloadHolder> list = new ArrayList<Downloader.DownloadHolder>();
			for (int i=0;i<selected.length;i++){
				if(selected[i]){
					String link = src_big[i];
					String thumbnail = src[i];
					String id = object_ids[i];
					list.add(getPhotoHolder(link,thumbnail,id,i,selected.length));
				}			
			}

			if (list.size()>0)
				context.addToDownloadQueue(list);
			else
				showText(R.string.no_photo_selected, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * @param ids object ids to retrieve
	 * Downloads the first entry of each photo's images (images[0])
	 */
	private void queryImages(ArrayList<String> ids){
		// Does nothing without a connection. Every request callback appends to the shared list,
		// and only the batch callback, after all requests finish, dismisses the spinner and queues
		// that list.
		if (context.checkConnection()){
			Session session=Session.getActiveSession();

			if (session!=null && session.isOpened()){
				final FragmentActivity activity=getActivity();
				//Dialog
				final ProgressDialog spinner = new ProgressDialog(activity);
				spinner.setMessage("Wait please...");				
				spinner.show();					

				/*Define query*/
				String query="SELECT object_id, images FROM photo WHERE ";
				final ArrayList<Downloader.DownloadHolder> list = new ArrayList<Downloader.DownloadHolder>();
				
				LinkedList<Request> requests = new LinkedList<Request>();
				
				// Ceiling division: 700 ids gives (700+349)/350 = 2 requests, and 701 gives 3.
				final int requestsNumber =(ids.size() + 350 - 1) / 350;
				
				//Send requests in steps of 350 ids
				for(int i=0;i<requestsNumber;i++){
					// Each request holds up to 350 ids starting at index i*350; deleting the last
					// three characters trims the trailing OR before LIMIT is appended.
					StringBuilder ids_string=new StringBuilder(350*33);
					ids_string.append(query);
					for(int j=i*350;j<(i*350)+350 && j<ids.size();j++)
						ids_string.append("object_id="+ids.get(j)+" OR ");
					ids_string.delete(ids_string.length()-3, ids_string.length());
					ids_string.append(" LIMIT 350");

					Bundle params=new Bundle();
					params.putString("q",ids_string.toString());
					System.gc();

					/**Define request**/
					final int offset=i*350;
					Request request = new Request(session,
							"/fql",
							params,
							HttpMethod.GET,
							new Request.Callback() {

								@Override
								public void onCompleted(Response response) {
									if (response.getError()!=null){
										showText(R.string.hq_error, Toast.LENGTH_SHORT);
									}
									else {
										try {
											JSONArray result = response.getGraphObject().getInnerJSONObject().getJSONArray("data"); 
											for (int j=0;j<result.length();j++){
												// Both the link and the thumbnail use the first
												// element of images.
												String url = result.getJSONObject(j).getJSONArray("images").getJSONObject(0).getString("source");
												String id = result.getJSONObject(j).getString("object_id");
												// The total is the request count times 350, so with
												// 120 ids NUM_OLDEST names position 0 as 0350.
												list.add(getPhotoHolder(url,url,id,offset+j,requestsNumber*350));
											}
										} catch (Exception e) {
											e.printStackTrace();
											Mint.logException(e);
										}									
										
										System.gc();
									}
								}
							});


					requests.add(request);
				}

				
				System.gc();


				/*Send requests*/
				RequestBatch request = new RequestBatch(requests);
				request.addCallback(new RequestBatch.Callback() {
					@Override
					@SuppressLint("NewApi")
					public void onBatchCompleted(RequestBatch batch) { 
						Log.d("Batch", "Completed");
						// Any exception from dismiss is ignored so the queueing below still runs.
						try{
							spinner.dismiss();					
						} catch (Exception ignored){}

						/*Add to download queue*/
						if(list.size()>0 && context!=null){
							// Queued only if some row parsed and the fragment still has its
							// context.
							context.addToDownloadQueue(list);							
						}					
						
					}
				});

				//Check if there are any requests left
				if(!requests.isEmpty())
					request.executeAsync();
				else try{
					// With no requests the batch never runs, so the spinner is dismissed here
					// instead of in its callback.
					spinner.dismiss();
				} catch (Exception ignored){}	
			}
			else
				showText(R.string.invalid_session, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Passes the whole link and id arrays with the tapped position to ImagePager, which replaces
	 * this fragment in fragment_container. The back stack entry returns to this grid, and v is the
	 * shared element for the photo transition. commitAllowingStateLoss lets the commit go through
	 * even after state was saved.
	 */
	private void openImage(View v, int position){

		Bundle arguments = new Bundle();
		arguments.putStringArray("images_urls", src_big);	
		arguments.putStringArray("images_ids",object_ids);
		arguments.putString("user",getTitle());
		arguments.putString("subtitle",getSubtitle());
		arguments.putInt("position",position);

		Fragment newFragment = new ImagePager();
		newFragment.setArguments(arguments);

		FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();

		transaction.addSharedElement(v, getString(R.string.transition_photo));
		transaction.replace(R.id.fragment_container, newFragment);
		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceBundle){
		// Saved so onCreate can restore the ticks and toggle state after recreation.
		savedInstanceBundle.putBooleanArray("selected", selected);
		savedInstanceBundle.putBoolean("allSelected", allSelected);
		super.onSaveInstanceState(savedInstanceBundle);
	}

	@Override
	public void onResume(){
		super.onResume();

		if(prefs.getBoolean("hq_gallery", false) && !HQ){	
			HQ = true;
			adapter.notifyDataSetChanged();
		}
		// The thumb preference is a dp string; applyDimension converts it to pixels, so 95 dp on a
		// density of 2 becomes 190 px.
		int size=Integer.parseInt(prefs.getString("thumb", "95"));
		int newThumbsize= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,size , getResources().getDisplayMetrics());

		if(thumbSizePx != newThumbsize)
			thumbSizePx = newThumbsize;

		grid.setColumnWidth(thumbSizePx);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

		// String resource ids double as item ids, which onOptionsItemSelected matches.
		MenuItem select = menu.add(Menu.NONE, R.string.menu_select, 0, R.string.menu_select);
		select.setIcon(R.drawable.ic_action_select_all)
		.setTitle(allSelected ? R.string.deselect : R.string.select);

		MenuItemCompat.setShowAsAction(select,
				MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem download = menu.add(Menu.NONE, R.string.menu_download, 1, R.string.menu_download);
		download.setIcon(R.drawable.ic_download);

		MenuItemCompat.setShowAsAction(download,
				MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {

		case R.string.menu_select:
			selectAll();
			// Retitled after the toggle so the item offers the opposite action next.
			item.setTitle(allSelected ? R.string.deselect : R.string.select);
			result = true;
			break;

		case R.string.menu_download:
			downloadTask();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}


	@Override
	public String getTitle()
	{
		// The user and extra arguments supply the title and subtitle; getSubtitle also selects the
		// JSON key set in onCreate, and extra names the album subfolder.
		return getArguments().getString("user");
	}

	@Override
	public String getSubtitle()
	{
		return getArguments().getString("extra");
	}

	/**
	 * The count follows src, so every array must share its length; getItem returns null because
	 * cells are drawn by position from the fragment's arrays.
	 */
	private class ImageAdapter extends BaseAdapter {

		LayoutInflater mInflater;
		BaseFragment fragment;

		public ImageAdapter(BaseFragment fragment){
			super();
			this.fragment=fragment;
			mInflater = LayoutInflater.from(this.fragment.context);
		}

		@Override
		public int getCount() {return src.length;}

		@Override
		public Object getItem(int position) {return null;}

		@Override
		public long getItemId(int position) {return position;}

		/**
		 * Reuses recycled cells through ViewHolder tags, and both click listeners are set again on
		 * every bind so they use the current position.
		 */
		public View getView(final int position, View convertView,ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_grid_image, parent, false);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheck);
				holder.image = (ImageView) convertView.findViewById(R.id.itemImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String url;

			//Check if user enabled HQ pictures
			// A link that its entry lacked is null, and the placeholder shows.
			if(HQ && !TextUtils.isEmpty(src_big[position])){
				url = src_big[position];
			}
			else if (!TextUtils.isEmpty(src[position])) {
					url = src[position];
				}
			else
				url = null;
			
			// Loads into the recycled ImageView, showing ic_stub while loading, cropped to a
			// square of thumbSizePx.
			Picasso.with(fragment.context)
				.load(url)
				.placeholder(R.drawable.ic_stub)
				.resize(thumbSizePx, thumbSizePx)
				.centerCrop()
				.into(holder.image);

			holder.image.setOnClickListener(new View.OnClickListener() {
				
				@SuppressLint("NewApi")
				public void onClick(View v) {
					openImage(holder.image, position);
				}

			});

			// The click has already toggled the box; it is then set to the opposite of the old
			// flag and the flag is flipped, so the box and the array agree.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb= (CheckBox)v;
					boolean state= selected[position];
					cb.setChecked(!state);
					selected[position]= ! selected[position];									
				}
			});

			// Sets the recycled checkbox from the array so a reused cell does not carry another
			// position's tick.
			holder.checkbox.setChecked(selected[position]);
			return convertView;
		}
	}

	/**
	 * Holds a cell's child views in its tag so reuse skips findViewById.
	 */
	private static class ViewHolder {
		private ImageView image;
		private CheckBox checkbox;
	}

}
