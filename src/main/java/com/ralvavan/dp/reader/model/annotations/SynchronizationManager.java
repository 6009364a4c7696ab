/*
 * Merges annotations and per-reference cache records between a distant store and a local store,
 * both reached through IAnnotationsEntities repositories. synchronize compares the two stored
 * synchronization dates and pairs local and distant reference caches by refId in IssueCaches. It
 * then calls synchronizeIssue once per refId to reconcile that reference's annotations before
 * copying the cache records across. Every write in one run carries the same updateDate, and when
 * local caches took part a new application cache record with that date goes to both stores, so the
 * next run only fetches items changed after it.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.text.TextUtils;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.dao.ObjectCriteria;
import com.ralvavan.utils.dao.QueryCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynchronizationManager {
	
	/**
	 * Store that synchronize pulls from and pushes to; its queries use QueryCondition criteria.
	 */
	private IAnnotationsEntities _distantEntities;
	/**
	 * On-device store; its queries pass raw SQL conditions with bound parameters.
	 */
	private IAnnotationsEntities _localEntities;

	public SynchronizationManager(IAnnotationsEntities distantEntities, IAnnotationsEntities localEntities)
	{
		_distantEntities = distantEntities;
		_localEntities = localEntities;	
	}
		
	/**
	 * Builds two conditions: parent equal to the composite key userId#refId (for example "u1" and
	 * "r9" give "u1#r9"), and modification_date strictly greater than date. Returns null without
	 * querying only when both ids are empty; one empty id still builds a key such as "u1#".
	 */
	public List<IAnnotation> getAnnotationsAfterDate(final String userId, final String refId, final long date)
	{
		if (TextUtils.isEmpty(refId) && TextUtils.isEmpty(userId))
			return null;
		
		ObjectCriteria objectCriteria = new ObjectCriteria() {{
			
			add(new QueryCondition("parent",
		          "EQ",
		          userId + '#' + refId));
			
			add(new QueryCondition("modification_date",
		          "GT",
		          date)); 
		}};
		
		return _distantEntities.getAnnotationRepository().find(objectCriteria);
	}
	
	/**
	 * Key order here is appId#userId, the reverse of the annotation parent key.
	 */
	public IApplicationCaches getDistantApplicationCaches(String appId, String userId)
	{
		return _distantEntities.getApplicationCachesRepository().findOneById(appId+"#"+userId);
	}
	
	/**
	 * Distant reference caches under appId#userId changed after syncDate; synchronize passes the
	 * device's last synchronization date.
	 */
	public List<IReferenceCaches> getDistantReferenceCaches(final String appId, final String userId, final long syncDate)
	{
		ObjectCriteria objectCriteria = new ObjectCriteria() {{
			add(new QueryCondition("id",
		          "EQ",
		          appId+"#"+userId));
			
			add(new QueryCondition("modification_date",
		          "GT",
		          syncDate)); 
		}};
		
		return _distantEntities.getReferenceCachesRepository().find(objectCriteria);
	}
	
	/**
	 * userId is bound as a parameter while syncDate is written into the condition text as a
	 * number; with syncDate 0 every row of the user with a positive modification date is returned.
	 */
	public List<IReferenceCaches> getLocalReferenceCaches(final String userId, final long syncDate)
	{
		return _localEntities.getReferenceCachesRepository().find(new ObjectCriteria() {
			
			@Override
			public String[] getParams() {
				return new String[]{userId};
			}
			
			@Override
			public String getStringConditions() {
				return "user_id=? AND modification_date>"+syncDate;
			}
		});
	}
	
	/**
	 * Returns the local application cache record keyed appId#userId; callers read its date and
	 * treat null as 0.
	 */
	public IApplicationCaches getLocalSynchronizationDate(String appId, String userId)
	{
		return _localEntities.getApplicationCachesRepository().findOneById(appId+"#"+userId);
	}
	
	/**
	 * Check if has distant changes
	 * @param userId
	 * @param appId
	 * @return if has distant changes
	 */
	public boolean hasDistantChanges(String userId, String appId)
	{
		IApplicationCaches distantSynchronizationDate = getDistantApplicationCaches(appId, userId);
		IApplicationCaches localSynchronizationDate = getLocalSynchronizationDate(appId, userId);
		
		long cloudSyncDate = distantSynchronizationDate==null ? 0 : distantSynchronizationDate.getSynchronizationDate();
		long deviceSyncDate = localSynchronizationDate==null ? 0 : localSynchronizationDate.getSynchronizationDate();
		
		// A missing record counts as 0, and a cloud date of 0 forces the device side to 0, so the
		// test becomes 0<0 and gives false. Example: cloud 500, device 300 gives true; cloud 500,
		// device 500 gives false.
		return (cloudSyncDate==0 ? 0 : deviceSyncDate)<cloudSyncDate;
	}
	
	/**
	 * Synchronize all entities
	 * @param userId Current user id
	 * @param appId Application id
	 */
	public void synchronize(String userId, String appId)
	{
		// Offset between the device clock and the network clock
		long delta = DeviceUtils.getNetworkDateDifferenceSync();
		
		// Offsets of up to 10 minutes are ignored
		if (Math.abs(delta) <= 10 * 60 * 1000)
			delta = 0;
		
		// The single timestamp stamped on every write of this run. Example: an offset of 900000 ms
		// (15 minutes) is added to the clock, while an offset of 5 minutes is dropped to 0.
		long updateDate = System.currentTimeMillis() + delta;
		
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(appId))
			return;
		
		IApplicationCaches distantSynchronizationDate = getDistantApplicationCaches(appId, userId);
		IApplicationCaches localSynchronizationDate = getLocalSynchronizationDate(appId, userId);
		
		long cloudSyncDate = distantSynchronizationDate==null ? 0 : distantSynchronizationDate.getSynchronizationDate();
		long deviceSyncDate = localSynchronizationDate==null ? 0 : localSynchronizationDate.getSynchronizationDate();
		
		// Without a distant date the device date is reset to 0, so every local cache and
		// annotation with a positive modification date counts as changed.
		deviceSyncDate = cloudSyncDate==0 ? 0 : deviceSyncDate;
		
		List<IReferenceCaches> distantReferenceCaches = null;
		
		// Only if distant items modification date more recent
		if (deviceSyncDate < cloudSyncDate)
		{
			// Left null otherwise, so only local caches feed the map below.
			distantReferenceCaches = getDistantReferenceCaches(appId, userId, deviceSyncDate);
		}
		
		List<IReferenceCaches> localReferenceCaches = getLocalReferenceCaches(userId, deviceSyncDate);
		
		// Keyed by refId: distant caches are entered first, then each local cache fills the local
		// slot of a matching entry or adds a local-only entry, so no entry has both sides null.
		Map<String, IssueCaches> issuesMap = new HashMap<String, IssueCaches>();
		
		if (distantReferenceCaches!=null)
		{
			for (IReferenceCaches referenceCaches : distantReferenceCaches)
			{
				IssueCaches issueCaches = new IssueCaches(referenceCaches.getRefId(), null, referenceCaches);
				issuesMap.put(referenceCaches.getRefId(), issueCaches);
			}
		}
		
		for (IReferenceCaches referenceCaches : localReferenceCaches)
		{
			IssueCaches caches = issuesMap.get(referenceCaches.getRefId());
			
			if (caches==null)
			{
				IssueCaches issueCaches = new IssueCaches(referenceCaches.getRefId(), referenceCaches, null);
				issuesMap.put(referenceCaches.getRefId(), issueCaches);
			}
			else
			{
				caches.localReferenceCaches = referenceCaches;
			}
		}
		
		boolean hasLocalChanges = false;
		boolean hasNewIssue = false;
		
		for (IssueCaches issueCaches : issuesMap.values())
		{
			// Synchronize item
			synchronizeIssue(userId, appId, issueCaches.refId, updateDate, deviceSyncDate, cloudSyncDate);
			
			// Distant-only reference: its cache is copied into the local store and counted as new.
			if (issueCaches.localReferenceCaches==null)
			{
				_localEntities.getReferenceCachesRepository().save(issueCaches.distantReferenceCaches);
				hasNewIssue = true;
			}
			else
			{
				if (issueCaches.distantReferenceCaches==null)
				{
					// Local-only reference: stamped with updateDate and pushed to the distant
					// store.
					issueCaches.localReferenceCaches.setModificationDate(updateDate);
					_distantEntities.getReferenceCachesRepository().save(issueCaches.localReferenceCaches);
				}
				else
				{
					// Both sides present: both are stamped, and the distant cache object is the
					// one saved to both stores.
					issueCaches.localReferenceCaches.setModificationDate(updateDate);
					issueCaches.distantReferenceCaches.setModificationDate(updateDate);
					_localEntities.getReferenceCachesRepository().save(issueCaches.distantReferenceCaches);
					_distantEntities.getReferenceCachesRepository().save(issueCaches.distantReferenceCaches);
				}
				
				// Set for every reference that had a local cache, whichever branch ran.
				hasLocalChanges = true;
			}
		}
		
		// Holds exactly when hasLocalChanges is true; the new record is created through the
		// distant repository and saved to both stores.
		if ((hasLocalChanges && hasNewIssue) || hasLocalChanges==true)
		{
			IApplicationCaches applicationCaches = _distantEntities.getApplicationCachesRepository().create();
			applicationCaches.setUserId(userId);
			applicationCaches.setAppId(appId);
			applicationCaches.setSynchronizationDate(updateDate);
			
			_distantEntities.getApplicationCachesRepository().save(applicationCaches);
			_localEntities.getApplicationCachesRepository().save(applicationCaches);
		}
		else
		{
			// Only distant-only references were seen; the distant record is non-null here because
			// distant caches are fetched only when the cloud date is above 0.
			if (hasNewIssue)
				_localEntities.getApplicationCachesRepository().save(distantSynchronizationDate);
		}
		
	}
	
	/**
	 * Synchronize annotations for one reference
	 * @param userId
	 * @param appId
	 * @param refId
	 * @param updateDate
	 * @param deviceSyncDate
	 * @param cloudSyncDate
	 */
	public void synchronizeIssue(String userId, String appId, String refId, final long updateDate, final long deviceSyncDate, final long cloudSyncDate)
	{
		List<IAnnotation> distantAnnots = new ArrayList<IAnnotation>();
		
		Date test = new Date(deviceSyncDate);
		
		// Distant annotations are fetched when the device is behind or has a date of 0; otherwise
		// the list stays empty.
		if (deviceSyncDate<cloudSyncDate || deviceSyncDate==0)
			distantAnnots = getAnnotationsAfterDate(userId, refId, deviceSyncDate);
		
		
		final String reference = refId;
		final String _userId = userId;
		
		
		// Local annotations of this user and reference changed after deviceSyncDate.
		List<IAnnotation> localAnnots = _localEntities.getAnnotationRepository().find(new ObjectCriteria() {
			@Override
			public String getStringConditions() {
				return "user_id=? AND ref_id=? AND modification_date>"+ deviceSyncDate;
			}
			
			@Override
			public String[] getParams() {
				return new String[]{_userId, reference};
			}
		});
		
		
		
		// Each is what CollectionsUtils.exclude returns for one list against the other; localAdd
		// is pushed out below and remoteAdd applied locally.
		Collection localAdd = CollectionsUtils.exclude(localAnnots, distantAnnots);
		Collection remoteAdd = CollectionsUtils.exclude(distantAnnots, localAnnots);
		
		// Every distant/local pair is compared by id, so this takes distant count times local
		// count steps. The distant copy wins only when strictly newer; otherwise the local copy is
		// restamped and saved to both stores. Example: distant 200, local 150 saves the distant
		// copy locally; both at 200 keeps the local one.
		for (IAnnotation distant : distantAnnots)
		{
			for (IAnnotation local : localAnnots)
			{
				if (distant.getId().equals(local.getId()))
				{
					if (distant.getModificationDate()>local.getModificationDate())
					{
						_localEntities.getAnnotationRepository().save(distant);
					}
					else
					{
						local.setModificationDate(updateDate);
						
						_distantEntities.getAnnotationRepository().save(local);
						_localEntities.getAnnotationRepository().save(local);
					}
				}
			}
		}
		
		for (IAnnotation item : (Collection<IAnnotation>) localAdd)
		{
			item.setModificationDate(updateDate);
			// Live annotations go to the distant store. Deleted ones are removed locally and are
			// sent to the distant store only if created at or before the last synchronization.
			// Example: deviceSyncDate 1000 and creation 900 sends the deletion; creation 1100 only
			// deletes locally.
			if (!item.isDeleted())
				_distantEntities.getAnnotationRepository().save(item);
			else
			{
				if (item.getCreationDate()<=deviceSyncDate)
					_distantEntities.getAnnotationRepository().save(item);
				
				_localEntities.getAnnotationRepository().delete(item);
			}
		}
		
		
		
		for (IAnnotation item : (Collection<IAnnotation>) remoteAdd)
		{
			// Distant deletions remove the local row; other distant annotations are saved locally.
			if (item.isDeleted())
			{
				_localEntities.getAnnotationRepository().delete(item);
			}
			else
				_localEntities.getAnnotationRepository().save(item);
		}
	}
	
	/**
	 * 
	 * Class for tuple (IssueId, LocalReferenceCaches, DistantReferenceCaches)
	 *
	 */
	private static class IssueCaches
	{
		/**
		 * Reference id shared by both caches and used as the map key in synchronize.
		 */
		public String refId;
		
		/**
		 * Either cache may be null, but synchronize never builds an entry with both null.
		 */
		public IReferenceCaches localReferenceCaches;
		public IReferenceCaches distantReferenceCaches;
		
		public IssueCaches(String refId, IReferenceCaches localReference, IReferenceCaches distantReference)
		{
			this.refId = refId;
			this.localReferenceCaches = localReference;
			this.distantReferenceCaches = distantReference;
		}
	}
}
