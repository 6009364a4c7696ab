/*
 * Holds one user activity record as read-only data: the getters return fields that nothing in this
 * class assigns. Each field stays at its Java default (null for strings, 0 for ints) unless
 * something outside these methods writes it, such as a deserializer filling fields by name.
 */
package com.ralvavan.dp.reader.model.json.userprofile;

public class UserActivity {

	/**
	 * Known values for the type field, to compare against getType(); the class itself never checks
	 * type against them.
	 */
	public static final String TRANSLATION_TYPE = "translation";
	public static final String BUBBLE_TYPE = "bubble";
	public static final String PANEL_TYPE = "panel";
	private String type;
	private int user_id, created_at_timestamp, project_id, num_project, serie_id;
	private String  username, serie_name, translation,language, cloud_issue_id, cloud_title_id, activity_uuid;
	
	public String getActivity_uuid() {
		return activity_uuid;
	}
	
	public String getCloud_issue_id() {
		return cloud_issue_id;
	}
	
	public String getCloud_title_id() {
		return cloud_title_id;
	}
	
	public int getCreated_at_timestamp() {
		return created_at_timestamp;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public int getNum_project() {
		return num_project;
	}
	
	public int getProject_id() {
		return project_id;
	}
	
	public int getSerie_id() {
		return serie_id;
	}
	
	public String getSerie_name() {
		return serie_name;
	}
	
	public String getTranslation() {
		return translation;
	}
	
	public String getType() {
		return type;
	}
	
	public int getUser_id() {
		return user_id;
	}
	
	public String getUsername() {
		return username;
	}
	
}
