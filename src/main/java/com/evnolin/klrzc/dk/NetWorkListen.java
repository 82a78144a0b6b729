/*
 * Receives broadcasts and responds in two ways. On a connectivity change with no available
 * network, it asks the live activity to show its message. On boot or time-tick broadcasts, it
 * starts MsgService unless that service already appears in the running list. Its two static
 * helpers each scan at most 100 entries from ActivityManager, covering services and tasks.
 * MsgService calls isRunning to hold back notifications while the game runs.
 */
package com.evnolin.klrzc.dk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.List;

public class NetWorkListen extends BroadcastReceiver  
{  
    private static final String TAG = "NetWorkListen";  
  
    @Override  
    public void onReceive(Context context, Intent intent)   
    {  
    	String action = intent.getAction();
    	Log.i(TAG, action);
    	
    	// The network counts as lost when there is no active network or the active one reports
    	// unavailable. laughsango.instance is null-checked because no activity may exist when the
    	// broadcast arrives.
    	if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
    		Log.i(TAG, "网络状态改变了...");
	       
	        boolean success = false;  
	        // 获得网络连接服务  
	        ConnectivityManager connManager = (ConnectivityManager) context  
	                .getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo info = connManager.getActiveNetworkInfo();  
	        if (info != null && info.isAvailable()) {
	        	success = true;
	        }
	         
	        if(!success && laughsango.instance != null) {
	        	laughsango.instance.showMsg();
	        }
    	}
    	else if(action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_TIME_TICK)) { 
    		if(!isServiceRunning(context, MsgService.class.getName())) {
    			Log.i(TAG, "启动后台服务...");
    			Intent serviceIntent = new Intent();
    			serviceIntent.setClass(context, MsgService.class);
    			context.startService(serviceIntent);
    		}
    		else {
    			Log.i(TAG, "后台服务正在运行...");
    		}
    	}
    }
    
    public static boolean isServiceRunning(Context mContext, String className) {  
        boolean isRunning = false;  
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(100);  
        //获取正在运行的services列表,最多返回100个
      
        if (!(serviceList.size() > 0)) {  
            return false;  
        }  
      
        for (int i = 0; i < serviceList.size(); i++) {  
            // Compares full class names, which is why callers pass MsgService.class.getName().
            if (serviceList.get(i).service.getClassName().equals(className)) {  
                isRunning = true;  
                break;  
            }  
        }  
        return isRunning;  
    }  
    
    //某一个程序是否在运行
    public static boolean isRunning(String name) {
    	Log.i("TAG", name);
    	boolean tag = false;
    	ActivityManager am = (ActivityManager) GameApp.instance.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);  
        
        for(ActivityManager.RunningTaskInfo info : list) {
        	// Both the top and the base activity must belong to the package. A task begun by
        	// another app with this game on top therefore does not count.
        	if(info.topActivity.getPackageName().equals(name) && info.baseActivity.getPackageName().equals(name)) {
				tag = true;
				break;
			}
        }
        
        Log.i("TAG", name + ":" + tag);
    	
        return tag;
    }
}
