/*
 * Collects the query-string parameters of one tracking hit as an insertion-ordered map from short
 * keys to values, filled through typed setters whose enums map choices to fixed codes. Segments in
 * a separate public list are appended after the map pairs. toString renders everything as
 * "&key=value" text, which ATTag.buildUrl places after its own base URL. send hands the object to
 * ATTag.sendHit, which needs the ATTag singleton created first; until a queued hit is processed,
 * later setter calls still change what gets sent.
 */
package com.at;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;

public class ATParams extends LinkedHashMap<String, String>{
	
	/**
	 * Short keys used by the setters below and by ATTag.buildUrl; the entries from navigationCode
	 * onward are values, not keys, returned by the enums' string getters. The fields are public
	 * static and not final, so reassigning one changes every hit built afterwards.
	 */
	public static final class ParamKeys {
		public static String language = "lng";
		public static String model = "mdl";
		public static String osName = "os";
		public static String connectionType = "cn";
		public static String appVersion = "apvr";
		public static String clientId = "idclient";
		//general param
		public static String siteId = "s2";
		public static String pageName = "p";
		public static String actionName = "na";
		public static String localTime = "hl";
		public static String clickType = "clic";
		//shop
		public static String cartId = "idcart";
		//specific param
		public static String command = "cmd";
		//Retail param
		public static String roiAmount = "roimt";
		//Media param
		public static String mediaPlayer = "mp";
		public static String streamType = "st";
		
		//mediaClic
		public static String navigationCode = "N";
		public static String downloadCode = "T";
		public static String exitPageCode = "S";
		public static String actionCode = "A";
		public static String audioValue = "audio";
		public static String videoValue = "video";
		public static String animationValue = "animation";
		public static String internalSource = "int";
		public static String externalSource = "ext";
		public static String mediaFormat = "mfmd";

	};
	
	
	/**
	 * getStrValue goes through the stored int rather than the constant itself, e.g. download holds
	 * 1 and so returns "T"; the private constructor allows only 0 to 3, so the empty default is
	 * never returned.
	 */
	public static enum clicType {
		  navigation(0),
		  download(1), 
		  exitPage(2),
		  action(3);
		 
		  private int value;
		 
		  private clicType(int value) {
		    this.value = value;    
		  }
		  

		
		  
		  public int getIntValue() {
		    return value;    
		  }
		  
		  public String getStrValue() {
			  String ret = "";
			  switch(value) {
			  case 0:
				  ret = ParamKeys.navigationCode;
				  break;
			  case 1:
				  ret = ParamKeys.downloadCode;
				  break;
			  case 2:
				  ret = ParamKeys.exitPageCode;
				  break;
			  case 3:
				  ret = ParamKeys.actionCode;
				  break;
			  }
			  return(ret);
		  }
	}
		
	public static enum mediaAction {		
		Play,
		Pause,
		Stop,
		Forward,
		Backward,
		Share,
		Email,
		Favor,
		DownloadAct,
		Move,
		Info,
		Perso,
		Refresh
	}
	
	/**
	 * getStrValue maps the stored int to a media kind word, e.g. mediaTypeVideo holds 1 and
	 * returns "video".
	 */
	public static enum mediaType {
		  mediaTypeAudio(0),
		  mediaTypeVideo(1),
		  mediaTypeAnimation(2);
		 
		  private int value;
		 
		  private mediaType(int value) {
		    this.value = value;    
		  }
		  
		  public int getIntValue() {
		    return value;    
		  }
		  
		  public String getStrValue() {
			  String ret = "";
			  switch(value) {
			  case 0:
				  ret = ParamKeys.audioValue;
				  break;
			  case 1:
				  ret = ParamKeys.videoValue;
				  break;
			  case 2:
				  ret = ParamKeys.animationValue;
				  break;
			  }
			  return(ret);
		  }
	}		
	
	/**
	 * getValue returns the stored code as decimal text, not the ordinal, e.g. quality32khz gives
	 * "3".
	 */
	public static enum mediaQuality {
		quality22khz(1),
		quality44khz(2),
		quality32khz(3),
		quality70khz(4);
	  
	  private int value;
	  
	  private mediaQuality(int value){
		  this.value = value;
	  }
	  public String getValue() {
		  return(String.valueOf(value));
	  }
	}
	
	/**
	 * getValue returns the stored code as decimal text, e.g. ogg gives "17".
	 */
	public static enum mediaExtension {
		mp3(1),
		wma(2),
		wav(3),
		aiff(4),
		aac(5),
		mpeg(6),
		flv(7),
		swf(8),
		mp4(9),
		avi(10),
		mkv(11),
		wmv(12),
		mp3G(13),
		rm(14),
		rmvb(15),
		mov(16),
		ogg(17);
	  
	  private int value;
	  
	  private mediaExtension(int value){
		  this.value = value;
	  }
	  public String getValue() {
		  return(String.valueOf(value));
	  }
	}
	
	/**
	 * Codes are assigned in declaration order, not by bitrate, e.g. mediaStream22kpbs gives "8"
	 * while mediaStream64kpbs gives "1".
	 */
	public static enum mediaStream {
		mediaStream64kpbs(1),
		mediaStream128kpbs(2),
		mediaStream160kpbs(3),
		mediaStream192kpbs(4),
		mediaStream224kpbs(5),
		mediaStream256kpbs(6),
		mediaStream320kpbs(7),
		mediaStream22kpbs(8),
		mediaStream96kpbs(9),
		mediaStream112kpbs(10),
		mediaStream300kpbs(11),
		mediaStream500kpbs(12),
		mediaStream1000kpbs(13);
	  
		  private int value;
		  
		  private mediaStream(int value) {
			  this.value = value;
		  }
		  public String getValue() {
			  return(String.valueOf(value));
		  }
	}
	
	
	/**
	 * getValue maps the code to a source word, e.g. sourceExt holds 1 and returns "ext".
	 */
	public static enum mediaSource {
		sourceInt(0),
		sourceExt(1);
	  private int value;
	  
	  private mediaSource(int value){
		  this.value = value;
	  }
	  public String getValue() {
		  String ret = "";
		  switch(value) {
		  case 0:
			  ret = ParamKeys.internalSource;
			  break;
		  case 1:
			  ret = ParamKeys.externalSource;
			  break;
		  }
		  return(ret);
	  }
	}
	
	public static enum mediaSourceType {
		clip, live;
	};
	
	private Timer timer = null;

	/**
	 * Rendered after all map pairs in list order, each formatted with its 1-based position.
	 */
	public ArrayList<Segment> segments = new ArrayList<Segment>();

	/**
	 * ATTag.buildUrl appends its default site id only when this returns false.
	 */
	public boolean hasSiteId(){
			return containsKey(ParamKeys.siteId);
	}
	
	//------------ shop
	public void setCartId(String value){
		put(ParamKeys.cartId, value);
	}
	
	public void setClickType(clicType value){
		put(ParamKeys.clickType, value.getStrValue());
	}
	
	public void setSiteId(String value) {
		put(ParamKeys.siteId, value);
	}


	/**
	 * OfflineModeAlways wins over any network state and yields "offline". Otherwise the state
	 * picks "wifi", "gsm" or "offline". A null state returns early and keeps any earlier cn value.
	 * Any Throwable is only logged, so the hit is still sent without an updated cn.
	 */
	public void setConnectionFromState(final ATTag.OfflineMode offlineMode , final ATReachability.NetworkStatus networkState) {
		try {
			String cn = "";

			if(offlineMode == ATTag.OfflineMode.OfflineModeAlways) {
				cn = "offline";
			}
			else if(networkState == ATReachability.NetworkStatus.ReachableViaWiFi) {
				cn = "wifi";
			}
			else if(networkState == ATReachability.NetworkStatus.ReachableViaWWAN) {
				cn = "gsm";
			}
			else if(networkState == ATReachability.NetworkStatus.NotReachable) {
				cn = "offline";
			}
			else return;
			setConnectionType(cn);
		}
		catch (Throwable t) {
			Log.d("ATParams", "Unable to get wifi state");
		}
	}

	public void setConnectionType(String value) {
		put(ParamKeys.connectionType, value);
	}

	public void setCommand(String value) {
		put(ParamKeys.command, value);
	}
	
	public void setRoiAmount(String value) {
		// Commas become dots, so "12,50" is stored as "12.50"; a null value throws
		// NullPointerException here.
		put(ParamKeys.roiAmount, value.replace(',', '.'));
	}

	public void setPageName(String value) { put(ParamKeys.pageName, value); }

	public void setMediaPlayer(String value) {
		put(ParamKeys.mediaPlayer, value);
	}

	public void setStreamType(String value){
		put(ParamKeys.streamType, value);
	}
	
	/**
	 * Writes three keys in a row; the click type is stored as its letter code, e.g. exitPage gives
	 * "S".
	 */
	public void setPageClick(String siteId, String pageName, clicType click) {
		setSiteId(siteId);
		put(ParamKeys.pageName, pageName);
		setClickType(click);
	}

	/**
	 * Throws IllegalStateException if ATTag.getInstance has not been called yet.
	 */
	public void send() {
		ATTag.sendHit(this);
	}

	@Override
	public String toString() {
		// Output starts with "&" on purpose, because buildUrl appends it after its own "?s=..."
		// pairs.
		StringBuilder result =  new StringBuilder();

		for (Map.Entry<String, String> entry : this.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			// Entries with null or empty values are left out entirely, so a setter given ""
			// removes the key from the output without removing it from the map.
			if (value != null && value.length() > 0) {
				result.append("&");
				result.append(key);
				result.append("=");
				result.append(URLEncoder.encode(value));
			}
		}

		// The index is pre-incremented, so the first segment is formatted with 1, the second with
		// 2.
		if (segments != null) {
			int idx = 0;
			for (Segment segment : segments)
				result.append(segment.format(++idx));
		}

		return result.toString();
	}
}
