/*
 * Plain holder for one application's synchronization date per user, read and written through
 * IApplicationCaches.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;

public class ApplicationCaches implements IApplicationCaches {

	public ApplicationCaches()
	{
		// Empty constructor
	}
	
	
	/** Application id **/
	private String _appId;
	
	/** Synchronization date **/
	private Long _synchronizationDate;
	
	/** User id **/
	private String _userId;

	@Override
	public String getAppId() {
		return _appId;
	}

	@Override
	public Long getSynchronizationDate() {
		return _synchronizationDate;
	}

	@Override
	public String getUserId() {
		return _userId;
	}

	@Override
	public void setAppId(String appId) {
		this._appId = appId;
	}

	@Override
	public void setSynchronizationDate(Long syncDate) {
		this._synchronizationDate = syncDate;
	}

	@Override
	public void setUserId(String userId) {
		this._userId = userId;
	}

}
