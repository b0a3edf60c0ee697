/*
 * Builds a searchable, name-sorted list of friends from a JSON array passed in the "data"
 * argument, and when a row is tapped it offers a dialog whose three choices start an album
 * listing, a Graph photos query or an FQL timeline query for that friend. originalFriendsList
 * holds every parsed friend, while friendsList is what the adapter shows. Both start as the same
 * list, and the adapter's filter swaps friendsList for a filtered copy as the search text changes.
 * The search text is kept in lastQuery so that a recreated options menu reopens the search box
 * with it.
 */
package com.drarimex.photodownloader.fragments;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarimex.photodownloader.R;
import com.drarimex.photodownloader.Utility;
import com.drarimex.photodownloader.components.ScrollListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsList extends BaseFragment implements AdapterView.OnItemClickListener {
    ListView friendsListView;
    /**
     * Rows currently shown. After filtering this is a different list from originalFriendsList, so
     * positions reported by the list view must be looked up here.
     */
    List<Holder> friendsList;
    List<Holder> originalFriendsList;

    /**
     * Latest text typed in the search box, empty until the user types. It is used to restore the
     * search view when the menu is rebuilt.
     */
    private String lastQuery="";
    private FriendListAdapter adapter;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        JSONArray all=new JSONArray();
        originalFriendsList=new ArrayList<Holder>();
        // Both fields refer to the same list until the first filter result is published, so
        // sorting friendsList at the end of onCreate sorts originalFriendsList too.
        friendsList=originalFriendsList;
        try {
            // If the argument is missing or is not a JSON array, all stays empty and the list
            // shows no friends after the error toast.
            all=new JSONArray(getArguments().getString("data"));
        } catch (Exception e){
            Log.e("FriendsList",e.toString());
            showText(R.string.parse_error,Toast.LENGTH_SHORT);
        }
        for (int i=0;i<all.length();i++){
            // An entry missing name, id or picture.data throws and is skipped silently. A missing
            // url becomes an empty string through optString, so that friend is still added.
            try {
                Holder friend=new Holder();
                JSONObject jsonFriend = all.getJSONObject(i);
                friend.name=jsonFriend.getString("name");
                friend.id=jsonFriend.getString("id");
                friend.url=jsonFriend.getJSONObject("picture").getJSONObject("data").optString("url");
                originalFriendsList.add(friend);
            } catch (JSONException e) {
            }
        }
        // The order comes from Holder.compareTo, which compares names.
        Collections.sort(friendsList);
        adapter = new FriendListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.list, container, false);
        friendsListView = (ListView) view.findViewById(R.id.list);
        friendsListView.setOnItemClickListener(this);
        friendsListView.setAdapter(adapter);
        friendsListView.setOnScrollListener(new ScrollListener(context));
        friendsListView.setTextFilterEnabled(true);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // position indexes the filtered list, so with the query "ann" the first row is the first
        // matching friend, not the first friend overall.
        final String friendId = friendsList.get(position).id;
        final String name=friendsList.get(position).name;
        Log.d("FriendsList","Selected "+friendId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(name);
        builder.setItems(R.array.photos_list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the chosen entry in R.array.photos_list; any index outside
                // 0 to 2 does nothing.
                switch(which){
                    case 0:
                        ListAlbums.launchFragment(context,true,friendId,name);
                        break;
                    case 1:
                        Bundle params = Utility.getTaggedPhotosBundle(context.limit);
                        context.graphQuery(friendId+"/photos",params,"Tagged",name,ListPhotos.class);
                        break;
                    case 2:
                        // Locale.US keeps the %s and %d values in ASCII digits whatever the device
                        // locale. The inner query takes up to 5000 photo attachments from the
                        // friend's stream, and the outer one returns at most context.limit of
                        // those photos, newest first.
                        context.FQLquery(String.format(Locale.US,"SELECT object_id, src, src_big FROM photo WHERE pid IN " +
                                        "(SELECT attachment.fb_object_id FROM stream WHERE source_id=%s AND attachment.fb_object_type='photo' LIMIT 5000) " +
                                        "ORDER BY modified DESC LIMIT %d",
                                friendId,context.limit),"Timeline",name,ListPhotos.class);
                        break;
                }
            }
        });
        builder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A new SearchView is built each time the menu is created, so the last query is copied
        // back into it and the box is expanded rather than left as an icon.
        searchView=new SearchView(getActionBar().getThemedContext());
        searchView.setQueryHint("Search");
        if (lastQuery.length()>0){
            searchView.setQuery(lastQuery, false);
            searchView.setIconified(false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Only text changes are recorded in lastQuery; submitting just runs the filter
                // again.
                adapter.getFilter().filter(newText);
                lastQuery=newText;
                return true;
            }
        });
        MenuItem item=menu.add(R.string.menu_search).setIcon(R.drawable.ic_action_search);
        MenuItemCompat.setActionView(item, searchView);
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public String getTitle() {
        return getString(R.string.friends);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    private class FriendListAdapter extends BaseAdapter implements Filterable{
        private LayoutInflater mInflater;
        // One filter serves every query, so they run one after another on its thread, which alone
        // keeps the last query and its results.
        private Filter filter;
        String previousConstraint="";
        List<Holder> previousResults;

        public FriendListAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }
        @Override
        public int getCount() {
            return friendsList.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.friend_item, parent,false);
                holder.profile_pic = (ImageView) convertView.findViewById(R.id.profile_pic);
                holder.name= (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else holder = (ViewHolder)convertView.getTag();
            Holder friend=friendsList.get(position);
            // An empty url is passed as null so that Picasso loads nothing for this row instead of
            // requesting an empty path.
            Picasso.with(context)
                    .load(friend.url.isEmpty()?null:friend.url)
                    .fit()
                    .centerCrop()
                    .into(holder.profile_pic);
            try {
                holder.name.setText(friend.name);
            } catch (Exception e){
                holder.name.setText("");
            }
            return convertView;
        }

        private class ViewHolder {
            TextView name;
            ImageView profile_pic;
        }

        @Override
        public Filter getFilter() {
            if (filter==null) filter=new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread after performFiltering. Replacing friendsList here and
                    // then notifying keeps getCount and getView reading the same list.
                    friendsList = (List<Holder>)results.values;
                    notifyDataSetChanged();
                }

                @SuppressLint("DefaultLocale")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    // An empty or null query shows the full list again.
                    if (constraint==null || constraint.length()==0){
                        results.values = originalFriendsList;
                        results.count = originalFriendsList.size();
                    } else {
                        List<Holder> filteredFriends=new ArrayList<Holder>();
                        // A query that contains the previous one narrows its results, e.g. "anna"
                        // after "ann"; any other starts again from the full list. The shown list is
                        // only replaced in publishResults.
                        String query=constraint.toString().toLowerCase();
                        List<Holder> source=previousConstraint.length()>0 && query.contains(previousConstraint) ? previousResults : originalFriendsList;
                        // previousResults points at the new list before it is filled, so the next
                        // narrowing query reads exactly the matches this loop adds.
                        previousConstraint=query;
                        previousResults=filteredFriends;
                        for (Holder friend : source) {
                            // Matching is a case-insensitive substring test on the name,
                            // lowercased with the default locale, so "ann" matches "Joanne".
                            if (friend.name.toLowerCase().contains(query)) {
                                filteredFriends.add(friend);
                            }
                        }
                        results.values=filteredFriends;
                        results.count=filteredFriends.size();
                    }
                    return results;
                }
            };
            return filter;
        }
    }

    private static class Holder implements Comparable<Holder>{
        String name;
        String url;
        String id;
        @Override
        public int compareTo(Holder another) {
            // Plain String comparison is case-sensitive, so every capitalised name sorts before a
            // lowercase one, for example "Zoe" before "anna".
            return name.compareTo(another.name);
        }
    }

}
