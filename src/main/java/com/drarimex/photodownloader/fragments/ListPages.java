/*
 * Shows the user's liked pages as a searchable, name-sorted list backed by a private file,
 * "pcache", which holds one page per line as id, ":page_delim:", name. dataAreReady lets a caller
 * make sure that file exists before showing the fragment, and downloads the likes through one
 * Facebook Graph batch request when it doesn't. onCreate only reads the file. The refresh menu
 * item downloads again, rewrites the file and reloads originalList. The adapter draws list, and
 * its filter narrows list from the search text, reusing the previous matches when the new query
 * extends the old one.
 */
package com.drarimex.photodownloader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.drarimex.photodownloader.MainActivity;
import com.drarimex.photodownloader.R;
import com.drarimex.photodownloader.Utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPages extends BaseFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * error is true when the download failed, timed out or could not be parsed, and false when the
	 * cache was already readable or has just been written.
	 */
	public interface Callback {
		  void onCompleted(boolean error);
	}
	
	private String lastQuery = "";
	private List<Holder> originalList; // holds the original list
	private List<Holder> list; // the list used as element source
	private ListView view;
	private CustomAdapter adapter;
	private SearchView searchView;
	
	
	/**
	 * Ordered by name with String.compareTo, which is case-sensitive, so capitalised names sort
	 * first.
	 */
	private static class Holder implements Comparable<Holder> {
		
		String id;
		String name;
		
		public Holder(String id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public String toString() {
			return this.name;
		}
		
		@Override
		public int compareTo(Holder h) {
			return this.name.compareTo(h.name);
		}
		
	}
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Returns null when the file is missing, unreadable or empty, or when any line lacks the
    	// delimiter.
    	originalList = getPagesFromCache(context);
    	if (originalList == null) {
    		showText("No pages found. You could try a refresh",Toast.LENGTH_SHORT);
    		originalList = new ArrayList<Holder>();
		}
    	list = originalList;
    	
    	adapter = new CustomAdapter(context);
    	
    	setHasOptionsMenu(true);
 
    }
    
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list,container,false);
    	view = (ListView) v.findViewById(R.id.list);
    	view.setOnItemClickListener(this);
    	view.setAdapter(adapter);
    	view.setTextFilterEnabled(true);
    	
		return v;
    	
    }
    
    /**
     * When the cache already reads back, callback runs at once on the calling thread. Otherwise it
     * runs only after the download attempt ends. The cached list is read just for this test and
     * then dropped.
     */
    public static void dataAreReady(final MainActivity context, final Callback callback) {
    	
    	if (getPagesFromCache(context) != null) {
    		callback.onCompleted(false);
    		return;
    	}
    	// else 
    	downloadAndWritePages(context, new Callback() {
			@Override
			public void onCompleted(boolean error) {
				callback.onCompleted(error);
			} 
    	});
    	
    }
    
    private static void downloadAndWritePages(final MainActivity context, final Callback callback) {
    	
    	// Template for one chained batch entry. The first %d names the entry, and the second names
    	// the entry before it, whose paging cursor is fed into "after" through a JSONPath result
    	// reference. For example, i = 3 yields "pages3" continuing after pages2's cursor.
    	final String queryS = "{\"method\":\"GET\",\"name\":\"pages%d\",\"relative_url\":\"me/likes?limit=1000&fields=id,name" +
				"&after={result=pages%d:$.paging.cursors.after}\",\"omit_response_on_success\":false},";
    	
    	StringBuilder query = new StringBuilder();
    	
    	query.append("[{\"method\":\"GET\",\"name\":\"pages1\",\"relative_url\":\"me/likes?limit=1000&fields=id,name\",\"omit_response_on_success\":false},");
    	// batch of 25 chained queries of up to 1000 likes each, the first one included
    	for (int i=2; i <= 25; i++) {
    		// Adds entries pages2 to pages25, so with pages1 the batch holds 25 requests of up to
    		// 1000 likes each.
    		query.append(String.format(queryS, i, i-1));
    	}
    	// Drops the comma left by the last entry before the array is closed.
    	query.deleteCharAt(query.length()-1);
    	query.append("]");
    	
    	Bundle params = new Bundle();
        params.putString("batch", query.toString());
        params.putString("include_headers", "false");
        
        Session s = Utility.getSession(context);
        // Without a session the method returns without starting a request and without calling
        // callback.
        if (s != null) {
        	
        	Request request = new Request(s, "", params, HttpMethod.POST,
        	
	        	new Request.Callback() {
	        		public void onCompleted(Response response) {
	        		
	        			// Every response clears the loading state first, whether it succeeded or
	        			// not.
	        			context.setLoading(false);	
	        			
	        			if (response.getError() == null) {
	        				
	        				// One GraphObject per batch entry, in the order the entries were sent.
	        				GraphObjectList<GraphObject> finalList = response.getGraphObjectList();
	        				Iterator<GraphObject> it = finalList.iterator();
	        				JSONArray likes;
	        				List<Holder> result = new ArrayList<Holder>();
	        				
	        				while (it.hasNext()) {
		                		
	        					try {
	                			// Each entry's "body" is itself JSON text, so it is parsed again
	                			// to reach its "data" array.
	                			likes = new JSONObject(it.next().getInnerJSONObject().getString("body")).getJSONArray("data");
	                			// An empty page means the cursors ran out, and any later entries
	                			// are not read.
	                			if (likes.length() == 0) // no more data
	                				break;
	                			
	                			for (int i=0; i < likes.length(); i++) {
	                			
	                    			// A like missing "id" or "name" is skipped alone, and the rest
	                    			// of the page is still kept.
	                    			try {
	                    				JSONObject obj = likes.getJSONObject(i);
	                    				String id = obj.getString("id");
	                    				String name = obj.getString("name");
	                    				result.add(new Holder(id,name));
									} catch (JSONException e) {
										e.printStackTrace();
									}
	                   
	                			}
	        				} catch (JSONException e) {
	        					// Any other parse failure drops everything collected so far, and
	        					// the cache is left unchanged.
	        					e.printStackTrace();
	        					context.showText(R.string.fb_error,Toast.LENGTH_SHORT);
	        					callback.onCompleted(true);
	        					return;
	        				}
        					
	                	}
	                	
	        			// Pages are written in the order received; they are sorted only when read
	        			// back. callback gets false even if writing returns false.
	        			writePagesToCache(result, context);
	        			callback.onCompleted(false);
	                	return;

	        	}
	        			
        		else if (response.getError().shouldNotifyUser())
					context.showText(response.getError().getUserActionMessageId(),Toast.LENGTH_SHORT);
				else 
					context.showText(R.string.fb_error,Toast.LENGTH_SHORT);
        		
        		callback.onCompleted(true);
        		return;
        	}
        			
            }
        );
            // execute the request asynchronously (will call the callback)
       
            Log.d(ListPages.class.getSimpleName(),"Starting query...");
            context.setLoading(true);
            final RequestAsyncTask task = request.executeAsync();  
           
            // Bound to the calling thread's Looper, so this method must run on a thread that has
            // one, such as the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
            	public void run() {
        			// The timeout fires after 45 seconds. Only a task that is still running gets
        			// cancelled and reported as an error; a task that has already delivered its
        			// response has already called callback.
        			if (task.getStatus() == AsyncTask.Status.RUNNING) {
        				context.setLoading(false);
                    	context.showText(R.string.timeout,Toast.LENGTH_SHORT);
                    	task.cancel(true);
                    	callback.onCompleted(true);
        			}
            	}
             }, 45000); 
        
        }
    }
   
    
    /**
     * Each line is split on the delimiter: "12:page_delim:Foo" gives id "12" and name "Foo". A
     * line with no delimiter throws ArrayIndexOutOfBoundsException, which makes the whole read
     * return null. An empty file also returns null, so callers treat it as "no cache".
     */
    private static List<Holder> getPagesFromCache(final Activity ctx) {
    	try {
			FileInputStream fis = ctx.openFileInput("pcache");
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);
			String inputString;
			List<Holder> result = new ArrayList<Holder>();
			while ((inputString = bufferedReader.readLine()) != null) {
				String[] strings = inputString.split(":page_delim:");
				result.add(new Holder(strings[0],strings[1]));
			}
		   	bufferedReader.close();
		   	if (!result.isEmpty()) {
		   		Collections.sort(result);
		   		Log.d(ListPages.class.getSimpleName(), "Pages retrieved from cache");
		   		return result;
		   	}      
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
    	
    	return null;
    }
    
    private static boolean writePagesToCache(final List<Holder> list, final Activity ctx) {
    	try {
			// MODE_PRIVATE replaces any earlier file content, so the cache always holds just the
			// latest download.
			FileOutputStream fos = ctx.openFileOutput("pcache", Context.MODE_PRIVATE);
			PrintWriter printWriter = new PrintWriter(fos);
			
		 	for (Holder h : list) {
		   		printWriter.write(h.id + ":page_delim:" + h.name + "\n");
		   	}
		 	printWriter.flush();
		 	printWriter.close();
		 	Log.d(ListPages.class.getSimpleName(),"Pages writed to cache");
		 	return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return false;
    }
   
    @Override
    public void onItemClick(final AdapterView<?> parent, final  View v,final int pos, final long itemId) {
        // Reads the filtered list, so the position matches the row the user sees.
        ListAlbums.launchFragment(context, false, list.get(pos).id, list.get(pos).name);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Place an action bar item for searching.
        MenuItem item;
        
        searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setQueryHint("Search");
		// The menu is rebuilt with a new SearchView, so a non-empty saved query is put back and
		// the view is expanded.
		if (lastQuery.length() > 0) {
			searchView.setQuery(lastQuery, false);
			searchView.setIconified(false);
		}
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		  public boolean onQueryTextChange(String newText) {
			adapter.getFilter().filter(newText);
			lastQuery = newText;
			return true; 
		  }
		  public boolean onQueryTextSubmit(String query) {
		     adapter.getFilter().filter(query);
		     return true;
		  }
		});
        
        item = menu.add(R.string.menu_search)
                .setIcon(R.drawable.ic_action_search);
        MenuItemCompat.setActionView(item, searchView);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        // R.string.menu_refresh is reused as the item id, which lets onOptionsItemSelected match
        // the item with a plain switch case.
        item = menu.add(Menu.NONE, R.string.menu_refresh, 15, R.string.menu_refresh)
                .setIcon(R.drawable.ic_action_refresh);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.string.menu_refresh:
                
                showText("Refreshing...",Toast.LENGTH_SHORT);
                
                // On error nothing here changes, so the old list and any active search stay as
                // they were.
                downloadAndWritePages(context, new Callback() {
        			@Override
        			public void onCompleted(boolean error) {
        				if (!error) {
        					Log.d(ListPages.class.getSimpleName(),"Pages cache updated");
        					// Read back from the file rather than from the download, so the list
        					// comes out sorted and in the same form as at startup.
        					originalList = getPagesFromCache(context);
        			    	if (originalList == null) {
        			    		showText("No pages found. You could try a refresh",Toast.LENGTH_SHORT);
        			    		originalList = new ArrayList<Holder>();
        			    	}
        			    	// Points the adapter back at the full list, so all rows show, and the
        			    	// next query searches the fresh list.
        			    	list = originalList;
        			    	adapter.previousConstraint = "";
        					adapter.notifyDataSetChanged();
        				}
        			} 
            	});

                handled  = true;
                break;
            default:
                // Items other than refresh, including search, fall through to the base class.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
    
    
    
    /**
     * Has no rows of its own: the count and the row texts come from the fragment's current list,
     * which refresh and the filter both replace.
     */
    private class CustomAdapter extends BaseAdapter implements Filterable {
    	
    	class ViewHolder {
    		TextView name;
        }
    	
    	  public LayoutInflater mInflater;
    	  // One filter serves every query, so they run one after another on its thread, which keeps
    	  // the last query and its results; a refresh forgets the query.
    	  Filter filter;
    	  String previousConstraint = "";
    	  List<Holder> previousResults;

    	  public CustomAdapter(Activity activity) {
    	    mInflater = LayoutInflater.from(activity);
    	  }

    	  @Override
    	  public int getCount() {
    	    return list.size();
    	  }


    	  @Override
    	  public Object getItem(int arg0) {
    	    // Rows are never fetched through getItem or getItemId; onItemClick reads list by
    	    // position.
    	    return null;
    	  }

    	  @Override
    	  public long getItemId(int position) {
    	    return 0;
    	  }

    	  // called each time a row of the list has to be shown; recycles the row views
    	  @Override
    	  public View getView(int position, View convertView, ViewGroup parent) {
    	    ViewHolder holder = null;
    	    if (convertView == null) {
    	      holder = new ViewHolder();
    	      convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent,false);
    	      holder.name = (TextView)convertView.findViewById(android.R.id.text1);
    	      convertView.setTag(holder);
    	    } else {
    	      holder = (ViewHolder) convertView.getTag();
    	    }

    	    Holder h = list.get(position);
    	    holder.name.setText(h.name);

    	    return convertView;
    	  }
    	  @Override
    	  public Filter getFilter() {
    	    if (filter == null) filter = new Filter() {
    	      @SuppressWarnings("unchecked")
    	      @Override
    	      protected void publishResults(CharSequence constraint, FilterResults results) {
    	        // Runs on the UI thread after performFiltering; replacing list here changes what
    	        // getCount, getView and onItemClick see.
    	        list = (List<Holder>) results.values;
    	        notifyDataSetChanged();
    	      }

    	      @SuppressLint("DefaultLocale")
				@Override
    	      protected FilterResults performFiltering(CharSequence constraint) {

    	        FilterResults results = new FilterResults();
    	        // If there's nothing to filter on, return the original data for your list
    	        if (constraint == null || constraint.length() == 0) {
    	          // An empty query hands back originalList itself, so list and originalList become
    	          // the same object again.
    	          results.values = originalList;
    	          results.count = originalList.size();
    	        }
    	        else {
    	          List<Holder> filterResultsData = new ArrayList<Holder>();

    	          // A query that contains the previous one only searches the rows that query
    	          // kept, e.g. "abc" after "ab" scans just the "ab" hits. Any other query restarts
    	          // from originalList, e.g. "abd" after "abc". list is only replaced in
    	          // publishResults.
    	          String query = constraint.toString().toLowerCase();
    	          List<Holder> source = previousConstraint.length() > 0 && query.contains(previousConstraint) ? previousResults : originalList;
    	          previousConstraint = query;
    	          // Recorded before the loop fills it; the loop runs within this same call, so the
    	          // next query sees the complete result.
    	          previousResults = filterResultsData;

    	          for (Holder p : source) {
	        	      // Matching is a case-insensitive substring test, so a query of "ab" keeps
	        	      // "Cabin" and "ABBA".
	        	      if (p.name.toLowerCase().contains(query)) {
	        	    	  filterResultsData.add(p);
	        	      }
    	          }

    	          results.values = filterResultsData;
	     	      results.count = filterResultsData.size();

    	        }
    	        return results;
    	      }
    	    };

    	    return filter;
    	  }
    	}


@Override
public String getTitle() {
	return "Pages";
}

@Override
public String getSubtitle() {
	return null;
}

}
