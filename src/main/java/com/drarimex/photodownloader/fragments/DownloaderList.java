/*
 * Shows the Downloader fragment's download queue as a list, each row with a thumbnail, a name, a
 * status line and a cancel or retry button. setDownloaderFragment must run before onCreateView,
 * because the adapter copies the list reference when it is built and then reads that shared list
 * directly. Both the options-menu action and the row buttons change the Downloader's download list
 * and then call notifyDataSetChanged. On start and stop the fragment calls back into the
 * Downloader.
 */
package com.drarimex.photodownloader.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarimex.photodownloader.R;
import com.drarimex.photodownloader.components.ScrollListener;
import com.drarimex.photodownloader.fragments.Downloader.DownloadHolder;
import com.drarimex.photodownloader.fragments.Downloader.DownloadHolder.State;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DownloaderList extends BaseFragment {

    /**
     * The same List object as the Downloader's download list, not a copy; it is null until
     * setDownloaderFragment runs.
     */
    private List<DownloadHolder> list;
    Downloader mDownloaderFragment;
    private ListView listView;
    private TextView emptyMessage;
    ListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the Downloader's button state each time this list starts, and is skipped while
        // no Downloader is attached.
        if (mDownloaderFragment != null) mDownloaderFragment.updateShowButtonStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        emptyMessage = (TextView) view.findViewById(R.id.infoText);
        // ListAdapter.getCount controls this label's visibility; this code only sets its look.
        emptyMessage.setText("Empty");
        emptyMessage.setTextColor(Color.LTGRAY);
        emptyMessage.setTextSize(48);

        // Built after emptyMessage is found, so the first getCount can already toggle it. The
        // adapter captures list at this point, so it shows no rows if no Downloader was attached
        // yet.
        adapter = new ListAdapter(this);

        listView.setOnItemClickListener(null);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(false);
        listView.setOnScrollListener(new ScrollListener(context));

        return view;
    }

    @Override
    public void onStop() {
        if (mDownloaderFragment != null)
            mDownloaderFragment.changeDownloaderListVisibility(true);
        super.onStop();
    }

    public void setDownloaderFragment(Downloader fragment) {
        mDownloaderFragment = fragment;
        // Reads mDownloadsList without a null check, so the Downloader must already hold its
        // download list when it is attached here.
        list = mDownloaderFragment.mDownloadsList.list;
    }

    private void hideDownloadedFiles() {
        // Removes finished entries from the shared list in place; because the adapter reads that
        // same list, the notify that follows is all the redraw needs.
        if (mDownloaderFragment.mDownloadsList != null)
            mDownloaderFragment.mDownloadsList.removeDownloadedFiles();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The string resource id doubles as the menu item id, which is what onOptionsItemSelected
        // switches on.
        MenuItemCompat.setShowAsAction(menu.add(0, R.string.menu_hide_downloaded, 0, R.string.menu_hide_downloaded)
                .setIcon(R.drawable.ic_action_refresh), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.string.menu_hide_downloaded:
                hideDownloadedFiles();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public String getTitle() {
        return "Downloads";
    }

    @Override
    public String getSubtitle() {
        return null;
    }


    static class ListAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        List<DownloadHolder> mList;
        DownloaderList fragment;

        public ListAdapter(DownloaderList fragment) {
            this.fragment = fragment;
            mInflater = LayoutInflater.from(fragment.getActivity());
            mList = fragment.list;
        }

        @Override
        public int getCount() {
            // getCount also drives the empty state, because the ListView calls it on each data
            // change: with 0 entries the "Empty" label becomes VISIBLE, and with 1 or more it is
            // GONE. A null list counts as 0 rows but leaves the label untouched.
            if (fragment != null && fragment.emptyMessage != null && mList != null)
                fragment.emptyMessage.setVisibility(mList.size() > 0 ? View.GONE : View.VISIBLE);
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift when an entry above is removed.
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final DownloadHolder download = mList.get(pos);
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so the four findViewById lookups run
            // only once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_downloader, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.videoDown_name);
                holder.image = (ImageView) convertView.findViewById(R.id.videoDown_image);
                holder.canc = (ImageView) convertView.findViewById(R.id.videoDown_canc);
                holder.info = (TextView) convertView.findViewById(R.id.videoDown_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // fit() waits for the ImageView's measured size and centerCrop fills it. The stub
            // shows until the thumbnail arrives.
            Picasso.with(fragment.context).load(download.thumbnail)
                    .placeholder(R.drawable.ic_stub).fit().centerCrop().into(holder.image);
            holder.name.setText(download.name);

            String text = null;
            // Each case sets both typeface and color, because a recycled row keeps whatever style
            // its previous binding gave it.
            switch (download.state) {
                case QUEUE:
                    text = "Queued";
                    holder.info.setTypeface(null, Typeface.ITALIC);
                    holder.info.setTextColor(Color.GRAY);
                    break;
                case DOWNLOADING:
                    text = "Downloading...";
                    holder.info.setTypeface(null, Typeface.BOLD_ITALIC);
                    holder.info.setTextColor(Color.BLUE);
                    break;
                case DOWNLOADED:
                    text = "Downloaded";
                    holder.info.setTypeface(null, Typeface.BOLD);
                    holder.info.setTextColor(Color.rgb(0, 100, 0));
                    break;
                case ERROR:
                    text = "ERROR";
                    holder.info.setTypeface(null, Typeface.NORMAL);
                    holder.info.setTextColor(Color.RED);
                    break;
            }

            // A stored error message replaces the state label, so an ERROR row that has a message
            // shows that message in red instead of "ERROR".
            holder.info.setText(download.error != null ? download.error : text);


            // A finished download has nothing to cancel, so its button is hidden but keeps its
            // space in the row (INVISIBLE, not GONE), and every row keeps the same layout.
            if (download.state == State.DOWNLOADED) {
                holder.canc.setVisibility(View.INVISIBLE);
                holder.canc.setClickable(false);
            } else {
                holder.canc.setVisibility(View.VISIBLE);
                holder.canc.setClickable(true);
            }

            // An errored row shows the replay icon; any other row with a visible button shows the
            // cancel icon.
            holder.canc.setImageResource(download.state == State.ERROR ? R.drawable.replay : R.drawable.cancel);
            // The listener is rebuilt on every bind, so pos and download always match the row
            // currently shown.
            holder.canc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The branch tests download.error, not the state. An entry with an error
                    // message is restarted at pos, and any other entry is removed from the list;
                    // the notify then redraws the rows from the changed list.
                    if (download.error != null)
                        fragment.mDownloaderFragment.mDownloadsList.restart(pos);
                    else
                        fragment.mDownloaderFragment.mDownloadsList.remove(pos);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Caches a row's child views and is stored as that row's tag.
         */
        private static class ViewHolder {
            TextView name;
            ImageView image;
            ImageView canc;
            TextView info;
        }
    }
}
