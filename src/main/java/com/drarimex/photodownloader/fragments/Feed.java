/*
 * Loads photos from the signed-in user's Facebook "Photos" stream with one FQL multi-query and
 * shows them as thumbnails with the poster's name and the post date. fetchFeed parses the result
 * sets into the static feedList and the parallel src_big/object_ids arrays, then rebinds
 * ImageAdapter, which reads feedList directly. A reset fetch starts from the newest post. Each
 * response moves createdTimeOffset to its oldest post, so the footer's fetch appends older posts.
 * Tapping a row opens ImagePager at that position, and onResume reapplies the quality and
 * thumbnail-size settings.
 */
package com.drarimex.photodownloader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.drarimex.photodownloader.R;
import com.drarimex.photodownloader.Utility;
import com.drarimex.photodownloader.components.ScrollListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Feed extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Static, so the rows and the adapter's count outlive a fragment instance. A reset fetch
     * replaces the list and a load-more fetch appends to it.
     */
    private static ArrayList<Holder> feedList = new ArrayList<Holder>();
    /**
     * Thumbnail edge in pixels, derived in onResume from the "thumb" preference; it sets both the
     * ImageView size and the Picasso resize.
     */
    private static int thumbsize;
    /**
     * Follows the hq_gallery setting, read again in onResume.
     */
    private static boolean HQ = false;
    /**
     * Posts per page; the photo subquery allows three times this many, 240 photos.
     */
    private int feedLimit = 80;
    /**
     * Upper bound on created_time in the stream query. fetchFeed(true) restores this start value,
     * and each parsed stream result lowers it to the oldest post returned.
     */
    private long createdTimeOffset = 9999999999L;
    private ListView listView;
    private Button footerButton;
    private ImageAdapter adapter;
    /**
     * Static like feedList, which they are built from, so a new instance's rows open the pager
     * before its first page arrives.
     */
    private static String[] src_big, object_ids;
    /**
     * While true, the footer button is hidden and onPrepareOptionsMenu hides the refresh item.
     */
    private boolean isRefreshing = false;
    /**
     * Makes onStart fetch only once per fragment instance. That fetch starts again from the newest
     * post and replaces the list that a previous instance left.
     */
    private boolean firstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);

        listView = (ListView) view.findViewById(R.id.list);

        // The footer loads the next, older page without resetting the list.
        footerButton = new Button(context);
        footerButton.setText(R.string.load_more);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchFeed(false);
            }
        });

        adapter = new ImageAdapter(this);

        listView.setOnItemClickListener(this);
        listView.addFooterView(footerButton);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ScrollListener(context));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;
            fetchFeed(true);
        }
    }

    private void setRefreshing(boolean refreshing) {
        isRefreshing = refreshing;
        // Hiding the footer and invalidating the menu keep "load more" and refresh from being
        // pressed again while a request is in flight.
        footerButton.setVisibility(refreshing ? View.GONE : View.VISIBLE);
        if (context != null) context.supportInvalidateOptionsMenu();
        context.setLoading(refreshing);
    }

    void fetchFeed(final boolean reset) {
        // With no session, nothing is requested and the refreshing state is left as it was.
        final Session session = Utility.getSession(context);
        if (session != null) {
            if (reset) createdTimeOffset = 9999999999L;

            // A single FQL multi-query. It asks for the posts of the "Photos" stream filter,
            // newest first, limited to feedLimit posts older than createdTimeOffset, together with
            // the names of the users, pages and groups that posted and the URLs of the photos
            // attached to those posts. For a reset fetch with feedLimit 80 this gives
            // created_time<9999999999 ... LIMIT 80, and LIMIT 240 in the photo subquery.
            String query = "{\"feed\":\"SELECT actor_id, created_time, attachment.media.photo.fbid FROM stream " +
                    "WHERE filter_key IN (SELECT filter_key FROM stream_filter WHERE uid=me() AND name='Photos') AND created_time<" + createdTimeOffset + " AND is_hidden=0 ORDER BY created_time DESC LIMIT " + feedLimit + "\"," +
                    "\"users\":\"SELECT name, uid FROM user WHERE uid IN (SELECT actor_id FROM #feed)\"," +
                    "\"pages\":\"SELECT name, page_id FROM page WHERE page_id IN (SELECT actor_id FROM #feed)\"," +
                    "\"groups\":\"SELECT name, gid FROM group WHERE gid IN (SELECT actor_id FROM #feed)\"," +
                    "\"photos\":\"SELECT object_id, src, src_big FROM photo " +
                    "WHERE object_id IN (select attachment.media.photo.fbid FROM #feed LIMIT " + feedLimit * 3 + ") LIMIT " + feedLimit * 3 + "\"}";

            setRefreshing(true);
            showText("Refreshing...", Toast.LENGTH_LONG);
            Bundle params = new Bundle();
            params.putString("q", query);
            Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
                public void onCompleted(Response response) {
                    // Cleared before any parsing, so the footer and the refresh item come back
                    // even if the parse then fails.
                    setRefreshing(false);
                    if (response.getError() == null) {
                        JSONArray data;
                        try {
                            // Any failure to reach the result array ends the callback with an
                            // error toast and leaves feedList and the paging offset unchanged.
                            data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
                        } catch (Exception e) {
                            Log.e("FQL", e.toString());
                            showText("Error retrieving data", Toast.LENGTH_SHORT);
                            return;
                        }

                        // ids maps each photo fbid to the post it came from. names maps every
                        // user, page and group id to a display name in one map, because a post
                        // carries only actor_id.
                        HashMap<Long, StreamHolder> ids = new HashMap<Long, StreamHolder>();
                        HashMap<Long, String> names = new HashMap<Long, String>();
                        JSONArray temp;
                        try {
                            temp = data.getJSONObject(0).getJSONArray("fql_result_set");
                            Log.d("Stream length: ", temp.length() + "");
                            // The last row is the oldest because of ORDER BY created_time DESC, so
                            // the next load-more asks for strictly older posts. If that post was
                            // made at 1400000000, the next query uses created_time<1400000000.
                            // With an empty result set this lookup throws, the catch below skips
                            // the loop and the offset stays as it was.
                            createdTimeOffset = temp.getJSONObject(temp.length() - 1).getLong("created_time");
                            for (int i = 0; i < temp.length(); i++) {
                                // A post without an attachment or media is skipped, and the
                                // posts after it are still read.
                                try {
                                    StreamHolder holder = new StreamHolder(temp.getJSONObject(i).getLong("created_time"), temp.getJSONObject(i).getLong("actor_id"));
                                    JSONArray photos = temp.getJSONObject(i).getJSONObject("attachment").getJSONArray("media");
                                    // At most 7 photos per post are mapped (j from 0 to 6), so a
                                    // post with 10 media contributes 7. An fbid seen in two posts
                                    // keeps the later post.
                                    for (int j = 0; j < photos.length() && j <= 6; j++)
                                        ids.put(photos.getJSONObject(j).getJSONObject("photo").getLong("fbid"), holder);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Result sets are read by position: 4 for uid/name pairs, 2 for
                            // page_id, 1 for gid and 3 for photos. A set whose rows lack the
                            // expected key throws and contributes nothing from that point, and the
                            // other sets are still read.
                            temp = data.getJSONObject(4).getJSONArray("fql_result_set");
                            for (int i = 0; i < temp.length(); i++)
                                names.put(temp.getJSONObject(i).getLong("uid"), temp.getJSONObject(i).getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            temp = data.getJSONObject(2).getJSONArray("fql_result_set");
                            for (int i = 0; i < temp.length(); i++)
                                names.put(temp.getJSONObject(i).getLong("page_id"), temp.getJSONObject(i).getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            temp = data.getJSONObject(1).getJSONArray("fql_result_set");
                            for (int i = 0; i < temp.length(); i++)
                                names.put(temp.getJSONObject(i).getLong("gid"), temp.getJSONObject(i).getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // The list is replaced only here, after the response has arrived, so a
                        // refresh that fails earlier keeps the old rows on screen.
                        if (reset) feedList = new ArrayList<Holder>();
                        try {
                            temp = data.getJSONObject(3).getJSONArray("fql_result_set");
                            for (int i = 0; i < temp.length(); i++) {
                                StreamHolder holder = ids.get(temp.getJSONObject(i).getLong("object_id"));
                                // A photo is kept only if it belongs to a mapped post and that
                                // post's actor has a name; every other photo row is dropped
                                // silently.
                                if (holder != null) {
                                    // created_time is in seconds, so it is multiplied by 1000 for
                                    // Date. It is formatted once here for display.
                                    String time = new Date(holder.time * 1000).toLocaleString();
                                    String object_id = temp.getJSONObject(i).getString("object_id");
                                    String actor = names.get(holder.actor_id);
                                    String link = temp.getJSONObject(i).getString("src");
                                    String link_big = temp.getJSONObject(i).getString("src_big");
                                    if (actor != null)
                                        feedList.add(new Holder(object_id, link, link_big, actor, time));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Both arrays are rebuilt from the whole feedList on each response, so
                        // index i in each of them is row i of the list. ImagePager relies on this
                        // when it receives a row position.
                        src_big = new String[feedList.size()];
                        object_ids = new String[feedList.size()];
                        int i = 0;
                        for (Holder holder : feedList) {
                            src_big[i] = holder.link_big;
                            object_ids[i] = holder.object_id;
                            i++;
                        }
                        adapter.notifyDataSetChanged();
                        System.gc();
                        if (reset) {
                            // After a reset the list scrolls back to the top; after a load-more it
                            // stays where the user was.
                            listView.setSelectionAfterHeaderView();
                        }
                    } else {
                        showText("Facebook error", Toast.LENGTH_SHORT);
                    }
                }
            });

            final RequestAsyncTask task = request.executeAsync();
            final Handler handler = new Handler();
            // After 35 seconds, a request whose task is still RUNNING is reported as timed out and
            // the refreshing state is cleared, so the footer and refresh item return. The task is
            // not cancelled, so its callback may still run later and update the list.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        setRefreshing(false);
                        showText(R.string.timeout, Toast.LENGTH_SHORT);
                    }
                }
            }, 35000);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Bundle arguments = new Bundle();
        // These are the static arrays from the most recent response, indexed the same way as the
        // rows.
        arguments.putStringArray("images_urls", src_big);
        arguments.putStringArray("images_ids", object_ids);
        arguments.putString("user", "Feed");
        arguments.putString("extra", "");
        arguments.putInt("position", position);
        context.loadFragment(ImagePager.class, arguments);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs HQ with the hq_gallery preference and rebinds only when it changed, so the rows
        // reload from src_big or src.
        if (prefs.getBoolean("hq_gallery", false) != HQ) {
            HQ = !HQ;
            adapter.notifyDataSetChanged();
        }
        // The "thumb" preference is a string in dp; 95 on a screen with density 2.0 becomes 190
        // px. Parsing throws if the stored string is not an integer.
        int size = Integer.parseInt(prefs.getString("thumb", "95"));
        int newThumbsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        if (thumbsize != newThumbsize)
            thumbsize = newThumbsize;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The string resource id doubles as the item id that onOptionsItemSelected and
        // onPrepareOptionsMenu look for.
        MenuItemCompat.setShowAsAction(menu.add(0, R.string.menu_refresh, 0, R.string.menu_refresh)
                .setIcon(R.drawable.ic_action_refresh)
                .setVisible(!isRefreshing), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after each supportInvalidateOptionsMenu from setRefreshing, so the item stays
        // hidden during a fetch.
        menu.findItem(R.string.menu_refresh).setVisible(!isRefreshing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.string.menu_refresh:
                // A manual refresh resets paging and replaces the list.
                fetchFeed(true);
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public String getTitle() {
        return getString(R.string.feed);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    private static class ImageAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        BaseFragment fragment;

        public ImageAdapter(BaseFragment fragment) {
            this.fragment = fragment;
            mInflater = LayoutInflater.from(fragment.context);
        }

        /**
         * Reads the static feedList directly, so each notifyDataSetChanged shows the list that the
         * last response built.
         */
        public int getCount() {
            return feedList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_feed, parent, false);
                holder.actor = (TextView) convertView.findViewById(R.id.feedActor);
                holder.date = (TextView) convertView.findViewById(R.id.feedDate);
                holder.image = (ImageView) convertView.findViewById(R.id.feedImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Forces a square box of thumbsize pixels, reusing the existing params when there are
            // any, so recycled rows follow a changed thumbnail size.
            ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(thumbsize, thumbsize);
            } else {
                layoutParams.height = thumbsize;
                layoutParams.width = thumbsize;
            }
            holder.image.setLayoutParams(layoutParams);

            Holder photo = feedList.get(position);
            // HQ picks the big source. Either way, Picasso resizes to thumbsize and center-crops
            // to fill the square.
            Picasso.with(fragment.context).load(HQ ? photo.link_big : photo.link)
                    .placeholder(R.drawable.ic_stub)
                    .resize(thumbsize, thumbsize)
                    .centerCrop()
                    .into(holder.image);

            holder.actor.setText(feedList.get(position).actor);
            holder.date.setText(feedList.get(position).time);
            return convertView;
        }

        private static class ViewHolder {
            TextView actor;
            TextView date;
            ImageView image;
        }
    }

    /**
     * One displayed photo: its id, its small and big image URLs, the poster's name and the
     * formatted post time.
     */
    private static class Holder {
        public String object_id;
        public String time;
        public String link;
        public String link_big;
        public String actor;

        Holder(String objectID, String Link, String Link_big, String Actor, String Time) {
            object_id = objectID;
            time = Time;
            link = Link;
            link_big = Link_big;
            actor = Actor;
        }
    }

    /**
     * The created_time (in seconds) and actor_id of one stream post, shared by every photo that
     * ids maps to that post.
     */
    private static class StreamHolder {
        public long time;
        public long actor_id;

        StreamHolder(long Time, long Actor) {
            time = Time;
            actor_id = Actor;
        }
    }
}
