/*
 * Holds the texts, links, numbers and decoded image for one recommendation card, and lets the card
 * travel in a Parcel. The adapter reads these values when it binds a row, and the image download
 * task stores its finished Bitmap back through setImage. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order. The Bitmap is never parcelled, so a card rebuilt
 * from a Parcel has no image until one is set again.
 */
package com.garteto.obmelio.recommend;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class CardItem implements Parcelable {

    private String imageUrl;
    /**
     * Decoded image, set only through setImage and left out of writeToParcel, so it does not
     * survive parcelling.
     */
    private Bitmap bitmap;
    private String title;
    private String subTitle;
    private String linkUrl;
    private int viewType;
    private int listNo;
    private String brandName;
    private int rank;
    private String analyticsCategory;


    public static final Creator<CardItem> CREATOR = new Creator<CardItem>() {
        @Override
        public CardItem createFromParcel(Parcel in) {
            return new CardItem(in);
        }

        @Override
        public CardItem[] newArray(int size) {
            return new CardItem[size];
        }
    };

    public CardItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: strings, then viewType and
     * listNo, then brandName, then rank. Adding or reordering a field on one side but not the
     * other shifts every later read.
     */
    protected CardItem(Parcel in) {

        title = in.readString();
        subTitle = in.readString();
        linkUrl = in.readString();
        imageUrl = in.readString();
        analyticsCategory = in.readString();
        viewType = in.readInt();
        listNo = in.readInt();
        brandName = in.readString();
        rank = in.readInt();

    }

    public void setAnalyticsCategory(String analyticsCategory) {

        this.analyticsCategory = analyticsCategory;
    }

    public String getAnalyticsCategory() {

        return analyticsCategory;
    }

    public void setRank(int rank) {

        this.rank = rank;
    }

    public int getRank() {

        return rank;
    }

    public void setBrandName(String brandName) {

        this.brandName = brandName;
    }

    public String getBrandName() {

        return brandName;
    }


    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Bitmap getImage() {
        return bitmap;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setLinkUrl(String url) {
        this.linkUrl = url;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setListNo(int listNo) {

        this.listNo = listNo;

    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getListNo() {
        return listNo;
    }

    public int getViewType() {
        return viewType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(linkUrl);
        dest.writeString(imageUrl);
        dest.writeString(analyticsCategory);
        dest.writeInt(viewType);
        dest.writeInt(listNo);
        dest.writeString(brandName);
        dest.writeInt(rank);
    }
}
