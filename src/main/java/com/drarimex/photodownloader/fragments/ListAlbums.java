/*
 * Shows a user's photo albums in a checkable list and queues the photos of ticked albums for
 * download. getAlbums sends one Graph batch POST that returns a page of albums plus their cover
 * pictures, parses it into Holder objects and passes them to a Callback. launchFragment uses it to
 * open the fragment with the first page, and loadMore appends later pages using the static cursor
 * afterParam. The selected array matches list index for index and is shared by the adapter,
 * selectAll and downloadTask. downloadTask runs one FQL request per ticked album, builds
 * DownloadHolders named by filename under path, and hands them to the activity's queue once the
 * whole batch has finished.
 */
package com.drarimex.photodownloader.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.drarimex.photodownloader.MainActivity;
import com.drarimex.photodownloader.R;
import com.drarimex.photodownloader.Utility;
import com.drarimex.photodownloader.components.ScrollListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ListAlbums extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView view;
	private ImageAdapter adapter;
	private List<Holder> list;
	/**
	 * One tick flag per entry of list, at the same index; it must be regrown whenever list grows,
	 * as loadMore does.
	 */
	private boolean[] selected;
	/**
	 * Flipped only by selectAll and used for the menu title; ticking rows one by one does not
	 * change it.
	 */
	private boolean allSelected = false;
	/**
	 * Naming scheme picked from preferences in downloadTask and read by getPhotoHolder for each
	 * photo.
	 */
	private ListPhotos.Filename filename;
	/**
	 * Paging cursor shared by every instance because it is static: a first-page fetch clears it,
	 * and each parsed response that carries a cursor replaces it.
	 */
	private static String afterParam;
	private Button footerButton;
	/**
	 * Static download root set in downloadTask; getPhotoHolder appends the album folder and photo
	 * name to it.
	 */
	private static File path;

	/**
	 * Fetches the first page (useAfterParam false clears the cursor) and opens the fragment only
	 * when at least one album came back; the list travels in the arguments under "albums", which
	 * onCreate reads.
	 */
	public static void launchFragment(final MainActivity context,
			boolean compatibilityMode, final String userId, final String userName) {
		getAlbums(context, compatibilityMode, userId, false, new Callback() {

			@Override
			public void onCompleted(ArrayList<Holder> albums) {
				if (albums != null && !albums.isEmpty()) {
					Bundle arguments = new Bundle();
					arguments.putString("user", userName);
					arguments.putString("userId", userId);
					arguments.putBoolean("compMode", compatibilityMode);
					arguments.putParcelableArrayList("albums", albums);
					context.loadFragment(ListAlbums.class, arguments);
				} else {
					context.showText(R.string.nodata, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	public interface Callback {
		public void onCompleted(ArrayList<Holder> albums);
	}

	private static void getAlbums(final MainActivity context,
			boolean compatibilityMode, final String userId,
			boolean useAfterParam, final Callback callback) {
		// batch: one page of albums, then the cover picture of each album
		String batchFormat = "[{\"method\":\"GET\",\"name\":\"albums\",\"relative_url\":\"%s/albums?limit=1000&fields=id,name,count,cover_photo%s\",\"omit_response_on_success\":false},{\"method\":\"GET\",\"name\":\"covers\",\"relative_url\":\"?ids={result=albums:$.data.*.cover_photo}&fields=picture&limit=1000\"}]";
		Bundle params = new Bundle();
		String addToUrl = "";

		// When useAfterParam is true but no cursor is known yet, nothing is appended and the first
		// page is requested again.
		if (useAfterParam) {
			if (afterParam != null)
				addToUrl = "&after=" + afterParam;
		} else {
			afterParam = null;
		}

		// With userId "123" and cursor "abc", the albums URL becomes
		// "123/albums?limit=1000&fields=id,name,count,cover_photo&after=abc"; the covers request
		// refers to the cover_photo ids in that result.
		params.putString("batch", String.format(batchFormat, userId, addToUrl));
		params.putString("include_headers", "false");

		Session session = Utility.getSession(context);
		// Without a session no request is made and the callback is never called.
		if (session != null) {
			// Compatibility mode sends the batch to the older Graph API version, given as the last
			// Request argument.
			String version = compatibilityMode ? "v1.0" : "v2.2";
			final Request batch = new Request(session, "", params,
					HttpMethod.POST, new Request.Callback() {
						public void onCompleted(Response response) {
							context.setLoading(false);
							if (response.getError() != null) {
								if (response.getError().shouldNotifyUser()) {
									context.showText(response.getError()
											.getUserActionMessageId(),
											Toast.LENGTH_SHORT);
								} else
									context.showText(R.string.fb_error,
											Toast.LENGTH_SHORT);
								// Errors are reported to the caller as null, which callers handle
								// the same way as an empty result.
								callback.onCompleted(null);
							} else {
								GraphObjectList<GraphObject> graphObjectList = response
										.getGraphObjectList();
								try {
									// The batch answer lists the responses in request order: index
									// 0 holds the albums body and index 1 the covers body, each a
									// JSON string that is parsed here.
									JSONObject data = new JSONObject(graphObjectList
											.get(0).getInnerJSONObject()
											.getString("body"));
									JSONArray jArray = data
											.getJSONArray("data");
									JSONObject covers = new JSONObject(graphObjectList
											.get(1).getInnerJSONObject()
											.getString("body"));
									ArrayList<Holder> albums = new ArrayList<ListAlbums.Holder>();

									for (int i = 0; i < jArray.length(); i++) {
										String id = null, name = null, cover = null;
										int size = 0;
										// If a field lookup throws, the remaining fields keep
										// their defaults (null or 0) and the album is still added
										// to the result.
										try {
											JSONObject album = jArray
													.getJSONObject(i);
											id = album.getString("id");
											name = album.optString("name");
											size = album.optInt("count");
											// covers is keyed by cover photo id, and each entry's
											// picture field is the thumbnail URL.
											cover = covers.getJSONObject(
													album.getString("cover_photo")).getString("picture");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// An empty cover string becomes null, the same value used
										// when no cover was found.
										if (cover != null && cover.isEmpty()) cover = null;
										albums.add(new Holder(id, name, size, cover));
									}

									// The cursor is replaced only when the response carries a
									// non-empty after value; otherwise the previous cursor stays.
									try {
										String after = data
												.getJSONObject("paging")
												.getJSONObject("cursors")
												.getString("after");
										if (after != null && !after.isEmpty()) {
											afterParam = after;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									callback.onCompleted(albums);
								} catch (JSONException e) {
									Log.e("ListAlbums", e.toString());
									context.showText(R.string.parse_error,
											Toast.LENGTH_SHORT);
									callback.onCompleted(null);
								}
							}
						}
					}, version);

			Log.d("ListAlbums", "Starting...\n" + String.format(batchFormat, userId, addToUrl));
			context.setLoading(true);
			final RequestAsyncTask work = batch.executeAsync();

			Handler h = new Handler();
			// Posted to the calling thread's looper. If the request is still running after the
			// delay, the loading state is cleared and the task is cancelled. A cancelled task never
			// calls back, so the callback is told here that nothing came.
			h.postDelayed(new Runnable() {
				public void run() {
					if (work.getStatus() == AsyncTask.Status.RUNNING) {
						context.setLoading(false);
						context.showText(R.string.timeout, Toast.LENGTH_SHORT);
						work.cancel(true);
						callback.onCompleted(null);
					}
				}

			}, 45000); // 45 sec timeout
		}
	}

	/**
	 * The footer is hidden while the next page loads and shown again in the callback, whether or
	 * not albums came back.
	 */
	private void loadMore(){
		footerButton.setVisibility(View.GONE);
		
		getAlbums(context, getArguments().getBoolean("compMode"), getArguments().getString("userId"), true, new Callback() {
			
			@Override
			public void onCompleted(ArrayList<Holder> albums) {
				if(albums != null && !albums.isEmpty()){
					list.addAll(albums);
				
					// grow the selection array to the new list size, keeping the old states
					boolean[] tmp = selected;
					selected = new boolean[list.size()];
					// With 3 old albums and 2 new ones, selected grows to length 5, the first 3
					// flags are copied and the 2 new ones start false.
					for (int i = 0; i < tmp.length; i++) {
						selected[i] = tmp[i];
					}
					adapter.notifyDataSetChanged();
				} else context.showText(R.string.nodata, Toast.LENGTH_SHORT);
				footerButton.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// selected is sized from the albums passed in; a recreated screen takes back the ticks it
		// saved.
		list = getArguments().getParcelableArrayList("albums");
		selected = new boolean[list.size()];		
		if (savedInstanceState != null) {
			// The saved array replaces the freshly sized one, so its length is the length it had
			// when it was saved.
			selected = savedInstanceState.getBooleanArray("selected");
			allSelected = savedInstanceState.getBoolean("allSelected");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.list, container, false);
		view = (ListView) root.findViewById(R.id.list);

		view.setOnItemClickListener(this);
		view.setFastScrollEnabled(false);
		// The footer button is added before setAdapter, so the list shows it below the last album
		// row.
		view.setOnScrollListener(new ScrollListener(context));
		adapter = new ImageAdapter();
		
		// footer
		footerButton = new Button(context);
		footerButton.setText(R.string.load_more);
		footerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		
		// footer
		view.addFooterView(footerButton);
	
		// add adapter
		view.setAdapter(adapter);
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		
		// Builds an FQL query for the tapped album's photos, newest first and capped at
		// context.limit, then asks the activity to open ListPhotos with the album name and user
		// name as titles.
		String query = "SELECT object_id, src, src_big FROM photo WHERE album_object_id="
				+ list.get(position).id + " ORDER BY created DESC LIMIT "+context.limit;
		context.FQLquery(query, list.get(position).name,
				getArguments().getString("user"), ListPhotos.class);
	}

	/**
	 * The toggle follows allSelected rather than the current flags: if every row was ticked by
	 * hand, allSelected is still false, so the first press sets them all true again.
	 */
	public void selectAll() {
		if (!allSelected) {
			for (int i = 0; i < selected.length; i++) {
				selected[i] = true;
			}
			allSelected = true;
		} else {
			for (int i = 0; i < selected.length; i++) {
				selected[i] = false;
			}
			allSelected = false;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Example: with no external_sd preference, the default directory and subdir_user on, user
	 * "A/B" gives "<external storage>/Pictures/FacebookPhotos/A-B".
	 */
	protected String getDownloadDirectory(){
		String exSd;
		String path;
		if(prefs.getString("external_sd", null)!=null)
			exSd = prefs.getString("external_sd", null);
		else
			exSd = Environment.getExternalStorageDirectory().getPath();
		
		path = prefs.getString("download_directory", "Pictures/FacebookPhotos");
		
		if(prefs.getBoolean("subdir_user", true)){
			String dirName = getArguments().getString("user");
			// Each character of the set (pipe, backslash, ?, *, <, quote, :, >, +, brackets,
			// slash, apostrophe, newline, tab) is replaced with '-'.
			for (int i = 0; i < "|\\?*<\":>+[]/'\n\t".length(); i++)
				dirName = dirName.replace("|\\?*<\":>+[]/'\n\t".charAt(i), '-');
			path += "/"+dirName;
		}
		
		return exSd+"/"+path;
	}
	
	public void downloadTask() {
		if (selected != null) {
			// Returns early with a message when no flag is set, so no requests or spinner are
			// created.
			boolean areSelected = false;
			for (boolean a : selected) {
				if (a) {
					areSelected = true;
					break;
				}
			}
			if (!areSelected) {
				showText(R.string.no_album_selected,
						Toast.LENGTH_SHORT);
				return;
			}

			if (context.checkConnection()) {
				final Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					final LinkedList<Request> requests = new LinkedList<Request>();
					// The per-album callbacks fill holders, and the batch callback hands it to the
					// queue once all of them have run.
					final ArrayList<Downloader.DownloadHolder> holders = new ArrayList<Downloader.DownloadHolder>();
					
					final boolean fullHQ = prefs.getBoolean("full_res", false);
					
					for (int i = 0; i < selected.length; i++) {
						if (selected[i]) {
							String folder = null;
							try {
								folder = list.get(i).name;
								boolean replace = false;
								// Same character set as getDownloadDirectory; the album name is
								// scanned first and rewritten only if one of them occurs.
								for(int j=0; j<"|\\?*<\":>+[]/'\n\t".length(); j++){
									if(folder.indexOf("|\\?*<\":>+[]/'\n\t".charAt(j)) != -1){
										replace = true;
										break;
									}
								}
								if(replace){
									for(int j=0; j<"|\\?*<\":>+[]/'\n\t".length(); j++)
									folder = folder.replace("|\\?*<\":>+[]/'\n\t".charAt(j), '-');
								}
								Bundle params = new Bundle();
								// fullHQ selects the images column (a list of sizes) instead of
								// src_big; with limit 100 and album 42 the query is "SELECT
								// src_big, object_id FROM photo WHERE album_object_id=42 LIMIT
								// 100".
								String query = String
										.format("SELECT %s, object_id FROM photo WHERE album_object_id=%s LIMIT %d",
												fullHQ ? "images" : "src_big", list.get(i).id, context.limit);
								params.putString("q", query);
								final String finalFolder = folder;
								Request request = new Request(session, "/fql",
										params, HttpMethod.GET,
										new Request.Callback() {
											public void onCompleted(
													Response response) {
												if (response.getError() != null) {
													showText(
															fullHQ ? R.string.hq_error
																	: R.string.fb_error,
															Toast.LENGTH_SHORT);
												} else {
													try {
														JSONArray array = response
																.getGraphObject()
																.getInnerJSONObject()
																.getJSONArray(
																		"data");
														for (int j = 0; j < array
																.length(); j++) {
															JSONObject images = array.getJSONObject(j);
															// In full-resolution mode the first entry of images
															// supplies the URL; j and the array length are
															// passed so getPhotoHolder can number the files.
															holders.add(getPhotoHolder(array.getJSONObject(j)
																	.getString(
																			"object_id"), fullHQ ?
																	images.getJSONArray("images").getJSONObject(0).getString("source") : images.getString("src_big"), finalFolder, j, array.length()));
														}
													} catch (Exception e) {
														e.printStackTrace();
														showText(R.string.parse_error, Toast.LENGTH_SHORT);
													}
												}
											}
										});

								requests.add(request);
							} catch (Exception e) {
								continue;
							}
						}
					}
					final ProgressDialog spinner = new ProgressDialog(getActivity());
					spinner.setMessage("Wait please...");
					spinner.show();
					
					// The batch callback runs after the per-album callbacks, so holders is filled
					// by then and is queued as one list.
					RequestBatch requestB = new RequestBatch(requests);
					requestB.addCallback(new RequestBatch.Callback() {

						@Override
						public void onBatchCompleted(RequestBatch arg0) {
							Log.d("Batch", "Completed");
							try{
								spinner.dismiss();
							} catch(Exception e){}
							if(list.size()>0 && context!=null){
								context.addToDownloadQueue(holders);
							}
						}
					});
					// requests is empty when every ticked album was skipped, so the spinner is
					// closed and nothing runs.
					if (!requests.isEmpty()) {
						requestB.executeAsync();
					} else {
						spinner.dismiss();
						showText(
								R.string.no_album_selected,
								Toast.LENGTH_SHORT);
					}
					
					// getPhotoHolder reads path and filename, so both must be set before any album
					// callback builds holders.
					ListAlbums.path = new File(getDownloadDirectory());
					
					String pref = prefs.getString("filename", "id");
					if(pref.equals("num_old")) filename = ListPhotos.Filename.NUM_OLDEST;
					else if (pref.equals("num_new")) filename = ListPhotos.Filename.NUM_NEWEST;
					else filename = ListPhotos.Filename.ID;
					
				} else
					showText(R.string.invalid_session,
							Toast.LENGTH_SHORT);
			}
		} else {
			showText("Error", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Example: NUM_NEWEST with i 0 gives "0001.jpg"; NUM_OLDEST with total 25 and i 0 gives
	 * "0025.jpg", so the last photo in the returned order is "0001.jpg"; ID gives
	 * "<object_id>.jpg". The URL is passed to both URL arguments of the holder.
	 */
	private Downloader.DownloadHolder getPhotoHolder(final String id, String url, String folderName, int i, int total){
			String photoName = "";
			switch (filename) {
			case ID:
				photoName = id;
				break;
			case NUM_NEWEST:
				photoName = String.format(Locale.US, "%04d", i+1);
				break;
			case NUM_OLDEST:
				photoName = String.format(Locale.US, "%04d",total-i);
				break;
			}
			photoName+=".jpg";
			File photopath = new File(path + "/" + folderName + "/" + photoName);
			return new Downloader.DownloadHolder(url, url, photoName,
					photopath);
	}
	
	/**
	 * Album row data that is parceled so the list can travel in fragment arguments; the Parcel
	 * constructor must read fields in the order writeToParcel writes them: id, name, cover, then
	 * size.
	 */
	private static class Holder implements Parcelable {
	
		String id, name, cover;
		int size;

		Holder(String id, String name, int size, String coverUrl) {
			this.id = id;
			this.name = name;
			this.size = size;
			this.cover = coverUrl;
		}
		
		private Holder(Parcel p) {
			id = p.readString();
			name = p.readString();
			cover = p.readString();
			size = p.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(name);
			dest.writeString(cover);
			dest.writeInt(size);
		}
		
		public static final Parcelable.Creator<Holder> CREATOR = new Parcelable.Creator<Holder>() {
		    public Holder createFromParcel(Parcel p) {
		    	return new Holder(p);            
		    }
		
		    public Holder[] newArray(int size) {
		        return new Holder[size];
		    }
		};
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		private ImageView cover;
		private TextView name;
		private TextView size;
		private CheckBox checkbox;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceBundle) {
		// Saved so onCreate can restore the ticks and the select-all state when the fragment is
		// recreated.
		savedInstanceBundle.putBooleanArray("selected", selected);
		savedInstanceBundle.putBoolean("allSelected", allSelected);
		super.onSaveInstanceState(savedInstanceBundle);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu item ids are string resource ids, which onOptionsItemSelected matches; the title
		// reflects allSelected at the time the menu is built.
		MenuItem select = menu
				.add(0, R.string.menu_select, 0, R.string.menu_select)
				.setIcon(R.drawable.ic_action_select_all)
				.setTitle(allSelected ? R.string.deselect : R.string.select);
		MenuItemCompat.setShowAsAction(select,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS
						| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem download = menu
				.add(0, R.string.menu_download, 1, R.string.menu_download)
				.setIcon(R.drawable.ic_download);
		MenuItemCompat.setShowAsAction(download,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS
						| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = false;
		switch (item.getItemId()) {
		case R.string.menu_select:
			selectAll();
			// The title is refreshed after the toggle, because the menu was built with the old
			// allSelected value.
			item.setTitle(allSelected ? R.string.deselect : R.string.select);
			value = true;
			break;
		case R.string.menu_download:
			downloadTask();
			value = true;
			break;
		default:
			value = super.onOptionsItemSelected(item);
		}

		return value;
	}

	/**
	 * Builds one row per entry of list, reading the selected flag at the same position;
	 * notifyDataSetChanged is called wherever list or selected change.
	 */
	private class ImageAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = LayoutInflater.from(getActivity());
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_album, parent,
						false);
				holder.name = (TextView) convertView.findViewById(R.id.albumName);
				holder.size = (TextView) convertView
						.findViewById(R.id.albumSize);
				holder.cover = (ImageView) convertView.findViewById(R.id.albumCover);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.album_checkBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Holder item = list.get(position);
			
			// Cover images load asynchronously and are scaled to fill the row's image view; a null
			// cover is passed as it is.
			Picasso.with(context).load(item.cover).fit().centerCrop().into(holder.cover);
			holder.name.setText(item.name);
			holder.size.setText(item.size+" photos");

			// The listener is rebound on every call, because rows are recycled; it captures this
			// call's position so the flip hits the right flag.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					boolean check = selected[position];
					cb.setChecked(!check);
					selected[position] = !selected[position];
				}
			});

			// The checkbox is set from selected each time, so a recycled row shows the flag of its
			// new position rather than the previous one.
			holder.checkbox.setChecked(selected[position]);

			return convertView;
		}

	}

	@Override
	public String getTitle() {
		return getArguments().getString("user");
	}
	
	@Override
	public String getSubtitle() {
		return "Albums";
	}

}
