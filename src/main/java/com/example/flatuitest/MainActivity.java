/*
 * Hosts a full-screen WebView that shows bundled HTML pages and checks a server for a newer build
 * of the app. onCreate configures storage, caching and JavaScript, registers the MyJsMethod bridge
 * and URL routing, loads show.html, then calls checkVer. checkVer fetches version JSON on a worker
 * thread and passes it to CheckVerHandler, which offers an update dialog. Accepting it starts
 * downAppThread, whose progress messages go to DownAppHandler; that handler updates a notification
 * and, once the file is complete and its signatures match, opens the package installer.
 */
package com.example.flatuitest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface") 
public class MainActivity extends Activity {

	WebView mWebView = null;

	/**
	 * Used to build the version-check URL and to recognise links that are redirected to
	 * show2.html. The system property "trip.server" overrides the default.
	 */
	String tripServer = System.getProperty("trip.server", "203.0.113.10");

	/**
	 * Created during field initialisation on the UI thread, so work that MyJsMethod posts through
	 * it runs on the WebView's thread.
	 */
	public Handler handler = new Handler();
	
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.activity_main);
		
		mWebView = findViewById(R.id.webview);
		WebSettings settings = mWebView.getSettings();
		settings.setDomStorageEnabled(true);   
		 
		// Allows 8 MB (1024*1024*8 bytes) of app cache. The same private "cache" directory is used
		// as both the database path and the app cache path.
		settings.setAppCacheMaxSize(1024*1024*8);
		String appCachePath = getApplicationContext().getDir("cache",       Context.MODE_PRIVATE).getPath();
		        
		settings.setDatabaseEnabled(true); 
		
		//设置数据库路径
		settings.setDatabasePath(appCachePath); 
		settings.setAppCachePath(appCachePath); 
		        
		settings.setAllowFileAccess(true);   
		        
		//设置 缓存模式    
		settings.setAppCacheEnabled(true);   
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);   					
		settings.setJavaScriptEnabled(true);  
		mWebView.addJavascriptInterface(new MyJsMethod(this,handler), "myObject");
		
		settings.setAppCacheEnabled(true); // 设置缓存可用
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(true);
			
		}
		// Calls the same setter through reflection. If the lookup fails, the stack trace is
		// printed and method stays null, so invoke is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    Class<?> clazz = settings.getClass();
		    Method method = null;
			try {
				method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		    if (method != null) {
		        try {
					method.invoke(settings, true);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
		    }
		}
		WebChromeClient m_chromeClient = new WebChromeClient() {
			@Override
		    public void onReachedMaxAppCacheSize(long spaceNeeded,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){  
	            // When the app cache reaches its quota, the new quota is twice the space
	            // requested; for example, 3 MB needed gives 6 MB.
	            quotaUpdater.updateQuota(spaceNeeded*2);  
	        } 
		};
		mWebView.setWebChromeClient(m_chromeClient);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Routes each navigation as follows. tel: links open a dialer via ACTION_VIEW. Any
				// URL containing tripServer is replaced by the bundled show2.html. Asset URLs are
				// loaded in the view and false is returned. Every other URL goes to an external
				// viewer. Returning true stops the WebView from loading the original URL itself.
				boolean handled = false;
				// 判断是否拨打电话
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					startActivity(intent);
					handled = true;
				} else if (url.indexOf(tripServer) != -1) {
					view.loadUrl("file:///android_asset/www/show2.html");
					handled = true;
				} else if (url.startsWith("file:///android_asset/")) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					handled = true;
				}
				return handled;
			}
		});				
		mWebView.loadUrl("file:///android_asset/www/show.html");
		checkVer();
	}
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the WebView has history. On a URL containing "#index", the
		// exit dialog is shown instead of going back. Otherwise the default key handling runs.
		boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
        	String url = mWebView.getUrl();
            if(url.indexOf("#index")!=-1){
            	ExitDialog(MainActivity.this).show();
            }else{
            	mWebView.goBack();  
            }
            handled = true;
        }  
        return handled || super.onKeyDown(keyCode, event);
   }  
	/**
	 * Builds the dialog without showing it. The positive button ends the process with
	 * System.exit(0); the negative button only closes the dialog.
	 */
	private Dialog ExitDialog(Context context) {
		  //创建Builder
	      AlertDialog.Builder builder =new AlertDialog.Builder(context);
	      //设置标题
	      builder.setTitle("系统信息");
	      //设置描述内容
	      builder.setMessage("确定要退出程序吗?");
	      //监听确定按钮
	      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) {
	                  //如果用户点击确定按钮,调用系统的退出方法System.exit()
	                  System.exit(0);
	             }
	      };
	      //设置“确定”按钮
	      builder.setPositiveButton("确定", listener);
	      //设置“取消”按钮
	      builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	              }
	      });
	      return builder.create();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	private CheckVerHandler verHandler;
	private DownAppHandler downAppHandler;
	private CustomAlertDialog alertDialog;
	private NotificationManager nm;
		
	/**
	 * verHandler is created on the calling thread before the worker starts, so its message is
	 * handled there; from onCreate, that is the UI thread. Only a status-200 body is forwarded.
	 * Other statuses and network errors end with a printed stack trace.
	 */
	public void checkVer(){
		verHandler = new CheckVerHandler();
    	new Thread(new Runnable(){
    		@Override
    		public void run() {
    			try {
    				String url = "http://" + tripServer + "/trip/version/version.json";
    				HttpClient client = new DefaultHttpClient();
    				HttpGet get = new HttpGet(url);
    				HttpResponse response = client.execute(get);
    				if (response.getStatusLine().getStatusCode() == 200) {
    					String result = EntityUtils.toString(response.getEntity());
    					Message temp = verHandler.obtainMessage();
    					temp.obj = result;
    					temp.sendToTarget();
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}).start();
	}
	/**
	 * Written by the download thread after each read. It is true only for the read at which the
	 * running total equals the announced length.
	 */
	private boolean isOk = false;
	/**
	 * Accepts the archive only if it parses, carries at least one signature, has this app's
	 * package name, and its signature array equals the installed app's element by element. If the
	 * installed package is not found, the result is false.
	 */
	private boolean matchesInstalledSigner(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive != null && archive.signatures != null && archive.signatures.length > 0
					&& getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Streams the file to trip/TripApp.apk on external storage in 500 KB reads and sends one
	 * message to DownAppHandler per read. Each message carries the percentage so far as a
	 * whole-number string; for example, 512000 of 1024000 bytes gives "50". A non-positive content
	 * length or any exception shows a toast on the UI thread instead.
	 */
	public void downAppThread(String downUrl){		
		downAppHandler = new DownAppHandler();
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
		final DecimalFormat df = new DecimalFormat("##0");		
		final String downUrl2 = downUrl;
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {					
					URL downUrl = new URL(downUrl2);
					System.out.println("downUrl："+downUrl2);
					URLConnection conn = downUrl.openConnection();
					int length = conn.getContentLength();
					System.out.println("length："+length);
					// getContentLength gives -1 when the length is unknown. The percentage and the
					// completion test both need a positive length.
					if (length > 0 ) {
						InputStream is = conn.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						byte[] buffer = new byte[1024*500];
						int len;
						int sum = 0;
						File path = new File(Environment.getExternalStorageDirectory().toString()+"/trip");
						if(!path.exists()){
							path.mkdir();
						}
						OutputStream os = new FileOutputStream(path.getPath()+"/TripApp.apk");
						BufferedOutputStream bos = new BufferedOutputStream(os);
						while ((len = bis.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
							sum += len;
							if(sum==length){
								bos.flush();
								isOk = true;
							}else{
								isOk = false;
							}
							Message temp = downAppHandler.obtainMessage();
							temp.arg1 = isOk ? 1 : 0;
							temp.obj = df.format((double)sum/length*100);
							temp.sendToTarget();
						}
						bos.flush();
						bos.close();
						os.flush();
						os.close();
						bis.close();
						is.close();	
					}else{
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(MainActivity.this, "解析下载文件下载地址失败", Toast.LENGTH_LONG).show();
								}							
						});						
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, "解析下载文件下载地址失败", Toast.LENGTH_LONG).show();
						}							
					});
				}
			 }

			}).start();

	}
	
	/**
	 * Expects msg.obj to be JSON with an integer "versionCode" and a string "downUrl". The dialog
	 * appears only when the server's versionCode is strictly greater than the installed one, for
	 * example 5 against 4. Equal or lower values do nothing, and malformed JSON or missing keys
	 * are caught and printed.
	 */
	public class CheckVerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				PackageManager packageManager = getPackageManager();
				PackageInfo packageInfo;
				packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
				System.out.println("当前版本号："+packageInfo.versionCode);
				int curVersionCode = packageInfo.versionCode;
				JSONObject object = new JSONObject(msg.obj.toString());
				int newVersion = object.getInt("versionCode");
				final String downloadUrl = object.getString("downUrl");
				if (newVersion > curVersionCode) {
					// Must come before the setters, because they act on the dialog that
					// createAlertDialog stores statically.
					alertDialog = CustomAlertDialog.createAlertDialog(MainActivity.this);
					alertDialog.setTitl("版本更新");		
					alertDialog.setMessage("",Gravity.LEFT);					
					alertDialog.setPositiveButton(R.string.updateText,new View.OnClickListener(){					
						@Override
	                public void onClick(View v) {
	                    alertDialog.dismiss();	                    
	                    try {
	                    	downAppThread(downloadUrl);	                    	
						} catch (Exception e) {
							e.printStackTrace();
						}
	                }
					});
					alertDialog.setNegativeButton(R.string.cancleText,new View.OnClickListener(){					
						@Override
						public void onClick(View v) {
		                	alertDialog.dismiss();
		                }
					});
					alertDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created in downAppThread, which runs on the UI thread when started from the update button.
	 * arg1 = 1 means the file is complete: notification 100 is removed, and the installer opens
	 * only if the signature check passes; otherwise the file is deleted and a toast is shown. Any
	 * other message reposts notification 100 with the current percentage.
	 */
	public class DownAppHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.arg1 == 1){
				nm.cancel(100);
				File path = new File(Environment.getExternalStorageDirectory().toString()+"/trip/TripApp.apk");
				if (matchesInstalledSigner(path)) {
					Uri uri = Uri.fromFile(path);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					startActivity(intent);	
				} else {
					path.delete();
					Toast.makeText(MainActivity.this, "解析下载文件下载地址失败", Toast.LENGTH_LONG).show();
				}
			}else{
				Notification n = new Notification(R.drawable.ic_launcher   , "悦享旅行版本更新中...", System.currentTimeMillis());
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        PendingIntent p = PendingIntent.getActivity(MainActivity.this, 0, intent, 0);   
		        n.flags = Notification.FLAG_AUTO_CANCEL; 
		        RemoteViews rv = new RemoteViews(getPackageName(),R.layout.down_notifi_view);
		        rv.setTextViewText(R.id.notificationPercent, "下载中..." + msg.obj.toString() + "%");
		        // msg.obj is the "##0"-formatted percentage, so it parses as a whole number on the
		        // bar's scale of 100.
		        rv.setProgressBar(R.id.notificationProgress, 100, Integer.valueOf(msg.obj.toString()), false);
		        n.contentView = rv;
		        n.contentIntent = p;
		        nm.notify(100, n);
			}
		}
	}
}
