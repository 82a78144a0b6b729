/*
 * Runs three polling threads that each sleep one minute between rounds while the shared flag
 * MsgTag is true; onCreate sets the flag and onDestroy clears it. One thread reads pending rows
 * from the MSG_TBL table and shows each one when its due time passes. A second thread fetches a
 * push text from the getPush gateway at most once an hour and shows it. The third asks getStatus
 * hourly and switches pushing on or off through Billing. The first two show notifications only
 * while NetWorkListen.isRunning reports the game package not running, and every notification opens
 * the laughsango activity.
 */
package com.evnolin.klrzc.dk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MsgService extends Service {
	private static final String TAG = "MsgService";
	/**
	 * volatile so that onDestroy's false becomes visible to all three threads, each of which
	 * checks the flag once per round.
	 */
	public static volatile boolean MsgTag = true;
	/**
	 * Filled by the push thread from the "config" preferences, where "-1" means no login has been
	 * stored.
	 */
	static String platformId = null;
	
	/**
	 * Both prefixes end in '&' so the pid and platformid parameters can be appended directly after
	 * them.
	 */
	static final String URL_GET_PUSH = Config.HTTP_URL + "gateway.php?mod=game&file=getPush&"; 
	static final String URL_GET_STATUS = Config.HTTP_URL + "gateway.php?mod=game&file=getStatus&"; 
	
	Context context;
	DBHelper dbHelper;
	
	@Override
	public IBinder onBind(Intent intent) {  
	    // Returning null refuses binding, so the service works only when started.
	    return null;  
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();  
	    context = this;
	    Log.i(TAG, "MsgService onCreate...");
	    MsgTag = true;
	    
	    //启动一个线程来处理消息
	    new Thread() {
			@Override
			public void run() {
				int icon = R.drawable.icon;
				String tickertext = context.getString(R.string.app_name);
				String title = context.getString(R.string.app_name);
				
  			    while(MsgTag) {
					dbHelper = DBHelper.getInstance(context);
					SQLiteDatabase db = dbHelper.openForRead();
					// Selects only rows with tag = 0. Without an ORDER BY, rows arrive in whatever
					// order the database returns them.
					Cursor cur = db.query("MSG_TBL", null, "tag = 0", null, null, null, null);
					
					int _id = 0;
					String msg = null;
					long time = 0;
					int sn = 0;
					int op = 0;
					long currentTime = 0;
					
				  	if(cur.moveToFirst()) {
				  		do {
					  		_id = cur.getInt(cur.getColumnIndex("_id"));
					  		msg = cur.getString(cur.getColumnIndex("msg"));
					  		time = cur.getLong(cur.getColumnIndex("time"));
					  		sn = cur.getInt(cur.getColumnIndex("sn"));
					  	    op = cur.getInt(cur.getColumnIndex("op"));
					  		// Device seconds minus laughsango.difTime. This is the value each
					  		// row's time column is compared against.
					  		currentTime = System.currentTimeMillis() / 1000 - laughsango.difTime;//获取当前时间数值
					  		
					  		Log.i(TAG, "id: " + _id + " msg: " + msg + " time: " + time + " currentTime: " + currentTime + " sn: " + sn + " op: " + op);
					  		   
					  		// Ops 0 to 3 share one path: once due, the row is shown and then
					  		// deleted, so it fires at most once. Op 4 reschedules itself. Any
					  		// other op leaves its row untouched on every scan.
					  		switch(op) {
						  		case 0: //一次性消息, 到时间显示后即删除
						  		case 1:	//现阶段一次性消息和数次消息没区别
						  		case 2: //数次消息只当一次性消息
						  		case 3:
						  			if(currentTime >= time) {//如果时间到
							  			if(!NetWorkListen.isRunning("com.evnolin.klrzc.dk")) {
							  			//弹出这条通知消息
								  			showNotification(_id, icon, tickertext, title, msg);
								  			Log.i(TAG, "show a notification: " + msg);
							  			}
							  			
						  				// The row is deleted even while the game is running, so a
						  				// message that falls due during play is dropped with no
						  				// notification.
						  				db.execSQL("delete from MSG_TBL where _id = " + _id);
						  			}
						  			break;
						  		case 4://特殊消息,永远不会自动删除, 每隔一天显示一次
						  			// For op 4 the next due time becomes currentTime + 86400. For
						  			// example, a row due at 1000 and checked at 1030 is next due
						  			// at 87430, so repeats count from when the row was handled,
						  			// not from its first time.
						  			if(currentTime >= time) {
						  				if(!NetWorkListen.isRunning("com.evnolin.klrzc.dk")) {
							  			//弹出这条通知消息
								  			showNotification(_id, icon, tickertext, title, msg);
								  			Log.i(TAG, "show a notification: " + msg);
							  			}
						  				
						  				//重置下次显示的时间
						  				db.execSQL("update MSG_TBL set time = " + (currentTime + 24 * 3600) + " where _id = " + _id);
						  			}
						  			break;
						  		default:
						  			break;
					  		
					  		}//switch_end
					  		
				  		} while(cur.moveToNext()); 
				  		
				  	}//moveToFirst_end
				  	else {
				  		Log.w(TAG, "there is no data!");
				  	}
				  	
				  	if(cur != null) {
					  	cur.close();
					  	cur = null;
				  	}
	
					try {
						// One-minute pause between scans. An interrupt only prints its trace, and
						// the loop goes on.
						sleep(1 * 60 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
  			    }
			}
	    }.start();
	    
	    new Thread() {
			public void run() {
				SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE); 
			    // Read once when the thread starts. A login stored later through Helper.DoLogin is
			    // only seen after the service is created again.
			    platformId = sp.getString("platform", "-1");
			    
			    // Every push notification uses id 0, so a new push replaces the one still shown
			    // instead of adding another.
			    int id = 0;
				int icon = R.drawable.icon;
				String tickertext = context.getString(R.string.app_name);
				String title = context.getString(R.string.app_name);
				
				while(MsgTag) {
					
					Log.i(TAG, "thread deal msg...");
					
					if(!NetWorkListen.isRunning("com.evnolin.klrzc.dk")) {
						if(platformId.equals("-1")) { //没有获取到平台账号
							Log.i(TAG, "获取不到平台账号信息,需要先登录游戏...");
						}
						else {
						if(Billing.isStartServer()) {
							long time =  Billing.getPushTime(true);
							long currentTime = System.currentTimeMillis() / 1000;
							  
							// getPushTime(true) gives the second of the last push request, or -1
							// for none. The time is stored before requesting, so a failed request
							// still waits a full hour. With a last time of 1000, a check at 4601
							// passes (3601 > 3600) but one at 4600 does not.
							if(time == -1 || ((currentTime - time) > 3600)) {//如果1小时未进行一次请求
								Billing.updatePushTime(currentTime, true);
								
								try {
									byte[] buf = new byte[2048];
									
									String urlStr = Config.getSignUrl(URL_GET_PUSH, "pid=" + Config.PlatformID + "&platformid=" + platformId);
									Log.i(TAG, "url: " + urlStr);
									URL url = new URL(urlStr);
									HttpURLConnection con = (HttpURLConnection)url.openConnection();
									con.setConnectTimeout(10000);
									InputStream is = con.getInputStream();
									// One read of at most 2048 bytes is used as the whole message;
									// nothing more is read from the stream.
									int len = is.read(buf);
									
									if(len > 0) {
										String content = new String(buf, 0, len, "utf-8");
										Log.i(TAG, "recv ... " + content);
										showNotification(id, icon, tickertext, title, content);
									}
									else {
										Log.i(TAG, "recv error... " + len);
									}
									is.close();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}}
					}
					else {
						Log.i(TAG, "游戏正在运行...");
					}
						
					try {
						sleep(1 * 60 * 1000);//1分钟
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				Log.i(TAG, "push thread end...");
			}
		}.start();
		
		new Thread() {
			// Built when this thread is constructed in onCreate, from the platform account saved in
			// "config"; a later login is not seen until the service is created again.
			String urlStr = Config.getSignUrl(URL_GET_STATUS, "pid=" + Config.PlatformID + "&platformid="
					+ context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("platform", "-1"));
			
			@Override
			public void run() {
				// This loop ends as soon as Billing.isStartServer() returns false. The push thread
				// instead keeps looping and only skips its request.
				while(MsgTag && Billing.isStartServer()) {
					long time =  Billing.getPushTime(false);
					long currentTime = System.currentTimeMillis() / 1000;
					
					if(time == -1 || ((currentTime - time) > 3600)) {//如果1小时未进行一次请求
						try {
							Billing.updatePushTime(currentTime, false);
							byte[] buf = new byte[1024];
							URL url = new URL(urlStr);
							HttpURLConnection con = (HttpURLConnection)url.openConnection();
							con.setConnectTimeout(10000);
							InputStream is = con.getInputStream();
							int len = is.read(buf);
								
							if(len > 0) {
								String content = new String(buf, 0, len, "utf-8");
								// An exact body of "0" stops pushing, and any other non-empty body
								// starts it. An empty read changes nothing, but the hour still
								// counts because the time was stored first.
								if(content.equals("0")) {//关闭推送
									Billing.stopPush();
								}
								else { //开启推送
									Billing.startPush();
								}
							}
							is.close();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					try {
						sleep(1 * 60 * 1000);//1分钟
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "MsgService onStartCommand...");
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag lets each thread finish its current round and sleep before exiting;
		// the threads are not interrupted.
		MsgTag = false;
		Log.i(TAG, "MsgService onDestroy...");
	}
	
	
	public void showNotification(int id, int icon, String tickertext, String title, String content) {
    		Log.i(TAG, "tick: " + tickertext + " title: " + title + " content: " + content); 
    		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    
    		Notification notification = new Notification(
    				icon,
    				tickertext,
    				System.currentTimeMillis());
    			
    		notification.defaults = Notification.DEFAULT_ALL;//这是默认
    		notification.flags = Notification.FLAG_AUTO_CANCEL;//点击后自动清除该通知
    			
    		//定义你点击这条信息的时候去干什么，比如进入你的application中的哪个界面
    
    		Intent intent =new Intent(this,laughsango.class);
    		//这个表示定义一个intent说你要进入的界面
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		// Request code 0 and flags 0 make every notification share one PendingIntent for this
    		// intent. CLEAR_TOP with SINGLE_TOP brings an existing laughsango instance to the top
    		// instead of stacking a new one.
    		PendingIntent pt=PendingIntent.getActivity(this,0,intent,
    		//这个的第一个参数是上下文对象，第二个是requestCode一般传0，第三个是你想要从这里跳转的那个意图，最后一个
    		0);
    		//这是最后弹出来的通知的标题和内容以及要跳转的对象
    
    		notification.setLatestEventInfo (this,title,/*标题*/ content /*内容*/, pt);
    		nm.notify(id, notification);
    		/*执行通知*/
    }
}
