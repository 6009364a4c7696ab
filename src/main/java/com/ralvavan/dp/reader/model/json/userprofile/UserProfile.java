/*
 * Holds a user's public profile: links, about text, languages and bubble, panel and translation
 * counts. Every field except userId is read-only here, so only setUserId changes state. Hashing is
 * based on username and language alone.
 */
package com.ralvavan.dp.reader.model.json.userprofile;

import com.ralvavan.framework.utils.HashcodeUtils;

import java.util.List;

public class UserProfile {
	private String avatar_url, twitter_url, facebook_url, google_url, weibo_url, about_me, language, username;
	private int userId, bubble_count, panel_count, translation_count, time_server;
	private List<String> languages;
	
	public String getAbout_me() {
		return about_me;
	}
	
	public String getAvatar_url() {
		return avatar_url;
	}
	
	public int getBubble_count() {
		return bubble_count;
	}
	
	public String getFacebook_url() {
		return facebook_url;
	}
	
	public String getGoogle_url() {
		return google_url;
	}
	
	public String getLanguage() {
		return language;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so changes made through it change this profile.
	 */
	public List<String> getLanguageList(){
		return languages;
	}
	
	public int getPanel_count() {
		return panel_count;
	}
	
	public int getTime_server() {
		return time_server;
	}
	
	public int getTranslation_count() {
		return translation_count;
	}
	
	public String getTwitter_url() {
		return twitter_url;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getWeibo_url() {
		return weibo_url;
	}
	
	/**
	 * Only username and language feed the hash, so two profiles that differ only in counts or
	 * links hash the same. equals is not overridden, so equality is still object identity.
	 */
	@Override
	public int hashCode() {
		return HashcodeUtils.hashcode(username, language);
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
}
