/*
 * Holds one feed or app entry as plain strings, with a getter and setter for each. The contents
 * parser fills link and image for every category, adds model and product names for collaboration
 * items, and adds product, genre, brand and rank for outlet items; every other field stays null.
 * Instances are stored inside a serialized ArrayList, and with no serialVersionUID declared,
 * changing the fields changes the computed one, so files written before such a change fail to read
 * and come back as null.
 */
package com.garteto.obmelio.api.object;

import java.io.Serializable;

public class ObmelioAPISerializData implements Serializable{

	/**
	 * Link and image URLs are the two fields set for every category.
	 */
	private String linkUrl;
	private String imageUrl;
	private String modelName;
	private String productName;
	/**
	 * Kept as the text read from the Rank tag, not as a number.
	 */
	private String rank;
	private String brandName;
	private String genreName;
	private String appIconUrl;
	private String appTitle;
	private String appPlayStoreUrl;
	private String offeredBy;
	private String supportCountryName;
	private String supportCountryValue;
	private String installListUrl;

	public String getAppIconUrl() {
		return appIconUrl;
	}
	public String getAppPlayStoreUrl() {
		return appPlayStoreUrl;
	}
	public String getAppTitle() {
		return appTitle;
	}
	public String getBrandName() {
		return brandName;
	}
	public String getGenreName() {
		return genreName;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getInstallListUrl() {
		return installListUrl;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public String getModelName() {
		return modelName;
	}
	public String getOfferedBy() {
		return offeredBy;
	}
	public String getProductName() {
		return productName;
	}
	public String getRank() {
		return rank;
	}
	public String getSupportCountryName() {
		return supportCountryName;
	}
	public String getSupportCountryValue() {
		return supportCountryValue;
	}
	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}
	public void setAppPlayStoreUrl(String appPlayStoreUrl) {
		this.appPlayStoreUrl = appPlayStoreUrl;
	}
	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
	}
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setInstallListUrl(String installListUrl) {
		this.installListUrl = installListUrl;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public void setOfferedBy(String offeredBy) {
		this.offeredBy = offeredBy;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public void setRank(String rank) {
		this.rank = rank;
	}
	public void setSupportCountryName(String supportCountryName) {
		this.supportCountryName = supportCountryName;
	}
	public void setSupportCountryValue(String supportCountryValue) {
		this.supportCountryValue = supportCountryValue;
	}

}
