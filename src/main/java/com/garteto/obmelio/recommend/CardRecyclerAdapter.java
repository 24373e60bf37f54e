package com.garteto.obmelio.recommend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteto.obmelio.recommend.analytics.SendAnalytics;

import java.util.ArrayList;

public class CardRecyclerAdapter extends RecyclerView.Adapter<CardRecyclerAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private ArrayList<CardItem> itemList;
    /**
     * Context of this adapter; the click listener in the static CardViewHolder uses the context
     * of the clicked view instead.
     */
    private Context context;
    /**
     * Default image bounds in pixels, passed to LoadBitmap for every type except collaboration and
     * pickup rows, which take their bounds from dimension resources.
     */
    private int imageWidth;
    private int imageHeight;
    private Resources resources;

    public CardRecyclerAdapter(Context context, ArrayList<CardItem> itemList, int imageWidth, int imageHeight) {

        mInflater = LayoutInflater.from(context);

        this.itemList = itemList;
        this.context = context;

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        resources = context.getResources();

    }

    /**
     * Treats the given string as a package name and returns true when the package manager has a
     * launch intent for it; for a package it does not know, there is none. Grid cards pass their
     * link URL here, so the link must be a package name for the installed text to appear.
     */
    public static boolean isInstall(Context context, String url) {
        Intent installIntent = context.getPackageManager().getLaunchIntentForPackage(url);
        LOG.d("isInstallApp = " + (installIntent != null));
        return installIntent != null;
    }

    /**
     * Holds the row's views plus values copied from the bound CardItem. The click listener reads
     * url, titleName, artistName, analyticsCategory and ranking at click time, so they reflect the
     * last bind that set them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected ImageView itemImage;
        protected View itemImageListener;
        protected TextView itemTitle;
        protected TextView itemTitle2;
        protected TextView itemSubTitle;
        protected TextView itemInstall;
        protected String analyticsCategory;
        protected String artistName;
        protected int ranking;
        protected String titleName;
        protected String url;
        public ViewHolder(View itemView) {
            super(itemView);

        }
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty instead of failing.
        if (itemList != null) {
            return itemList.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Returns the view type stored in each CardItem unchanged. It must be one of the R.integer
        // identifiers handled below, or onCreateViewHolder returns no holder.
        return itemList.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (holder == null) {
            return;
        }

        CardItem currentCardItem = itemList.get(position);
        String imageUrl = itemList.get(position).getImageUrl();

        // Placeholder that LoadBitmap's LoadingDrawable shows while the download runs; it is
        // decoded again on each bind.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.base);

        //画像キャッシュ
        holder.itemImage.setImageBitmap(null);
        // Clearing first removes the image of the item this recycled holder showed before, so it
        // cannot flash while the new image is looked up or downloaded. Types matched by no branch
        // below keep the empty image.
        holder.itemImage.setImageDrawable(null);

        // Collaboration rows use the same fields as plain cards but larger image bounds from
        // dimension resources. Both keep the downloaded image in the memory cache, unlike grid
        // cards, which pass false for useCache.
        if (holder.getItemViewType() == R.integer.view_type_card || holder.getItemViewType() == R.integer.view_type_list_collaboration) {

            //画像キャッシュ
            boolean collaboration = holder.getItemViewType() == R.integer.view_type_list_collaboration;
            LoadBitmap.loadBitmap(context, imageUrl, holder.itemImage, currentCardItem, bitmap,
                    collaboration ? (int) resources.getDimension(R.dimen.collaboration_image_width) : imageWidth,
                    collaboration ? (int) resources.getDimension(R.dimen.collaboration_image_height) : imageHeight, 1f, true);

            //各種要素の設定
            holder.itemTitle.setText(currentCardItem.getTitle());
            holder.itemSubTitle.setText(currentCardItem.getSubTitle());

            //クリックでのURL遷移を定義
            holder.url = currentCardItem.getLinkUrl();

            holder.titleName = currentCardItem.getTitle();
            holder.artistName = currentCardItem.getSubTitle();
            holder.analyticsCategory = currentCardItem.getAnalyticsCategory();
            // Rank is one-based: the item at position 0 is reported as ranking 1.
            holder.ranking = position + 1;

        } else if (holder.getItemViewType() == R.integer.view_type_grid_card) {

            //画像キャッシュ
            LoadBitmap.loadBitmap(context, imageUrl, holder.itemImage, currentCardItem, bitmap,
                    imageWidth, imageHeight, 1f, false);

            //各種要素の設定
            holder.itemTitle.setText(currentCardItem.getTitle());
            holder.itemSubTitle.setText(currentCardItem.getSubTitle());

            holder.url = currentCardItem.getLinkUrl();

            // The link doubles as a package name. An installed package shows R.string.installed in
            // the Text_002 colour; otherwise the row shows R.string.install in Text_004.
            if (isInstall(context, currentCardItem.getLinkUrl())) {
                holder.itemInstall.setText(context.getString(R.string.installed));
                holder.itemInstall.setTextColor(context.getResources().getColor(R.color.Text_002));
            } else {

                holder.itemInstall.setText(context.getString(R.string.install));
                holder.itemInstall.setTextColor(context.getResources().getColor(R.color.Text_004));
            }

        } else if (holder.getItemViewType() == R.integer.view_type_list_outlet_ranking) {

            //画像キャッシュ
            LoadBitmap.loadBitmap(context, imageUrl, holder.itemImage, currentCardItem, bitmap,
                    imageWidth, imageHeight, 1f, true);

            //各種要素の設定
            holder.itemTitle.setText(currentCardItem.getBrandName());
            // Outlet ranking rows show the brand name in the first title view and the item title
            // in itemTitle2, the only branch that uses itemTitle2.
            holder.itemTitle2.setText(currentCardItem.getTitle());
            holder.itemSubTitle.setText(currentCardItem.getSubTitle());

            //クリックでのURL遷移を定義
            holder.url = currentCardItem.getLinkUrl();

            holder.titleName = currentCardItem.getTitle();
            holder.artistName = currentCardItem.getSubTitle();
            holder.analyticsCategory = currentCardItem.getAnalyticsCategory();
            holder.ranking = position + 1;

        } else if (holder.getItemViewType() == R.integer.view_type_list_pickup) {

            //画像キャッシュ
            LoadBitmap.loadBitmap(context, imageUrl, holder.itemImage, currentCardItem, bitmap,
                    (int) resources.getDimension(R.dimen.widget_pickup_width_gemini),
                    (int) resources.getDimension(R.dimen.widget_pickup_height_gemini), 1f, true);

            //クリックでのURL遷移を定義
            holder.url = currentCardItem.getLinkUrl();
            // Pickup rows bind no text, and the analytics event receives a single space as title
            // and artist.
            holder.titleName = " ";
            holder.artistName = " ";
            holder.analyticsCategory = currentCardItem.getAnalyticsCategory();
            holder.ranking = position + 1;


        }
    }

    @Override
    public CardRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LOG.v("onCreateViewHolder");

        //Viewの作成
        if (viewType == R.integer.view_type_card) {
            // Each supported type gets a CardViewHolder over its own layout; an unrecognised type
            // falls through to null.
            return new CardViewHolder(mInflater.inflate(R.layout.section_item_card, parent, false));
        } else if (viewType == R.integer.view_type_grid_card) {
            return new CardViewHolder(mInflater.inflate(R.layout.grid_item_card, parent, false));
        } else if (viewType == R.integer.view_type_list_outlet_ranking) {
            return new CardViewHolder(mInflater.inflate(R.layout.section_item_outletranking, parent, false));
        } else if (viewType == R.integer.view_type_list_collaboration) {
            return new CardViewHolder(mInflater.inflate(R.layout.section_item_collaboration, parent, false));
        } else if (viewType == R.integer.view_type_list_pickup) {
            return new CardViewHolder(mInflater.inflate(R.layout.section_item_pickup, parent, false));
        } else {
            return null;
        }
    }

    /**
     * Looks up every view id in whichever layout was inflated. findViewById gives null for ids a
     * layout lacks, which matters only for the fields that the bind branch for that type touches.
     */
    public static class CardViewHolder extends ViewHolder {
        public CardViewHolder(View cardView) {
            super(cardView);

            itemImage = (ImageView) cardView.findViewById(R.id.thumbnail);
            itemTitle = (TextView) cardView.findViewById(R.id.title);
            itemTitle2 = (TextView) cardView.findViewById(R.id.title2);
            itemSubTitle = (TextView) cardView.findViewById(R.id.subTitle);
            itemInstall = (TextView) cardView.findViewById(R.id.isinstall);
            itemImageListener = cardView.findViewById(R.id.card_item_listener);
            // The click target is the view with id card_item_listener, not the whole row.
            itemImageListener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Context context = v.getContext();
                    final String PREFS_NAME = context.getString(R.string.filename);
                    final String SEND_COUNTRY = context.getString(R.string.send_country);
                    SharedPreferences countryPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    String sendCountry = countryPrefs.getString(SEND_COUNTRY, "");
                    if (!(url.matches("http://.*") || url.matches("https://.*"))) {
                        //UrlがURLでないとき（※アプリの通信コードだったり、httpがつかない場合マーケットへ飛ばす）
                        Intent pickupMoveIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
                        context.startActivity(pickupMoveIntent);

                    } else {
                        // The holder's getItemViewType gives the type it was created with.
                        // Collaboration, outlet ranking and pickup rows report through
                        // sendObmelioDirectSelectContent, and other types report through
                        // sendEonkyoMusicSelectContent, both with the same copied values.
                        int viewType = getItemViewType();
                        if(viewType == R.integer.view_type_list_collaboration || viewType == R.integer.view_type_list_outlet_ranking || viewType == R.integer.view_type_list_pickup) {
                            SendAnalytics.sendObmelioDirectSelectContent(context,analyticsCategory,titleName,artistName,ranking,"EonkyoActivity");
                        } else {
                            SendAnalytics.sendEonkyoMusicSelectContent(context,analyticsCategory,titleName,artistName,ranking,"EonkyoActivity");
                        }
                        //URL（http or https始まりの場合）
                        String trackedUrl = url + (url.contains("?") ? "&" : "?") + "utm_source=usefulapp&utm_medium=app";

                        // The tracking parameters are appended with "?", or with "&" when the
                        // link already has a query string.
                        Uri uri = Uri.parse(trackedUrl);
                        Intent customTabsIntent = new Intent(Intent.ACTION_VIEW, uri);

                        context.startActivity(customTabsIntent);
                    }
                }
            });


        }
    }
}
