/*
 * Holds one screen-bright wake lock for the whole process and counts nested acquire and release
 * calls, so the lock is freed only when the count falls back to zero. The lock itself is not
 * reference counted, so repeated acquire calls hold it once and the counter alone decides when it
 * is let go.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager
{
    
    private static WakeLockManager _instance;
    
    private PowerManager.WakeLock _wakeLock;
    private int wakeLockStackSize = 0;
    
    private WakeLockManager(Context context){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        _wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        _wakeLock.setReferenceCounted(false);
    }
    
    public static WakeLockManager getInstance(Context context){
        if(_instance == null){
            _instance = new WakeLockManager(context);
        }
        return _instance;
    }
    
    public void acquireWakeLock(){
        _wakeLock.acquire();
        wakeLockStackSize ++;
    }
    
    public void releaseWakeLock(){
        wakeLockStackSize --;
        if(wakeLockStackSize == 0){
            _wakeLock.release();
        }
    }
}
