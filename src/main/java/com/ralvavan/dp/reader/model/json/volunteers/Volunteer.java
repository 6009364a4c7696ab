/*
 * Describes one volunteer: id, display data, languages, contribution counts and a role string. The
 * role is the only mutable field and is expected to hold one of the role constants. Hashing
 * depends on the user id alone.
 */
package com.ralvavan.dp.reader.model.json.volunteers;

import com.ralvavan.framework.utils.HashcodeUtils;

import java.util.List;

public class Volunteer {
	
	/**
	 * Role values for _role; setRole accepts any string and does not check it against these.
	 */
	public static final String NON_TEAM = "NON_TEAM";
	public static final String MANAGER = "MANAGER";
	public static final String MODERATOR = "MODERATOR";
	public static final String MEMBER = "MEMBER";
	
	private int user_id, nb_translation, nb_bubble, nb_panel;
	private String avatar, language, name;
	private String _role;
	private List<String> languages;
	
	public String getAvatar() {
		return avatar;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public List<String> getLanguageList() {
		return languages;
	}
	
	public String getName() {
		return name;
	}
	
	public int getNbBubble() {
		return nb_bubble;
	}
	
	public int getNbPanel() {
		return nb_panel;
	}
	
	public int getNbTranslation() {
		return nb_translation;
	}
	
	public String getRole() {
		return _role;
	}
	
	public int getUserId() {
		return user_id;
	}
	
	/**
	 * Hash comes from user_id only, so volunteers with the same id hash alike whatever their other
	 * fields hold.
	 */
	@Override
	public int hashCode() {
		return HashcodeUtils.hashcode(user_id);
	}
	
	public void setRole(String role) {
		_role = role;
	}
}
