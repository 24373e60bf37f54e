/*
 * Binds CardItem entries to inflated header rows. Each bind starts a CreateHeaderImageAsyncTask
 * with the item's image URL, fills a fixed "New Release" label plus the title and subtitle, and
 * sets a click handler. The handler sends an analytics event and opens the item's link URL with
 * ACTION_VIEW. The static fields headerView, backgroundImageView and createHeaderImageAsyncTask
 * are overwritten whenever a holder is created or a row is bound, so outside code reading them
 * sees only the newest holder or task.
 */
package com.garteto.obmelio.recommend.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteto.obmelio.recommend.CardItem;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.analytics.SendAnalytics;

import java.util.ArrayList;

/**
 * Eonkyo Header RecyclerView Adapter.
 */
public class HeaderRecyclerAdapter extends RecyclerView.Adapter<HeaderRecyclerAdapter.ViewHolder> {
    /**
     * Replaced on every bind, so it holds only the task started for the most recently bound row.
     */
    public static CreateHeaderImageAsyncTask createHeaderImageAsyncTask;
    /**
     * Set in each ViewHolder constructor, so it refers to the most recently inflated header view.
     */
    public static View headerView;
    private Context context;
    /**
     * Overwritten with the holder being bound; the image task receives this holder.
     */
    private ViewHolder viewHolder;
    private ArrayList<CardItem> items;
    private LayoutInflater layoutInflater;
    /**
     * One Point created in the constructor and handed to every image task this adapter starts.
     */
    private Point point;
    private Activity activity;
    /**
     * Set in each ViewHolder constructor to that holder's background_image view.
     */
    public static ImageView backgroundImageView;
    /**
     * Holds the image URL of the last bound item; the click handler builds its own local url
     * instead.
     */
    private String url;

    /**
     * HeaderRecyclerAdapter.
     *
     * @param context
     * @param activity
     * @param items
     */
    public HeaderRecyclerAdapter(Context context, Activity activity, ArrayList<CardItem> items) {
        super();
        // The inflater built here is used by onCreateViewHolder for every row.
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.point = new Point();
        this.activity = activity;
    }

    /**
     * getItemCount.
     *
     * @return int
     */
    @Override
    public int getItemCount() {
        // A null list counts as zero rows, matching the null check in onBindViewHolder.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * onBindViewHolder.
     *
     * @param viewHolder
     * @param position
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Kept in a field so the task constructor below and the text setters use the same holder.
        this.viewHolder = viewHolder;

        if (items != null) {
            url = items.get(position).getImageUrl();
            // A new task is created on every bind, so a row that is bound again starts another
            // task.
            createHeaderImageAsyncTask = new CreateHeaderImageAsyncTask(activity, context, this.viewHolder, point);

            // THREAD_POOL_EXECUTOR lets several tasks run in parallel instead of queueing on
            // AsyncTask's default serial executor.
            createHeaderImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

            this.viewHolder.newRelease.setText("New Release");
            this.viewHolder.titleText.setText(items.get(position).getTitle());
            this.viewHolder.nameText.setText(items.get(position).getSubTitle());

            // The listener reads items at the captured position when tapped, so it uses the list's
            // contents at click time.
            this.viewHolder.headerListener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = items.get(position).getTitle();
                    String subTitle = items.get(position).getSubTitle();
                    // listNo is reported plus one, for example listNo 0 is sent as 1.
                    int listNum = items.get(position).getListNo() + 1;
                    SendAnalytics.sendEonkyoMusicSelectContent(
                            context, "e-obmelio header", title, subTitle, listNum, "EonkyoActivity");

                    // The tracking parameters are appended with "?", or with "&" when the link
                    // already has a query string.
                    String url = items.get(position).getLinkUrl();
                    // For example, a link ending in "?id=5" becomes
                    // "?id=5&utm_source=usefulapp&utm_medium=app", and one with no "?" gets
                    // "?utm_source=...".
                    url += (url != null && url.contains("?") ? "&" : "?") + "utm_source=usefulapp&utm_medium=app";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * onCreateViewHolder.
     *
     * @param parent
     * @param viewType
     * @return ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(layoutInflater.inflate(R.layout.header_layout, parent, false));
    }

    /**
     * RecyclerView.ViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView backgroundImage;
        ImageView albumImage;
        TextView titleText;
        TextView nameText;
        TextView newRelease;
        View headerListener;

        /**
         * ViewHolder.
         *
         * @param headerView
         */
        public ViewHolder(View headerView) {
            super(headerView);
            // Every new holder overwrites the adapter's static headerView.
            HeaderRecyclerAdapter.headerView = headerView;
            backgroundImage = (ImageView) headerView.findViewById(R.id.background_image);
            backgroundImageView = backgroundImage;
            albumImage = (ImageView) headerView.findViewById(R.id.album_image);

            headerListener = headerView.findViewById(R.id.header_listener);

            newRelease = (TextView) headerView.findViewById(R.id.new_release);
            titleText = (TextView) headerView.findViewById(R.id.titleText);
            nameText = (TextView) headerView.findViewById(R.id.nameText);

            // animation
            AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
            // The background fades in over 1000 ms and the whole row over 500 ms, once when the
            // holder is created and not on each bind.
            a.setDuration(1000);
            backgroundImageView.startAnimation(a);
            AlphaAnimation al = new AlphaAnimation(0.0f, 1.0f);
            al.setDuration(500);
            headerView.startAnimation(al);
        }
    }
}
