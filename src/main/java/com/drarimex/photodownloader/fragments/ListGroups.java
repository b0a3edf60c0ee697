/*
 * Shows a searchable, alphabetically sorted list of entries parsed from the JSON array text passed
 * in the fragment arguments under "data". The "extra" argument picks the id key: "gid" when it
 * equals "groups", "id" otherwise. onCreate fills originalList, which list also points at until a
 * search runs. The adapter draws whatever list holds, and its filter swaps in the matches for the
 * search box text. Tapping a row reads list at that position, then either opens a dialog of group
 * actions or launches ListAlbums. lastQuery keeps the search text, so a rebuilt menu can restore
 * it.
 */
package com.drarimex.photodownloader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

import com.drarimex.photodownloader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class ListGroups extends BaseFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Updated on every keystroke and put back into the SearchView when the options menu is built
	 * again.
	 */
	private String lastQuery = "";
	private List<Holder> list; // the list used as element source
	private List<Holder> originalList; // holds the original list
	private ListView view;
	private CustomAdapter adapter;
	private SearchView searchView;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setHasOptionsMenu(true);
    	// Starts as an empty array, so if parsing fails the loop below adds nothing and the list
    	// stays empty.
    	JSONArray data = new JSONArray();
    	originalList = new ArrayList<Holder>();
    	list = originalList;
    	try {
    		data = new JSONArray(getArguments().getString("data"));
    	}
    	catch (Exception e) {
    		Log.e(ListGroups.class.getSimpleName(), e.toString());
    		showText(R.string.parse_error, Toast.LENGTH_SHORT);
    		getActivity().finish();
    	}
    	
    	try {
    		String id;
    	
    		// A missing "extra" argument throws here, inside this try, so the list stays empty.
    		if (getArguments().getString("extra").equals("groups")) 
    			id = "gid";
    		else
    			id = "id";
    		
    		for (int i=0; i < data.length(); i++) {
    			// Each element needs the chosen id key and "name". The first element missing one
    			// throws, which ends the loop with the rows added so far and skips the sort.
    			list.add(new Holder(data.getJSONObject(i).getString(id),data.getJSONObject(i).getString("name")));
    		}
    		
    		// now sort the list alphabetically
    		Collections.sort(list);
    		
    		Log.d(ListGroups.class.getSimpleName(), "JSON parsing OK");
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Created here so that onCreateView, which runs later, can attach it to the ListView.
    	adapter = new CustomAdapter(getActivity());
    	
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
    
    
    @Override
	public void onItemClick( AdapterView<?> parent, View v, int pos, long itemId) {
    	if (getArguments().getString("extra").equals("groups")) {
    		// Read from list, not originalList, so that while a search is active pos refers to the
    		// filtered row the user tapped.
    		final String name = list.get(pos).name;
    		final String id = list.get(pos).id;
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle(name);
    		builder.setItems(R.array.groups_list, 
    			new DialogInterface.OnClickListener() {  
    				@Override  
    				public void onClick(DialogInterface dialog, int which) {
    					// which is the index of the tapped entry in the R.array.groups_list
    					// resource.
    					switch (which) {
    					case 0:
    						context.showText("Coming soon...",Toast.LENGTH_SHORT);
    						break;
    					case 1:
    						// The tapped entry's id is placed inside a photo_tag subquery, and
    						// context.limit caps both the subquery and the outer query.
    						context.FQLquery("SELECT object_id,src,src_big FROM photo " +
    					            "WHERE object_id IN " +
    					            "(SELECT object_id FROM photo_tag WHERE subject=" + id  + " LIMIT " + context.limit + ") " +
    					            "LIMIT " + context.limit, "Timeline", name, ListPhotos.class);
    					default:    						break;
    					}
    				    
    				}
    			}
    		);
    		builder.show();
    		
    		return;
    	}
        // Any "extra" other than "groups" opens albums for the tapped entry.
        ListAlbums.launchFragment(context, false, list.get(pos).id, list.get(pos).name);
    	
	}
    
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Place an action bar item for searching.
        MenuItem item;
    	// A new SearchView is built each time the menu is created, so lastQuery is copied into it
    	// to keep the search visible.
    	searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setQueryHint("Search");
		if (lastQuery.length()>0) {
			searchView.setQuery(lastQuery, false);
			searchView.setIconified(false);
		}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
  		  public boolean onQueryTextChange(String newText) {
  			// Filtering runs off the UI thread; the matches reach the list only later, through
  			// publishResults.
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

    }
    
    /**
     * Has no rows of its own: the count and the row texts both come from the fragment's current
     * list.
     */
    class CustomAdapter extends BaseAdapter implements Filterable {
    	
    	class ViewHolder {
    		TextView name;
        }
    	
    	  public LayoutInflater mInflater;
    	  // One filter serves every query, so they run one after another on its thread, which alone
    	  // keeps the last query and its results.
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
    	        // Runs on the UI thread after performFiltering returns. Replacing list here
    	        // changes what getCount, getView and onItemClick all see.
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
    
 // a simple holder for an item's id and name
private class Holder implements Comparable<Holder> {
    	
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
			// Uses String.compareTo, which is case-sensitive: every capital letter sorts before
			// every lowercase one, so "Zoo" comes before "apple".
			return this.name.compareTo(h.name);
		}
    	
    }


@Override
public String getTitle() {
	// The title follows the same "extra" argument that chose the id key.
	return getArguments().getString("extra").equals("groups") ? "Groups" : "My pages";
}

@Override
public String getSubtitle() {
	return null;
}

    
}
