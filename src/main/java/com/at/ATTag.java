/*
 * Singleton that turns ATParams into GET hit URLs and sends them from one background thread,
 * keeping unsent hits in an offline store. sendHit goes to submit. Depending on offlineMode,
 * submit either passes a built URL straight to the store or wraps the params in a Hit and enqueues
 * it. Each queued hit makes drainTask run process once. process checks reachability, replays
 * stored hits, then sends the new one, falling back to the store on failure unless the mode is
 * OfflineModeNever. getInstance must run before sendHit or flush.
 */
package com.at;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import store.Hit;
import store.HttpTransport;
import store.OfflineStore;

public class ATTag {

  public enum OfflineMode {
    OfflineModeNever,
    OfflineModeRequired,
    OfflineModeAlways
  }

  /**
   * One worker thread, so process calls never overlap and the network and store work stays off the
   * caller's thread.
   */
  private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
  private final Stack<Hit> pendingRequests = new Stack<Hit>();
  /**
   * Each enqueue schedules one run, and each run pops at most one hit, so runs and hits stay
   * paired; the top of the stack holds the oldest hit because enqueue inserts at index 0.
   */
  private final Runnable drainTask = new Runnable() {
    @Override
    public void run() {
      Hit hit = null;
      synchronized (pendingRequests) {
        if (!pendingRequests.empty())
          hit = pendingRequests.pop();
      }

      if (hit != null)
        process(hit);
    }
  };
  private static boolean debugEnabled;
  private static ATTag instance = null;
  /**
   * Literal 'x' separators replace colons, e.g. 14:05:09 becomes "14x05x09".
   */
  SimpleDateFormat timeFormat = new SimpleDateFormat("HH'x'mm'x'ss");
  private String domainPrefix;
  private String siteId;
  private String defaultSiteId;
  public OfflineMode offlineMode;
  private ATReachability reachability;
  private DeviceInfo deviceInfo;
  private OfflineStore store;

  /**
   * Reached only through getInstance, which starts in OfflineModeNever; the public offlineMode
   * field can be changed afterwards.
   */
  private ATTag(final Context context,
                final String domainPrefix,
                final String siteId,
                final String defaultSiteId,
                final OfflineMode offlineMode) {
    this.domainPrefix = domainPrefix;
    this.siteId = siteId;
    this.defaultSiteId = defaultSiteId;
    this.offlineMode = offlineMode;

    initStore(context);

    reachability = new ATReachability(context);
    deviceInfo = new DeviceInfo(context);
  }

  private void enqueue(final Hit hit) {
    synchronized (pendingRequests) {
      // Insert at the bottom so that hits are processed in arrival order
      pendingRequests.add(0, hit);
    }

    // Scheduled after the lock is released, so the worker never waits on the caller's lock here.
    executor.execute(drainTask);
  }

  /**
   * Milliseconds become seconds with a fraction, e.g. 1500 gives "1.5" and 2000 gives "2.0". The
   * fraction is the double text of the millisecond part divided by 1000.
   */
  public static void appendTimestamp(final StringBuilder buffer, final long timestamp) {
    double d = timestamp / 1000.0;
    long l = Double.valueOf(d).longValue();

    buffer.append(l);

    String s = Double.toString((timestamp - l * 1000) / 1000.0);
    // substring(1) drops the leading "0" of text such as "0.5", leaving ".5" to follow the whole
    // seconds.
    buffer.append(s.length() > 1 ? s.substring(1) : "");
  }

  /**
   * URL order: base with s and vtag, the params pairs, s2 from defaultSiteId when the params lack
   * it, the device info text, then na as the current time in seconds and hl as the local time.
   * Because it reads the clock, the URL reflects when it is built, not when the hit was queued.
   */
  private String buildUrl(final ATParams params) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("http://");
    buffer.append(domainPrefix);
    buffer.append(".xiti.com/hit.xitif");
    buffer.append("?s=");
    buffer.append(siteId);
    buffer.append("&vtag=");
    buffer.append(AT_VTAGSUFFIX_VAL);

    if (params != null) {
      buffer.append(params.toString());
      if (!params.hasSiteId() && !TextUtils.isEmpty(defaultSiteId)) {
        buffer.append('&');
        buffer.append(ATParams.ParamKeys.siteId);
        buffer.append('=');
        buffer.append(URLEncoder.encode(defaultSiteId));
      }
    } else {
      if (!TextUtils.isEmpty(defaultSiteId)) {
        buffer.append('&');
        buffer.append(ATParams.ParamKeys.siteId);
        buffer.append('=');
        buffer.append(URLEncoder.encode(defaultSiteId));
      }
    }

    buffer.append(deviceInfo);

    buffer.append('&');
    buffer.append(ATParams.ParamKeys.actionName);
    buffer.append('=');
    appendTimestamp(buffer, System.currentTimeMillis());

    String dateString = timeFormat.format(new Date());
    buffer.append('&');
    buffer.append(ATParams.ParamKeys.localTime);
    buffer.append('=');
    buffer.append(URLEncoder.encode(dateString));
    return buffer.toString();
  }

  private void deleteStored(int identifier) {
    store.delete(identifier);
  }

  /**
   * Any response counts as success whatever its status code; a null response or a protocol or I/O
   * exception gives false. The finally block aborts the request in every case.
   */
  private boolean sendRequest(String url) {
    boolean success = true;
    HttpGet request = new HttpGet(url);
    try {
      HttpResponse response = HttpTransport.instance().execute(request);
      if (response != null) {
        logDebug("AT.RequestSent " + response.getStatusLine().getStatusCode() + " url(" + url + ")", 1);
      } else {
        logDebug("AT.RequestNoResponse(" + url + ")", 1);
        success = false;
      }
    } catch (ClientProtocolException ex) {
      success = false;
      logException("ClientProtocolException AT.doRequest(" + url + ") !", ex);
    } catch (IOException ex) {
      success = false;
      logException("IOException AT.doRequest(" + url + ") !", ex);
    } finally {
      request.abort();
    }
    return success;
  }

  /**
   * Arguments matter only on the first call; later calls return the existing instance and ignore
   * new values.
   */
  public static ATTag getInstance(final Context context, final String domainPrefix, final String siteId, final String defaultSiteId) {
    if (instance == null)
      instance = new ATTag(context, domainPrefix, siteId, defaultSiteId, OfflineMode.OfflineModeNever);
    return instance;
  }

  private void initStore(final Context context) {
    store = new OfflineStore(context);
  }

  /**
   * OfflineModeAlways marks the hit offline and passes its URL to the store at once, on the
   * caller's thread; the other two modes queue it for the worker.
   */
  private void submit(final ATParams params) {
    if (offlineMode == OfflineMode.OfflineModeAlways) {
      params.setConnectionType("offline");
      sendUrl(buildUrl(params));
    } else if (offlineMode == OfflineMode.OfflineModeRequired) {
      enqueue(new Hit(params, false, Hit.TYPE_NONE));
    } else if (offlineMode == OfflineMode.OfflineModeNever) {
      enqueue(new Hit(params, true, Hit.TYPE_NONE));
    }
  }

  public static void logDebug(final String message, final int level) {
    if (level == 1 && debugEnabled)
      Log.d("ATXITI", "AT Debug Info :" + message);
  }

  public static void logException(final String message, final Exception error) {
    Log.d("ATXITI", "AT Exception :" + message + " \t  Error message :" + error.getMessage());
  }

  private void process(final Hit hit) {
    boolean success = true;
    ATReachability.NetworkStatus networkStatus = reachability.getNetworkStatus();
    if (networkStatus == ATReachability.NetworkStatus.NotReachable)
      fallbackToStore(hit);
    else {
      // Stored hits are replayed first, in the order store.pending returns them. The loop stops at
      // the first failure, and the new hit then goes to the store instead of being sent ahead of
      // them.
      for (Hit e : store.pending()) {
        if (!trySend(e)) {
          success = false;
          break;
        }
      }

      if (success) {
        if (!hit.isSent()) {
          ATParams params = hit.getParams();
          if (params != null) {
            params.setConnectionFromState(offlineMode, networkStatus);
            // The URL is built only now, so cn reflects the network state at send time.
            hit.setUrl(buildUrl(params));
          }

          if (!trySend(hit))
            fallbackToStore(hit);
        }
      } else {
        if (!hit.isSent())
          fallbackToStore(hit);
      }
    }

    // The store is closed after every process pass, whichever branch ran.
    store.close();
  }

  private void sendUrl(final String url) {
    store.send(url);
  }

  /**
   * Only TYPE_NONE hits are stored. Other types carry a store identifier that trySend deletes by,
   * so they are not added again. The URL is rebuilt with cn=offline and kept only if it contains
   * "http".
   */
  private void storeOffline(final Hit hit) {
    if (hit.getType() == Hit.TYPE_NONE) {
      ATParams params = hit.getParams();
      if (params != null) {
        params.setConnectionType("offline");
        hit.setUrl(buildUrl(params));
      }

      if (hit.getUrl().indexOf("http", 0) != -1)
        store.add(hit);
    }
  }

  private void fallbackToStore(final Hit hit) {
    // In OfflineModeNever a hit that cannot be sent is dropped.
    if (offlineMode != OfflineMode.OfflineModeNever)
      storeOffline(hit);
  }

  private boolean trySend(final Hit hit) {
    boolean success = sendRequest(hit.getUrl());

    // Stored hits, identified by a non-TYPE_NONE type, are deleted from the store only after a
    // successful send.
    if ((hit.getType() != Hit.TYPE_NONE) & success)
      deleteStored(hit.getType());

    return success;
  }

  /**
   * Queues a hit built from an empty string so that a process pass runs and replays stored hits
   * when the network is reachable.
   */
  public static void flush() {
    if (instance != null)
      instance.enqueue(new Hit("", true, Hit.TYPE_NONE));
    else throw new IllegalStateException("AT tag must be initialized before use.");
  }

  public static void sendHit(final ATParams params) {
    if (instance != null)
      instance.submit(params);
    else throw new IllegalStateException("AT tag must be initialized before use.");
  }

  /**
   * Sent as vtag in every hit URL.
   */
  public static final String AT_VTAGSUFFIX_VAL = "1.1.004";
}
