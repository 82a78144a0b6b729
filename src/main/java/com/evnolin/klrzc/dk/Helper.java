/*
 * Bridges Java calls into native code and offers device helpers, most of which act through the
 * static laughsango.instance activity. The helpers copy selected asset folders to storage, check
 * for, add and remove a launcher shortcut, and report available and total memory in megabytes
 * rounded to two decimals. The helpers do not depend on one another or on the native calls. The
 * exception is the platform account id that DoLogin stores, which MsgService later reads back from
 * the "config" preferences.
 */
package com.evnolin.klrzc.dk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Java-side entry points for the native methods, plus asset copying, launcher shortcuts and memory
 * figures; the capitalised wrappers pass their arguments to the native methods unchanged, and DoLogin
 * first saves the platform account under "platform" for MsgService's push.
 */
public class Helper {
	 /** 
     * 这个函数和JNI里的Init函数一样 
     */  
	public void Init(String ip, int port, String imei, int version, int resCode, String model, String versionName) {  
		// Every argument goes to the native init exactly as received, with no checks or conversion
		// on the Java side.
		init(ip, port, imei, version, resCode, model, versionName);
    }  
	
	public native void init(String ip, int port, String imei, int version, int resCode, String model, String versionName);
	
	public void DoLogin(String uId, String uName, int platformId) {
		// commit() writes synchronously, so the id is saved before the native login runs.
		// MsgService reads this key only when its threads start and treats the default "-1" as no
		// account.
		laughsango.instance.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("platform", uId).commit();
		doLogin(uId, uName, platformId);
	}
	
	public native void doLogin(String uId, String uName, int platformId);
	
	public void Restart() {
		restart();
	}
	
	public native void restart();
	
	private static final String TAG = "Helper";
	/**
	 * 将assets目录中的文件拷贝到设备的指定目录中
	 * @param context
	 * @param fileName 要拷贝的文件名
	 * @param path 拷贝的目标地址路径
	 */
	public void copyFileToPathFromAssets(Context context, String fileName, String path){  
	    try {  
	    	// list() returns a folder's entries. An empty array means fileName is a plain file,
	    	// and control falls through to the byte copy below.
	    	String[] files = context.getAssets().list(fileName);
	    	if(files.length > 0) {
	    		// Only these four names match, and they match only at the top level. A nested
	    		// folder such as "csv/data" is passed down as "csv/data", which equals none of
	    		// them, so it is skipped without copying.
	    		if(fileName.equals("csv") || fileName.equals("Particles") || fileName.equals("Sound") || fileName.equals("TileMaps")) {
		    		String newPath = path + "/" + fileName;
		    		File file = new File(newPath);
	        	 	file.mkdirs();   //如果文件夹不存在，则递归创建
		    		
		    		for(String f:files) {
		    			// Child names stay relative to the asset root, for example "Sound/a.ogg",
		    			// while the target folder becomes path + "/Sound".
		    			copyFileToPathFromAssets(context, fileName + "/" + f, newPath);
		    		}
	    		}
	    		//其他目录不拷贝
	    		return;
	    	}
	    	 
	        InputStream is = null;  
	        String newFileName = "";  
	        //从assets中获取文件  
	        int index = fileName.lastIndexOf("/");

            // Only the last path segment names the output file. Asset "Sound/a.ogg" with path
            // "/x/Sound" gives "/x/Sound/a.ogg".
            if (index != -1) {
        	   newFileName = path + "/" + fileName.substring(index + 1, fileName.length());
	        } else {
	           newFileName = path + "/" + fileName;
	        }
            
            File mFile = new File(newFileName);
            //删除已存在的旧文件  
	        if(mFile.exists()) {
	        	mFile.delete();
	        }
            
            Log.e(TAG, newFileName);
	        is = context.getAssets().open(fileName);
	        FileOutputStream fos = new FileOutputStream(new File(newFileName));  
	        byte[] buffer = new byte[4096];  
              
	        boolean tag = true;  
	        int len;  
	        // Reads up to 4096 bytes per pass until read() returns -1. Only len bytes are written
	        // each time, so a short final chunk is not padded.
	        while(tag){  
	           len = is.read(buffer);  
	           if(len == -1){  
	               tag = false;  
	               continue;  
	           }  
	           fos.write(buffer, 0, len);  
	         }  
	         is.close();  
	         fos.close();  
	     } catch (IOException e) {           
	    	 e.printStackTrace();  
	     }  
	}  
	
	// 检测当前程序是否已生成快捷方式
    public boolean hasShortcut() {  
     // API levels below 8 query the older launcher provider, and later levels query launcher2. A
     // launcher serving neither authority yields a null or empty cursor, which returns false.
     String AUTHORITY = "com.android.launcher.settings";
     if(Build.VERSION.SDK_INT<8)
     { 
    	 AUTHORITY = "com.android.launcher.settings"; 
     } 
     else
     { 
    	 AUTHORITY = "com.android.launcher2.settings"; 
     }
     String url = "content://" + AUTHORITY + "/favorites?notify=true"; 
     ContentResolver resolver = laughsango.instance.getContentResolver(); 
     // Matches favorites whose title equals the app name. Finding any one row is enough to return
     // true.
     Cursor cursor = resolver.query(Uri.parse(url), null, "title=?", 
    		 new String[] {laughsango.instance.getString(R.string.app_name)}, null);
        if (cursor != null && cursor.moveToFirst()) { 
            cursor.close(); 
            return true; 
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;  
    }  
 
	// 为程序创建桌面快捷方式  
	public void addShortcut() {  
	    Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
	    // 快捷方式的名称  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, laughsango.instance.getString(R.string.app_name));  
	    // A duplicate value of false asks the launcher not to add a second shortcut with the same
	    // name.
	    shortcut.putExtra("duplicate", false); // 不允许重复创建  
	    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);  
	    // The shortcut starts the activity named by the runtime class of laughsango.instance.
	    shortcutIntent.setClassName(laughsango.instance, laughsango.instance.getClass().getName());  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);  
	    // 快捷方式的图标  
	      
	    Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(laughsango.instance, R.drawable.icon);  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);  
	    laughsango.instance.sendBroadcast(shortcut);  
	}  
	  
	public void delShortcut() {  
	    Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");  
	       
	    // 快捷方式名称  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, laughsango.instance.getString(R.string.app_name));  
	    // getLocalClassName is relative to the package, so adding the package prefix rebuilds the
	    // full class name. This makes the removal intent name the same activity that addShortcut
	    // targets.
	    String appClass = laughsango.instance.getPackageName() + "." + laughsango.instance.getLocalClassName();  
	    ComponentName comp = new ComponentName(laughsango.instance.getPackageName(), appClass);  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));  
	      
	    laughsango.instance.sendBroadcast(shortcut);  
	}
	
	public static double getAvailMemory(Context mContext) {// 获取android当前可用内存大小
		
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        
        // Locale.US fixes '.' as the decimal separator, so parseDouble can read back the formatted
        // text. For example, 1572864000 available bytes / 1048576 gives "1500.00", which parses to
        // 1500.0.
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        return Double.parseDouble(df.format(mi.availMem / (1024.0 * 1024)));//转换为MB
		
    }
	
	public static double getTotalMemory() {  
	    String memInfoPath = "/proc/meminfo";// 系统内存信息文件  
        String firstLine = null;  
        BufferedReader reader = null;
        try {  
	        // The buffer holds only 8 characters, which is enough because just the first line is
	        // read.
	        reader = new BufferedReader( new FileReader(memInfoPath), 8);
	        firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {
        	if (reader != null) {
	        	try {
	        		reader.close();  
				} catch (IOException e) {
					e.printStackTrace();  
				}
	        }
        }

		  
        // The first /proc/meminfo line reads like "MemTotal: 2048000 kB". The digits between ':'
        // and the first 'k' are kilobytes, so 2048000 / 1024 = 2000.00 MB.
        int begin = firstLine.indexOf(':');  
        int end = firstLine.indexOf('k');  
		 
        double totalMb = Double.parseDouble(firstLine.substring(begin + 1, end).trim()) / 1024.0;
		  
	    DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	    return Double.parseDouble(df.format(totalMb));
	}
}
