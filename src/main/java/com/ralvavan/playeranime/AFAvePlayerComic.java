/*
 * Serializable holder for one comic's catalogue and library data. Every field is read and written
 * through plain getters and setters that do no checking. A few fields are also public and are read
 * directly by the selection panel. Counters and dates start at -1 until set, and the cover size
 * defaults to 98 by 133.
 */
package com.ralvavan.playeranime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Vector;

public class AFAvePlayerComic implements Serializable {

	/**
	 * A fixed serial id keeps previously serialized instances readable while the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = -8668315315562560782L;
	
	/**
	 * Shown unchanged as the price text when the selection panel is in buy mode.
	 */
	public String localizedPrice;
	private String title;
	public String publisherName;
	private String comicId;
	private String artists;
	private String collection;
	private String summary;
	/**
	 * The selection panel logs a warning and hides itself when this is null.
	 */
	private String mainProductId;
	private Vector<String> products;
	private int comicTrack;
	private int collectionTrack;
	private float percent;
	private boolean isBoughtCurrentAccount = false;
	private String ave;
	private String language;
	private String previousComic;
	/**
	 * The selection panel divides this by 1000000 and appends "Mo"; a value of 0 or less hides the
	 * size.
	 */
	public int zaveLength;
	private String publisher;
	private Vector<String> keywords;
	/**
	 * The selection panel lights one star per whole unit of this value, up to five.
	 */
	private float rating;
	private Vector<String> categories;
	/**
	 * A comic id. The selection panel offers a next button only when it is non-null, non-empty and
	 * not the text "null".
	 */
	private String followComic;
	private int nbPages;
	private String [] pagesPreviewsId;
	public String previewAveID;
	
	/**
	 * variable used for library display cover path.
	 */
	protected String _imagePath;
	/**
	 * variable used for library display cover id.
	 */
	private int _imageRessourceID = -1;
	/**
	 * variable used for library display cover width.
	 */
	private int _pictWidth = 98;
	/**
	 * variable used for library display cover height.
	 */
	private int _pictHeight=133;
	
	/**
	 *  Date de publication
	 */
	private Calendar publicationDate;
	
	private String savedPictureURL="";
	
	/**
	 * variable used for store to remember last download date.
	 */
	private long _downloadDate=-1;

	/**
	 * variable used for store to remember last read date.
	 */
	private long _lastreadDate=-1;
	
	public String getArtists() {
		return artists;
	}
	public String getAve() {
		return ave;
	}
	/**
	 * Returns the stored Vector itself, so changes made through it change this object; the same
	 * holds for the other Vector and array getters.
	 */
	public Vector<String> getCategories() {
		return categories;
	}
	public String getCollection() {
		return collection;
	}
	public int getCollectionTrack() {
		return collectionTrack;
	}
	public String getComicId() {
		return comicId;
	}
	public int getComicTrack() {
		return comicTrack;
	}
	public String getFollowComic() {
		return followComic;
	}
	public Vector<String> getKeywords() {
		return keywords;
	}
	public String getLanguage() {
		return language;
	}
	
	public String getLocalizedPrice() {
		return localizedPrice;
	}
	public String getMainProductId() {
		return mainProductId;
	}
	public int getNbPages() {
		return nbPages;
	}
	/**
	 * May be null when never set; nothing here creates an empty array.
	 */
	public String [] getPagesPreviewsId() {
		return pagesPreviewsId;
	}
	public float getPercent() {
		return percent;
	}
	public String getPreviewAveID() {
		return previewAveID;
	}
	public String getPreviousComic() {
		return previousComic;
	}
	public Vector<String> getProducts() {
		return products;
	}
	public Calendar getPublicationDate() {
		return publicationDate;
	}
	public String getPublisher() {
		return publisher;
	}
	public String getPublisherName() {
		return publisherName;
	}
	public float getRating() {
		return rating;
	}
	public String getSavedPictureURL() {
		return savedPictureURL;
	}
	public String getSummary() {
		return summary;
	}
	public String getTitle() {
		return title;
	}
	public int getZaveLength() {
		return zaveLength;
	}
	public boolean isBoughtCurrentAccount() {
		return isBoughtCurrentAccount;
	}
	public void setArtists(String artists) {
		this.artists = artists;
	}
	public void setAve(String ave) {
		this.ave = ave;
	}
	public void setBoughtCurrentAccount(boolean isBoughtCurrentAccount) {
		this.isBoughtCurrentAccount = isBoughtCurrentAccount;
	}
	public void setCategories(Vector<String> categories) {
		this.categories = categories;
	}
	public void setCollection(String collection) {
		this.collection = collection;
	}
	public void setCollectionTrack(int collectionTrack) {
		this.collectionTrack = collectionTrack;
	}
	public void setComicId(String comicId) {
		this.comicId = comicId;
	}
	public void setComicTrack(int comicTrack) {
		this.comicTrack = comicTrack;
	}
	
	public void setFollowComic(String followComic) {
		this.followComic = followComic;
	}
	public void setKeywords(Vector<String> keywords) {
		this.keywords = keywords;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setLocalizedPrice(String localizedPrice) {
		this.localizedPrice = localizedPrice;
	}
	

	public void setMainProductId(String mainProductId) {
		this.mainProductId = mainProductId;
	}
	public void setNbPages(int nbPages) {
		this.nbPages = nbPages;
	}
	public void setPagesPreviewsId(String[] pagesPreviewsId) {
		this.pagesPreviewsId = pagesPreviewsId;
	}
	public void setPercent(float percent) {
		this.percent = percent;
	}
	public void setPreviewAveID(String previewAveID) {
		this.previewAveID = previewAveID;
	}
	
	public void setPreviousComic(String previousComic) {
		this.previousComic = previousComic;
	}
	public void setProducts(Vector<String> products) {
		this.products = products;
	}
	public void setPublicationDate(Calendar publicationDate) {
		this.publicationDate = publicationDate;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	
	

	
	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}
	public void setRating(float rating) {
		this.rating = rating;
	}
	
	
	public void setSavedPictureURL(String savedPictureURL) {
		this.savedPictureURL = savedPictureURL;
	}
	
	
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setZaveLength(int zaveLength) {
		this.zaveLength = zaveLength;
	}
	
	/**
	 * Returns -1 until set; the setter accepts any long.
	 */
	public long get_downloadDate() {
		return _downloadDate;
	}
	
	/**
	 * The selection panel treats a non-null value as a URL and downloads the cover from it; null
	 * leads to the placeholder image.
	 */
	public String get_imagePath() {
		return _imagePath;
	}
	
	/**
	 * Returns -1 until a resource id has been set.
	 */
	public int get_imageRessourceID() {
		return _imageRessourceID;
	}
	
	public long get_lastreadDate() {
		return _lastreadDate;
	}
	public int get_pictHeight() {
		return _pictHeight;
	}
	public int get_pictWidth() {
		return _pictWidth;
	}
	public void set_downloadDate(long downloadDate_) {
		_downloadDate = downloadDate_;
	}
	public void set_imagePath(String imagePath_) {
		_imagePath = imagePath_;
	}
	public void set_imageRessourceID(int imageRessourceID_) {
		_imageRessourceID = imageRessourceID_;
	}
	public void set_lastreadDate(long lastreadDate_) {
		_lastreadDate = lastreadDate_;
	}

	public void set_pictHeight(int pictHeight_) {
		_pictHeight = pictHeight_;
	}
	public void set_pictWidth(int pictWidth_) {
		_pictWidth = pictWidth_;
	}
}
