/*
 * Holds volunteer lists grouped under string keys, plus the server time read alongside them.
 */
package com.ralvavan.dp.reader.model.json.volunteers;

import java.util.HashMap;
import java.util.List;

public class VolunteersModel {
	
	/**
	 * Stored and returned by reference; setList replaces the whole map rather than merging into
	 * it.
	 */
	private HashMap<String, List<Volunteer>> list;
	private int time_server;
	
	public HashMap<String, List<Volunteer>> getList() {
		return list;
	}
	
	public int getTime_server() {
		return time_server;
	}
	
	public void setList(HashMap<String, List<Volunteer>> list) {
		this.list = list;
	}
	
	public void setTime_server(int time_server) {
		this.time_server = time_server;
	}
	
}
