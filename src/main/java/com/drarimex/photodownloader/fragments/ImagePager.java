/*
 * Shows a set of image URLs in a swipeable, zoomable pager and lets the user download or share the
 * photo on the current page. The URLs and the matching object ids arrive as parallel arrays in the
 * arguments, and the page index selects from both. A download builds a directory from preferences,
 * title and subtitle, stores it in downloadPath, and then queues either the shown URL or one
 * fetched by a Graph request. A share writes the loaded bitmap to a fixed file, opens a chooser
 * and deletes the file when the chooser returns.
 */
package com.drarimex.photodownloader.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.drarimex.photodownloader.R;
import com.drarimex.photodownloader.components.MyViewPager;
import com.splunk.mint.Mint;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePager extends BaseFragment {
    /**
     * Parallel to object_ids: the same index gives a photo's display URL and its id, and the id
     * becomes the saved file name.
     */
    private String[] imageUrls;
    private String[] object_ids;
    /**
     * Set by downloadPhoto before graphQuery runs, and read later in the request callback to build
     * the file path.
     */
    private File downloadPath;

    private MyViewPager pager;
    // Picasso holds a target only weakly, so the share's target is kept here while its image loads.
    private Target shareTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager, container, false);
        Bundle bundle = getArguments();
        imageUrls = bundle.getStringArray("images_urls");
        object_ids = bundle.getStringArray("images_ids");
        // With no URLs the pager gets an empty array, so getCount returns zero, and the fragment
        // tries to leave by popping the back stack.
        if (imageUrls==null){
            imageUrls=new String[0];
            Mint.logEvent("imageurls null");
            showText("Something went wrong. Contact the developer please",Toast.LENGTH_LONG);
            try{
                getActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e){
                Mint.logException(e);
            }
        }
        int pagerPosition = bundle.getInt("position", 0);
        // A position saved by onSaveInstanceState overrides the starting position from the
        // arguments.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt("STATE_POSITION");
        }
        pager=(MyViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(imageUrls));
        pager.setCurrentItem(pagerPosition);
        return view;
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private String[] images;
        private LayoutInflater inflater;
        ImagePagerAdapter(String[] images) {
            this.images = images;
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {}

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(View view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, null);
            final ImageViewTouch imageView = (ImageViewTouch) imageLayout.findViewById(R.id.image);
            imageView.setTag(position);
            imageView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Paging is disabled while the image is zoomed in
                    if (imageView.getScale()>1.0f)
                        pager.setSwipe(false);
                    else
                        pager.setSwipe(true);
                    // Returning false leaves the event unconsumed, so the zoom view still handles
                    // pinch and pan itself.
                    return false;
                }
            });
            // fit with centerInside scales the image to the view while keeping all of it visible.
            // The stub shows until loading ends.
            Picasso.with(context).load(images[position]).placeholder(R.drawable.ic_stub).fit().centerInside().into(imageView);
            ((ViewPager) view).addView(imageLayout, 0);
            // The inflated layout is the page's key object, which is why isViewFromObject compares
            // the view with it directly and destroyItem removes it.
            return imageLayout;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}
        @Override
        public Parcelable saveState() {
            return null;
        }
        @Override
        public void startUpdate(View container) {}
    }

    private void downloadPhoto() {
        // Directory relative to the storage root, "Pictures/FacebookPhotos" unless the preference
        // sets another.
        final String rootDir=prefs.getString("download_directory", "Pictures/FacebookPhotos");
        String rootPath;
        // A stored "external_sd" path replaces the primary external storage as the root.
        if (prefs.getString("external_sd",null)!=null)
            rootPath=prefs.getString("external_sd",null);
        else
            rootPath=Environment.getExternalStorageDirectory().getPath();
        // Characters not allowed in directory names are replaced by '-'
        final String invalidChars="|\\?*<\":>+[]/'\n\t";
        String remoteDir=rootDir;
        // The user subdirectory is on unless the preference turns it off, and the album one is off
        // unless turned on. Worked example: title "Ann/Lee" becomes "Ann-Lee", giving
        // "Pictures/FacebookPhotos/Ann-Lee". With subdir_album on, the subtitle "Trip: 2" adds
        // "/Trip- 2".
        if (prefs.getBoolean("subdir_user", true)) {
            String user=getTitle();
            for (int i=0;i<invalidChars.length();i++)
                user=user.replace(invalidChars.charAt(i),'-');
            remoteDir+="/"+user;
        }
        if (prefs.getBoolean("subdir_album",false) && getSubtitle()!=null){
            String album=getSubtitle();
            for (int i=0;i<invalidChars.length();i++)
                album=album.replace(invalidChars.charAt(i),'-');
            remoteDir+="/"+album;
        }
        // downloadPath must be set here, before graphQuery, because its callback reads it later,
        // asynchronously.
        downloadPath=new File(rootPath+"/"+remoteDir);
        // With full_res the display URL is not used; instead the Graph API is asked for the images
        // of the current page's photo.
        if (prefs.getBoolean("full_res",false))
            graphQuery(object_ids[pager.getCurrentItem()], remoteDir);
        else {
            ArrayList<Downloader.DownloadHolder> downloads=new ArrayList<Downloader.DownloadHolder>();
            final String imageUrl=imageUrls[pager.getCurrentItem()];
            // Each file is named after the photo's object id, so saving the same photo twice gives
            // the same path.
            final String filename = object_ids[pager.getCurrentItem()]+".jpg";
            final File path=new File(downloadPath+"/"+filename);
            Downloader.DownloadHolder photo = new Downloader.DownloadHolder(imageUrl,imageUrl, filename,path);
            downloads.add(photo);
            context.addToDownloadQueue(downloads);
        }
    }

    private void graphQuery(final String object_id, final String rootDir) {
        // Returns at once when checkConnection reports no connection, queuing nothing.
        if (!context.checkConnection())
            return;
        final Session session = Session.getActiveSession();
        // Without an open session only a toast is shown.
        if (session==null || !session.isOpened())
            showText(R.string.invalid_session,Toast.LENGTH_SHORT);
        else {
            final Bundle params = new Bundle();
            // Only the images field is requested; the callback takes entry 0 of that array as the
            // URL to download.
            params.putString("fields", "images");
            params.putString("limit", ""+context.limit);
            final ProgressDialog spinner=new ProgressDialog(getActivity());
            spinner.setMessage("Wait please...");
            spinner.show();

            Log.d("GraphQuery", "Starting query "+object_id);

            Request request = new Request(session,object_id, params, HttpMethod.GET, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    // The spinner may already be closed by the timeout, so a failure to dismiss it
                    // is ignored.
                    try {spinner.dismiss();} catch (Exception e){}
                    if (response.getError()!=null){
                        showText(R.string.hq_error,Toast.LENGTH_SHORT);
                        return;
                    }
                    try {
                        JSONArray images;
                        String imageUrl;
                        images = response.getGraphObject().getInnerJSONObject().getJSONArray("images");
                        imageUrl = images.getJSONObject(0).getString("source");
                        // The file name comes from the photo that was asked for, even if another
                        // page is current when the response arrives.
                        String filename = object_id+".jpg";
                        File path=new File(downloadPath+"/"+filename);
                        Downloader.DownloadHolder photo = new Downloader.DownloadHolder(imageUrl,imageUrl,filename,path);
                        ArrayList<Downloader.DownloadHolder> downloads=new ArrayList<Downloader.DownloadHolder>();
                        downloads.add(photo);
                        // The callback arrives later, when context may no longer be set, so it is
                        // checked before queuing.
                        if (context!=null)
                            context.addToDownloadQueue(downloads);
                    } catch (Exception e){
                        e.printStackTrace();
                        Mint.logException(e);
                    }
                }
            });

            final RequestAsyncTask task=request.executeAsync();
            final Handler handler = new Handler();
            // After 30000 ms, if the request task is still running, the spinner is closed and a
            // timeout toast is shown. The request itself is not cancelled, so its callback may
            // still queue the download afterwards.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (task.getStatus()==AsyncTask.Status.RUNNING){
                        try {spinner.dismiss();} catch (Exception e){}
                        showText(R.string.timeout_hq,Toast.LENGTH_LONG);
                    }
                }
            }, 30000);
        }
    }

    @SuppressWarnings("deprecation")
    private void shareImage() {
        // The current page's display URL is shared, not a full-resolution version.
        String url = imageUrls[pager.getCurrentItem()];

        shareTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                // Every share uses this one fixed path, so a new share overwrites the previous
                // file. onActivityResult deletes it using the same path.
                String uri=Environment.getExternalStorageDirectory() + "/photo.jpeg";
                File f = new File(uri);
                try {
                    FileOutputStream fo = new FileOutputStream(f);
                    try {
                        // JPEG quality 97 out of 100.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 97, fo);
                        fo.flush();
                    } finally {
                        fo.close();
                    }
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                    // The chooser starts only while the fragment is visible, since the bitmap can
                    // arrive after the user has left the page.
                    if (isVisible())
                        startActivityForResult(Intent.createChooser(share, "Share Image"), 1043);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Error toasts go through runOnUiThread so they show on the main thread
                    // whichever thread reports the failure.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showText("Error retrieving the image", Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showText("Error retrieving the image", Toast.LENGTH_SHORT);
                    }
                });
            }
        };

        // A new share replaces shareTarget, so only the latest request's target is held.
        Picasso.with(context).load(url).into(shareTarget);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1043 matches the request code passed with the chooser, so only a return from sharing
        // removes the temporary file.
        if (requestCode == 1043) {
            File file = new File(Environment.getExternalStorageDirectory() + "/photo.jpeg");
            file.delete();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Before the view exists pager is null, so the starting position from the arguments is
        // saved instead.
        outState.putInt("STATE_POSITION", pager != null ? pager.getCurrentItem() : getArguments().getInt("position", 0));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The string resource ids double as menu item ids, which onOptionsItemSelected compares
        // against.
        MenuItem item=menu.add(0,R.string.menu_download,0,R.string.menu_download).setIcon(R.drawable.ic_download);
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_ALWAYS |MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item=menu.add(0,R.string.menu_share,1,R.string.menu_share)
                .setIcon(android.R.drawable.ic_menu_share);
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_ALWAYS |MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if (id==R.string.menu_download)
            downloadPhoto();
        else if (id==R.string.menu_share)
            shareImage();
        else
            return super.onOptionsItemSelected(item);
        // Returning true marks the item as handled, so it is not passed on further.
        return true;
    }

    @Override
    public String getTitle() {
        // The title and subtitle come from the arguments and also name the user and album
        // subdirectories in downloadPhoto.
        return getArguments().getString("user");
    }

    @Override
    public String getSubtitle() {
        return getArguments().getString("subtitle");
    }

}
