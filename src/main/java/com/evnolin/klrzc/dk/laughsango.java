/*
 * Boots a Cocos2d-x game activity and bridges its native side to Android UI, the Duoku platform
 * SDK and the file system. onCreate reads a memory threshold from the bundled "config" asset and
 * either starts the game or shows a blocking dialog that reports the device's memory to a server
 * and exits. On start it initializes the SDK, compares the bundled resource version with the
 * stored "resCode" and clears the files directory when the bundled one is newer, then passes the
 * device details to Helper.Init. Native code reaches the UI through methods that post numbered
 * messages to mHandler, and hands downloaded APK or ZIP paths to showMessageFromNative. All the
 * static methods use the instance set in onCreate, so onCreate must have run before any of them is
 * called.
 */
package com.evnolin.klrzc.dk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.DkProCallbackListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class laughsango extends Cocos2dxActivity{
	private static final String TAG="RZBL";
	/**
	 * Set in onCreate and dereferenced by every static method and by the handler, so calling any
	 * of those before onCreate throws a NullPointerException.
	 */
	public static laughsango instance=null;
	
	public static boolean initTag=false;
	public static String packageName=null;
	/**
	 * Seconds offset stored by syncDifTime; the UpdateMsg calls pass now/1000 - difTime + 86400,
	 * for example 1000000 - 200 + 86400 = 1086200.
	 */
	public static long difTime=0;
	static {
        System.loadLibrary("game");
    }
	/**
	 * Only touched inside mHandler: case 0 creates it and case 1 dismisses it and clears it.
	 */
	private ProgressDialog mDialog=null;
	
	public static void syncDifTime(long time){
		difTime=time;
		Log.i(TAG,"msg currentTime: "+(System.currentTimeMillis()/1000L));
	}
	/**
	 * These methods post a message instead of touching views directly, so they may be called from
	 * a non-UI thread such as the engine's render thread.
	 */
	public void showLoginMsg(){
		Message msg = new Message();
		msg.what = 0;
		mHandler.sendMessage(msg);
	}
	public void hideLoginMsg(){
		Message msg = new Message();
		msg.what = 1;
		mHandler.sendMessage(msg);
	}
	public void ExitGame(){
		Message msg = new Message();
		msg.what = 2;
		mHandler.sendMessage(msg);
	}
	public void showFloatButton(boolean isShow){
		
	}
	@Override 
	protected void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState);
		instance=this;
		
		Helper helper=new Helper();
		AssetManager assetManager = this.getAssets();
		// The same "config" preferences file is written by showMessageFromNative, which stores a
		// new resCode there.
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		TelephonyManager tm = (TelephonyManager) instance.getSystemService(TELEPHONY_SERVICE);
		String imei=tm.getDeviceId();
		// The total is compared directly with needMemorySize below, so Helper.getTotalMemory and
		// the first line of the asset must use the same unit.
		double totalMemorySize=Helper.getTotalMemory();
		double currentMemorySize=Helper.getAvailMemory(instance);
		int needMemorySize=300;
		String tipStr="抱歉！您的手机硬件配置无法获得本游戏的最佳体验！";
		try {
			// The first line of the "config" asset is the threshold and the second is the warning
			// text; if the asset is missing or its first line is not a number, the defaults of 300
			// and the built-in text stay.
			BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(assetManager.open("config")));
			String mSize=bufferedReader.readLine();
			String tmpTipStr=bufferedReader.readLine();
			bufferedReader.close();
			if(tmpTipStr!=null&&tmpTipStr.length()!=0)
			{
				tipStr=tmpTipStr;
				Log.d(TAG,tipStr);
			}
			if(mSize!=null&&mSize.length()!=0)
			{
				try
				{
					needMemorySize=Integer.parseInt(mSize);
				}catch(Exception e)
				{
					Log.w(TAG,"config error!");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Equality passes: a total of 300 against a need of 300 gives 0 >= 0, so the game starts.
		if(totalMemorySize-needMemorySize>=0)
		{
			// The SDK is initialized before the logout listener is registered on it.
			this.initApp();
			DkPlatform.getInstance().dkSetOnUserLogoutListener(new DkProCallbackListener.OnUserLogoutLister(){
				@Override
				public void onUserLogout()
				{
					Helper helper=new Helper();
					helper.Restart();
					Log.i("aaa","logout!");
				}
			});
			String versionName=null;
			int versionCode=0;
            try {
                    PackageInfo info=this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    if(info!=null)
                    {
                            versionName=info.versionName;
                            versionCode=info.versionCode;
                            packageName=info.packageName;
                    }
            } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
            }
			// -1 means no resource version has been stored yet.
			int resCode=sp.getInt("resCode", -1);
			try {
				// The first line of the "resVesion" asset is an integer; with 3 stored and 5
				// bundled, everything under the files directory is deleted and 5 becomes resCode,
				// while 5 against 5 deletes nothing.
				BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(assetManager.open("resVesion")));
				String resVesion=bufferedReader.readLine();
				bufferedReader.close();
				if(resVesion!=null&&resVesion.length()!=0)
				{
					try
					{
						int tmpV=Integer.parseInt(resVesion);
						if(tmpV>resCode)
						{
							resCode=tmpV;
							runCommand("rm -rf "+instance.getFilesDir().getPath()+"/*");
						}
					}catch(Exception e)
					{
						Log.w(TAG,"resVesion error!");
					}
				}
			} catch (IOException e) {
				// A missing asset resets resCode to -1, and the finally block writes resCode back
				// in every case, including a parse failure that leaves the stored value unchanged.
				resCode=-1;
				e.printStackTrace();
			}finally{
				SharedPreferences.Editor e_tmp = sp.edit();
				e_tmp.putInt("resCode", resCode);
				e_tmp.commit();
			}
			
			// When there is no device ID, a random long seeded with the current time is generated
			// once and saved, so later launches reuse it; a stored value of "-1" counts as absent.
			if(imei == null || imei.length()==0){
				imei=sp.getString("imei", "-1");
				if(imei.equals("-1")){
					Random r=new Random(new  Date().getTime());
					imei=String.valueOf(r.nextLong());
					SharedPreferences.Editor e_imei = sp.edit();
					e_imei.putString("imei", imei);
					e_imei.commit();
					
				}
			}
			Log.i(TAG,Build.MODEL+" resCode:"+resCode);
			helper.Init("",0, imei, versionCode, resCode, Build.MODEL,versionName);
			// onDestroy repeats this call, so the message is updated both at launch and at
			// shutdown.
			Billing.UpdateMsg(instance.getString(R.string.returnTip),System.currentTimeMillis()/1000L-difTime+86400);
			// The flag is committed before addShortcut runs, so the delete-then-add sequence
			// happens at most once per install unless the preferences are cleared.
			if(!sp.getBoolean("shortcut", false))
			{
				helper.delShortcut();
				SharedPreferences.Editor e_shortcut = sp.edit();
				e_shortcut.putBoolean("shortcut",true);
				e_shortcut.commit();
				helper.addShortcut();
			}
		}else{
			// The dialog cannot be cancelled, so its single button, which reports and then exits,
			// is the only way out.
			new AlertDialog.Builder(this)
			   	.setCancelable(false)
				.setTitle("警告")
				.setMessage(tipStr)
				.setPositiveButton("确定",new  DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TelephonyManager tm = (TelephonyManager) instance.getSystemService(TELEPHONY_SERVICE);
						// Uses the memory values captured from onCreate's locals, which is why
						// they are never reassigned.
						String info="totalMemory:"+totalMemorySize+",availMemory:"+currentMemorySize;
						String urlStr=Config.HTTP_URL+"gateway.php?mod=game&file=black_user&";
						HttpURLConnection con=null;
						try{
							urlStr=Config.getSignUrl(urlStr, "imei="+tm.getDeviceId()+"&info="+info+"&model="+Build.MODEL);
							Log.e(TAG,urlStr);
							URL url =new URL(urlStr);
							con=(HttpURLConnection)url.openConnection();
							con.setConnectTimeout(10000);
							// Only the first read of up to 1024 bytes of the reply is logged; the
							// rest is ignored.
							InputStream is=con.getInputStream();
							byte[] buf=new byte[1024];
							int len=is.read(buf);
							if(len>0)
							Log.i(TAG,new String(buf,0,len));
							is.close();
						}catch(MalformedURLException e) {
							e.printStackTrace();
						}catch (IOException e) {
							e.printStackTrace();
						}finally{
							// The finally block disconnects and ends the process whether or not
							// the request succeeded.
							if(con!=null)
							con.disconnect();
						instance.finish();
						Cocos2dxHelper.terminateProcess();
							
						}
					}
				}).create().show();
		}
	} 
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// 0 shows the login progress, 1 hides it, 2 asks to confirm exit, 3 opens the SDK
			// account manager.
			switch(msg.what){
				case 0:
					// Indeterminate and non-cancelable, so it stays on screen until a what-1
					// message arrives.
					mDialog = ProgressDialog.show(instance, "", "正在登录", true); 
			        mDialog.setCancelable(false);
					break;
				case 1:
					// The null check makes repeated hide requests harmless.
					if(mDialog != null)
					{
						mDialog.dismiss();
						mDialog = null;
					}
					break;
				case 2:
					new AlertDialog.Builder(instance)
					.setTitle("提示")
					.setMessage("是否确定退出游戏?")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new  DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							instance.finish();
							Cocos2dxHelper.terminateProcess();
						}
					})
					.create()
					.show();
					break;
				case 3:
					Log.i("", "java displayUserManage!");
					DkPlatform.getInstance().dkAccountManager(instance);
					break;
			}
		}
	};
	@Override 
	protected void onDestroy(){ 
		// The timestamp is sent before super.onDestroy, and the SDK resources are released after
		// it.
		Billing.UpdateMsg(instance.getString(R.string.returnTip),System.currentTimeMillis()/1000L-difTime+86400);
		super.onDestroy();
		DkPlatform.getInstance().dkReleaseResource(this);
	}

	/**
	 * Offers no way to continue: confirming finishes the activity and ends the process.
	 */
	public void showMsg()
	{
		new AlertDialog.Builder(this)
		.setTitle("警告")
		.setMessage("请检查网络连接")
		.setPositiveButton("确定",new  DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				instance.finish();
				Cocos2dxHelper.terminateProcess();
				
			}
		}).create().show();
	}
	/**
	 * The message is a file path, optionally followed by "|" and an integer; "/d/res.zip|7" stores
	 * resCode 7 and keeps "/d/res.zip", while a non-integer after "|" throws NumberFormatException
	 * out of this method.
	 */
	public static void showMessageFromNative(String message)
	{
		Log.w("game",message);
		if(message.contains("|")){
			int index=message.indexOf("|");
			SharedPreferences sp = instance.getSharedPreferences("config", MODE_PRIVATE);  
			int resCode = Integer.parseInt(message.substring(index+1));
			Log.w("game","resCode :"+resCode);
			SharedPreferences.Editor et = sp.edit();
			et.putInt("resCode", resCode);
			boolean tag=et.commit(); 
			Log.w("game","status: "+tag);
			message=message.substring(0, index);
		}
		// The path is checked with contains rather than endsWith, and ".apk" is tested before
		// ".zip".
		if(message.contains(".apk"))
		{
			Log.w("game","download apk...");
			// Mode 644 makes the file readable by other processes, which the package installer
			// launched below needs in order to read it.
			String cmd="chmod 644 "+message;
			if(runCommand(cmd))
			{// success
				Log.w("laughsango","chmod success!");
			}
			else
			{// failed
				Log.w("laughsango","chmod error!");
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);  
	        intent.setDataAndType(Uri.fromFile(new File(message)), "application/vnd.android.package-archive");      
	        instance.startActivity(intent);
			// The activity finishes right after handing the APK to the installer.
			instance.finish();
		}else if(message.contains(".zip"))
		{
			Log.e("game","download zip...");
			String cmd="chmod 644 "+message;
			runCommand(cmd);
			// The target is the directory that holds the archive, including the last slash:
			// "/a/b/c.zip" is extracted into "/a/b/", and the archive is deleted afterwards.
			int index=message.lastIndexOf("/");
			String dir=message.substring(0, index+1);
			unzip(message,dir);
			runCommand("rm -rf "+message);
		}
	}
	private static boolean runCommand(String command)
	{
		Process process=null;
		boolean status=true;
	    try
	    {
	        process = Runtime.getRuntime().exec(new String[] {"sh", "-c", command});
	    	Log.i("command", "The Command is : " + command);
	        process.waitFor();
	    }
	    catch(Exception e)
	    {
	    	status=false;
	        Log.w("Exception ", "Unexpected error - " + e.getMessage());
	    }
	    finally
	    {
	    	try{
	    		process.destroy();
	    	}catch(Exception e){
	    		Log.w("Exception ", "Unexpected error - " + e.getMessage());
	    	}
	    }
	    return status;
	}
	/**
	 * Returns false for a missing or empty file. Opening and closing a ZipFile first checks that
	 * the file is a valid archive, so a corrupt one throws ZipException, which is rethrown as a
	 * RuntimeException.
	 */
	public static boolean unzip(String zipFileName, String targetFileDir) {
		boolean isSuccess = true;
		int FILE_BUFFER_SIZE = 20480;
		File file = new File(zipFileName);
		if (!file.exists()) {
			return false;
		} else {
			if (0 != file.length()) {
				byte[] buf = new byte[FILE_BUFFER_SIZE];
				ZipFile zipFile = null;
				ZipInputStream zipInputStream = null;
				FileOutputStream fos = null;
				ZipEntry zipEntry = null;
				try {
					zipFile = new ZipFile(file);
					zipFile.close();
					File newdir = new File(targetFileDir);
					if (!newdir.exists()) {
						newdir.mkdirs();
					}
					zipInputStream = new ZipInputStream(new FileInputStream(file));
					zipEntry = zipInputStream.getNextEntry();
					while ((zipEntry != null)) {
						String zipEntryName = zipEntry.getName().replace('\\', '/');
						// An entry named "../x" under "/a/b" resolves to "/a/x", which does not
						// start with "/a/b/", so it is not written.
						if (!new File(targetFileDir + "/" + zipEntryName).getCanonicalPath().startsWith(newdir.getCanonicalPath() + File.separator)) {
							// An entry whose name leads outside targetFileDir is skipped.
						} else if (zipEntry.isDirectory()) {
							// Directory entry names end with "/", so "img/" becomes "img" before
							// mkdirs.
							int indexNumber = zipEntryName.lastIndexOf('/');
							new File(targetFileDir + "/" + zipEntryName.substring(0, indexNumber)).mkdirs();
						} else {
							// Creates the parent directories because an archive may contain files
							// without separate directory entries.
							new File(targetFileDir + "/" + zipEntryName).getParentFile().mkdirs();
							try {
								fos = new FileOutputStream(targetFileDir + "/" + zipEntryName);
								int readSize;
								// read returns -1 at the end of the current entry, not the whole
								// archive, so the outer loop moves on to the next entry.
								while ((readSize = zipInputStream.read(buf, 0, FILE_BUFFER_SIZE)) != -1) {
									fos.write(buf, 0, readSize);
								}
							} catch (Exception exception) {
								exception.printStackTrace();
								throw new RuntimeException(exception.getCause());
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
										throw new RuntimeException(e.getCause());
									}

								}
							}
						}
						zipEntry = zipInputStream.getNextEntry();
					}
				} catch (ZipException e) {
					isSuccess = false;
					e.printStackTrace();
					throw new RuntimeException(e.getCause());
				} catch (IOException e) {
					isSuccess = false;
					e.printStackTrace();
					throw new RuntimeException(e.getCause());
				} finally {
					try {
						if (zipInputStream != null) {
							zipInputStream.close();
						}
						if (fos != null)
							fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						throw new RuntimeException(e.getCause());
					}
				}
			} else {
				isSuccess = false;
			}
		}
		return isSuccess;
	}
	/**
	 * Posts message 3 so the SDK account manager is opened on the handler's thread rather than on
	 * the caller's.
	 */
	static void displayUserManage(){
		Message msg=new Message();
		msg.what=3;
		instance.mHandler.sendMessage(msg);
	}
	private void initApp()
    {
        // Sets the game category and credentials, initializes the platform with this activity,
        // then fixes the SDK screens to landscape; init must come before the orientation call on
        // the same instance.
        DkPlatformSettings appInfo = new DkPlatformSettings();
        // 设置为网络游戏
        appInfo.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);
        
        // 平台分配的游戏Id和Key
        appInfo.setmAppid("YOUR_APP_ID");
        appInfo.setmAppkey("YOUR_APP_KEY");

        // 平台初始化
        DkPlatform.getInstance().init(this, appInfo);
        
        // 设置为横屏
        int orient = DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE ;
        DkPlatform.getInstance().dkSetScreenOrientation(orient);
        
    }
}
