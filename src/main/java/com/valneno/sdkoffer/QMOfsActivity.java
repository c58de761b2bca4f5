/*
 * Shows an offer wall in a WebView and lets the page's JavaScript drive APK downloads, install
 * checks and activation reports through the "wallboard" bridge. A download runs on DownLoadThread,
 * which writes to the qumi folder on external storage, opens the system installer and then polls
 * with InstallApkCheck until the package is present. WallPackageReceiver picks up the install
 * broadcast, launches the app and polls with PackageActivationTask until the app shows up in
 * recent tasks. Progress is shared through PrefStore files ("qumiAppStats", "qumiads",
 * "qumiinsan", "qumiactan") keyed by app name, ad id or package, and state is pushed back to the
 * page by loading javascript:updateState and updatePoint URLs. On start, a self-update dialog may
 * also be offered, at most once a day unless the user accepts it.
 */
package com.valneno.sdkoffer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QMOfsActivity extends Activity{
	/**
	 * Registered for package-added broadcasts in onCreate and unregistered in onDestroy, so it
	 * only hears installs while this activity exists.
	 */
	private WallPackageReceiver packageReceiver;
	
	/**
	 * Static, so every timer task, bridge call and receiver reaches the same view; each of them
	 * checks it for null before pushing state into the page.
	 */
	static WebView webView=null;
	
	/**
	 * A single Notification object is reused for every download; each notify call passes the ad id
	 * as the notification id, so entries stay separate per ad but are refreshed with whatever text
	 * was set last.
	 */
	private Notification notification;
	private ProgressBar progressBar;
	
	private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
	
	private String adUrl  = null;
	/**
	 * 0 before any page finishes, 2 after a page finishes, 1 when the next back press should close
	 * the activity; onKeyDown and the "backPage" bridge action move it between these values.
	 */
	private int backState = 0;
	private String  clientPackage =""; 
	private String urlParams = "";
	
	/**
	 * Copied from OffersManager only on the connected path; when it is null, point rewards
	 * reported by the server are logged and not forwarded.
	 */
	private QuMiNotifier qumiNotifier;
	
	/**
	 * Shared by the install receiver and its activation checks; each new install that is not yet
	 * running replaces this reference with a fresh Timer.
	 */
	Timer offerTimer;
	Timer installTimer;
	
	final String TAPJOY_OFFERS = "AcmeOffers";
	
	/**
	 * True when the activity shows a single ad URL; leaving the wall domain then also closes the
	 * activity.
	 */
	private boolean singleAd = false;
	
	final String webViewTag="demoacmeofferswebview";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Extras select the mode: DISPLAY_AD_URL opens that ad directly, otherwise URL_PARAMS is
		// appended to the wallboard endpoint.
		Bundle bundle = this.getIntent().getExtras();  
		if(bundle!=null){
			if(bundle.getString("DISPLAY_AD_URL")!=null){
				singleAd = true;
				adUrl = bundle.getString("DISPLAY_AD_URL");
			}else{
				singleAd = false;
				urlParams = bundle.getString("URL_PARAMS");
				final String baseUrl = "http://exp.acme.example/api/sdk/wallboard?";			
				
				// The parameters are appended as given, so URL_PARAMS "a=1&b=2" yields the base
				// URL ending in "?a=1&b=2"; a null URL_PARAMS is appended as the text "null".
				final StringBuilder builder = new StringBuilder();
				builder.append(baseUrl)
						.append(urlParams);
				
				adUrl = builder.toString();
			}		
		}else{
			// With no extras adUrl stays null, which later sends onCreate down the error-screen
			// branch.
			OfferLog.e(TAPJOY_OFFERS, "acme offers data initialization fail.");
		}

		// Only spaces are encoded, e.g. "app name=x y" becomes "app%20name=x%20y"; other
		// characters pass through unchanged.
		adUrl=(adUrl==null)?null:adUrl.replaceAll(" ", "%20");
		clientPackage = ClientConfig.getClientPackage();
		super.onCreate(savedInstanceState);
		
		// Must run before any setContentView call below, since Android rejects window features
		// requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

		//注册安装公用广播
		packageReceiver = new WallPackageReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a "package:" data URI; without this scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
		
		// The wall is built only when the connection flag is set and a URL exists; otherwise a
		// static error message is shown and back simply finishes.
		if(QuMiConstants.connectflg && adUrl!=null){
			
			RelativeLayout rlMainLayout = new RelativeLayout(this);

		    webView = new WebView(this);
		    webView.setWebViewClient(new QMWebViewClient());
		    webView.setWebChromeClient(new WebChromeClient());
		    webView.setVerticalScrollBarEnabled(false);
		    
	        WebSettings webSettings = webView.getSettings();
	        // JavaScript is required for the page to call wallboard.dispatch and to accept the
	        // updateState and updatePoint calls pushed into it.
	        webSettings.setJavaScriptEnabled(true);
	        // Cached copies are served first and the network is used only on a cache miss, so a
	        // stale page can appear until the cache is refreshed.
	        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		    
	        progressBar = new ProgressBar(this ,null ,android.R.attr.progressBarStyleLarge);

	        progressBar.setVisibility(View.VISIBLE);
	
	        RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        rr.addRule(RelativeLayout.CENTER_IN_PARENT);
	        progressBar.setLayoutParams(rr);
	        
		    
		    // The WebView is added before the progress bar, so the spinner draws above it in the
		    // centre.
		    rlMainLayout.addView(webView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		    rlMainLayout.addView(progressBar);
		    this.setContentView(rlMainLayout);
		    
		    qumiNotifier = OffersManager.qumiNotifier;

			 // The page reaches dispatch under the name "wallboard"; that method runs on a
			 // WebView-managed thread, not the UI thread.
			 webView.addJavascriptInterface(new WallBoardJavaScriptInterface(), "wallboard");
			 
			 if(ClientConfig.versionUpdate){
				 PrefStore spversioncheck = new PrefStore(QMOfsActivity.this, "qumiVerCheck");
				 
				 // Holds the time the user last pressed the "later" button for this update name,
				 // as written by writeTimeCache in downFrUrl.
				 final long updateAppCheckTime= spversioncheck.getLong("" + ClientConfig.updateAppName);
	             final long curTime=System.currentTimeMillis();
				 
				 // 距上次检查超过一天时提示更新
				 if( curTime-updateAppCheckTime> (1000*60*60*24)){
					  new Thread(new Runnable() {
							@Override
							public void run() {
								try {
					    			// The 5-second pause lets the wall page start loading before
					    			// the dialog appears; mainHandler then runs mUpdateApp on the
					    			// UI thread.
					    			Thread.sleep(5000);
									mainHandler.post(mUpdateApp);
					    		} catch (InterruptedException e) {
					    			Thread.currentThread().interrupt();
					    		}
							}
				        }).start();
				 } 
			 }else{
				 OfferLog.i("adview", "versionUpdate=false"); 
			 }
		     webView.loadUrl(adUrl);
		}else{
			// Marks the state so the first back press finishes the activity, since there is no
			// page history to go back through.
			backState = 1;
			RelativeLayout fl = new RelativeLayout(QMOfsActivity.this);
			TextView message=new TextView(QMOfsActivity.this);
			message.setText("连接失败,请检查网络或返回重试");
	         final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	         layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			fl.addView(message,layoutParams);
			fl.setBackgroundColor(Color.WHITE);
			this.setContentView(fl);
		}
		
		// The notification is built on both paths because the download code and the "preparing"
		// notice in downFile both reuse it.
		notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download_done;
        notification.tickerText = "下载";
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The tap intent carries no component and only reorders an existing activity to the front.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		  // Pairs with registerReceiver in onCreate.
		  unregisterReceiver(packageReceiver);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; every other key keeps its default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// From state 2 the first back press goes back a page and sets state 1, so the next press
		// finishes, unless a newly finished page resets the state to 2 first.
		if (backState==1) {
			finish();
		}else if(backState==2){
			backState=1;
			webView.goBack();
		}else{
			webView.goBack();
		}
		return true;
	}

	private class QMWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// bringToFront keeps the spinner above the WebView on each new page, because the view
			// order may change between loads.
			progressBar.setVisibility(View.VISIBLE); 
			progressBar.bringToFront();
		}
			
		 @Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			 // Replaces the whole content view with a centred message; the WebView is detached but
			 // the static reference still points to it.
			 RelativeLayout fl = new RelativeLayout(QMOfsActivity.this);
			 TextView message=new TextView(QMOfsActivity.this);
			 message.setText("***连接失败,请检查网络或返回重试***");
	         final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( 
	        		 ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	         layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			 fl.addView(message,layoutParams);
			 fl.setBackgroundColor(Color.WHITE);
			 QMOfsActivity.this.setContentView(fl);
		 }

		@Override
		public void onPageFinished(WebView view, String url){
			// Any finished page, including one reached by going back, re-arms the two-step back
			// behaviour.
			backState  = 2;
			progressBar.setVisibility(View.GONE);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// getHost returns null for URLs without a host, and equalsIgnoreCase(null) is false,
			// so such links go to an external app.
			if(QuMiConstants.wallDomain.equalsIgnoreCase(Uri.parse(url).getHost())){
				view.loadUrl(url);
			}else{
				// Links off the wall domain open in whatever app handles ACTION_VIEW; NEW_TASK
				// keeps them out of this activity's task.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				QMOfsActivity.this.startActivity(intent);
				
				if (singleAd){
					finish();
				}
			}
			return true;
		}
	
	}

	/**
	 * Both handlers bind to the looper of the thread that constructs the activity, so work posted
	 * through mainHandler runs on the UI thread.
	 */
	final Handler mainHandler = new Handler();
	final Handler secondHandler = new Handler();
	
	 /**
	  * Posted by the delayed thread in onCreate; shows the update dialog only if downFrUrl's
	  * checks pass.
	  */
	 final Runnable mUpdateApp = new Runnable() {
		 	public void run() {
				downFrUrl(ClientConfig.updateAppName, ClientConfig.updateUrl);
		}
	};
	
	 private class DownLoadThread extends Thread{
		   
			/**
			 * lent holds download progress as a whole percentage from 0 to 100; the progress timer
			 * reads it every second from its own thread.
			 */
			private int lent,minstallpoint;
			private String apkdurl,appIdDown,mnappNamed,downFilePath,mPackagenamed;
			
			/**
			 * Each download owns its timer; it is cancelled when progress reaches 100 or when the
			 * request fails.
			 */
			private Timer timerDownLoadThread = new Timer();
			boolean tmpCount = true;  
		    
			public DownLoadThread(String apkUrl,int appid,String appName,String packageName,int installPoint){
			    this.apkdurl = apkUrl;
			    this.appIdDown = appid+"";
			    lent = 0;
			    mnappNamed = appName;
			    mPackagenamed = packageName;
			    minstallpoint = installPoint;
			    
			} 
			
			/**
			 * What 0 refreshes the notification text with the current percentage; what 1 shows the
			 * completion toast once the download is done.
			 */
			private Handler progressHandler = new Handler(){  
			        @Override  
			        public void handleMessage(Message msg){  
			            super.handleMessage(msg);  
			            
			            switch(msg.what){  
			                case 0:  
			                	  notification.setLatestEventInfo(QMOfsActivity.this, "正在下载 " + 
										mnappNamed + ".apk",
			                			  "下载已经完成:" + lent + "%", pendingIntent);
				                  // The ad id must parse as an int because it doubles as the
				                  // notification id, so each ad keeps its own progress entry.
				                  notificationManager.notify(Integer.valueOf(appIdDown), notification);
			                    break;  
			                case 1:  
			                	Toast.makeText(QMOfsActivity.this, "下载完成,注册登陆使用3分钟即可获得积分", Toast.LENGTH_LONG).show();
			                    break;  
			           }  
			        }
			};

			public void run(){
				mainHandler.post(mMakeNotice);
				// Ticks immediately and then every second; on the tick that sees lent at 100 it
				// cancels itself and asks for the completion toast.
				timerDownLoadThread.schedule(new TimerTask(){
			        public void run(){
			                Message msg = new Message();
		                	msg.what = 0;
		                	if(tmpCount){
		                		tmpCount = false;
		                		msg.obj = lent+".."; 
		                	}else{
		                		tmpCount = true;
		                		msg.obj = lent+"...";
		                	}
		                	progressHandler.sendMessage(msg);
		                	if(lent==100){
		                		timerDownLoadThread.cancel();
		                		progressHandler.sendEmptyMessage(1);  
		                	}
			            }
			    }, 0, 1000);//立即开始，以后每秒一次
				
				// State 1 under the app name plus a dStart timestamp lets dispatch and checkstate
				// tell an ongoing download from a stalled one.
				PrefStore appstats = new PrefStore(QMOfsActivity.this, "qumiAppStats");
				appstats.putInt(""+mnappNamed,1);
				appstats.putLong(mnappNamed+"dStart",System.currentTimeMillis());
				
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpGet httpGet = new HttpGet(apkdurl);
			    
			    try{
					HttpResponse  response = httpClient.execute(httpGet);
					// A non-200 status becomes an IOException, so it takes the same cancel path as
					// a network failure.
					if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){throw new IOException(""+response.getStatusLine());}
					HttpEntity entity = response.getEntity(); 
					long length = entity.getContentLength(); 
					InputStream is =entity.getContent(); 
					FileOutputStream fileOutputStream = null;
					if(is != null){ 
						
						// The file name is the app name as given; dispatch and downFrUrl admit
						// only names that isInApkDir confirms stay inside the qumi folder.
						File file = new File( Environment.getExternalStorageDirectory(),  "/qumi/" + mnappNamed + ".apk");
						
						if(!file.exists()){
							File filed = new File( Environment.getExternalStorageDirectory(), "/qumi");
							filed.mkdirs();
						} 
						fileOutputStream = new FileOutputStream(file);
						
						byte[] b = new byte[1024];
						int count = 0;
						int allLen = 0;
						while((allLen=is.read(b))!=-1){
							
							fileOutputStream.write(b, 0, allLen);
							count += allLen;
							if (length > 0) { 
								// For example, 256,000 bytes read of a declared 1,024,000 gives
								// 25; when the server sends no length, lent stays 0 until it is
								// forced to 100 at the end.
								lent = (int) (100.0F * count / length);
							} 
							
						} 
					} 
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Setting 100 lets the progress timer send the completion toast on its next
					// tick, after which down() runs the post-download steps on this thread.
					lent = 100;
			    	down();
			    }catch(ClientProtocolException e){
					// On failure lent stays below 100 and no dFinishTime is written, so dispatch
					// treats the app as downloading for 50 seconds after dStart and then allows a
					// new download.
					timerDownLoadThread.cancel();
				}catch(IOException e) {
					timerDownLoadThread.cancel();
					Log.i("IOException", "IOExceptiona");
				}
			}
			
			/**
			 * Runs on the download thread in a fixed order: record the finish time, report and
			 * open the installer, set the install flag, then either announce an existing install
			 * or start polling for one.
			 */
			private void down()//下载完毕后的处理
		    {
				
				PrefStore appstats = new PrefStore(QMOfsActivity.this, "qumiAppStats");
				appstats.putLong(mnappNamed+"dFinishTime",System.currentTimeMillis());
				
		        onDownSucc();
		        openApk();

		        PrefStore actparams = new PrefStore(QMOfsActivity.this, "qumiads");
		        // The "in" flag tells WallPackageReceiver that this package came through the wall,
		        // so it launches the app and starts activation tracking on install.
		        actparams.putInt("in"+mPackagenamed, 1);//save ins and acti flg
				// This check also pushes updateState(id, 1) to the page when the package is
				// already installed.
				boolean exists = checkExists(mPackagenamed, appIdDown);
		        installTimer = new Timer();
				// An already-installed package is reported as installed at most once per ad,
				// guarded by the "anins" flag that a successful report sets to "1".
				if(exists){
					PrefStore appinsc = new PrefStore(QMOfsActivity.this, "qumiinsan");
					String tempStrInsAn = appinsc.getValue(appIdDown+"anins");
					if(webView!=null){
						loadUrlOnUiThread("javascript:updateState("+appIdDown+", 1)");//installed
					}
					//如果记录未置为"1",再通知
					if(tempStrInsAn==null){
						announceInstalledT(minstallpoint,appIdDown,mnappNamed);
					}else if(tempStrInsAn.equalsIgnoreCase("1")){
						OfferLog.i("equal","equal 安装检查字符串检查 通知已经发送过");//通知已经发送
					}
					
					if(installTimer!=null){
						installTimer.cancel();
					}
					
				}else{
				
					//开始安装状态检测
					installTimer.schedule(new InstallApkCheck(mPackagenamed,appIdDown,minstallpoint,installTimer), 5000,20000);	
				}
		    }
			
			/**
			 * Hands the downloaded file to the system package installer in a new task.
			 */
			private void openApk() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File("/sdcard/qumi/" + mnappNamed + ".apk")),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
			
			private void onDownSucc() {
				
				PrefStore appstats = new PrefStore(QMOfsActivity.this, "qumiAppStats");
				// State 2 marks the download complete; the page is told the same through
				// updateState(id, 2).
				appstats.putInt(""+mnappNamed,2);//1 下载中 2 下载完成
				if(webView!=null){
					
					loadUrlOnUiThread("javascript:updateState("+appIdDown+", 2)");
				}
				// The download report runs on its own thread and its response is ignored, so a
				// failed report never blocks installation.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final StringBuilder builder = new StringBuilder();
						final HttpConnector connector = new HttpConnector();
					
						final String downloadedUrl = "http://exp.acme.example/api/sdk/wallboard/stat/downloaded?";
						
						builder.append(ClientConfig.getURLParams())
						.append("&")
						.append("ad_id=").append(appIdDown)
						.append("&")
						.append("ad_subject=").append(mnappNamed)
						.append("&");
						connector.connectToURL(downloadedUrl, builder.toString());
					}
				}).start();
				
			}
			
	}
	 
	 /**
	  * Polls for the package until it is installed, reports the install once per ad and then
	  * cancels the Timer passed in, which also stops this task.
	  */
	 public class InstallApkCheck extends TimerTask {

			private String packageName;
			private String adId;
			private int point;
			private boolean cancelled;
			private Timer timer;
			
			public InstallApkCheck(String packageName,String adId,int installPoint,Timer timer) {
				this.packageName = packageName;
				this.adId = adId;
				point = installPoint;
				cancelled = false;
				this.timer = timer;
			}

			@Override
			public void run() {
				
				// Nothing in the shown code sets cancelled, so stopping relies on the timer being
				// cancelled.
				if(cancelled){return;}
				
				boolean exists = checkExists(packageName);
				
				if(exists){
					
					if(webView!=null){
						//installed
						loadUrlOnUiThread("javascript:updateState("+adId+", 1)");
					}
					
					PrefStore appinscb = new PrefStore(QMOfsActivity.this, "qumiinsan");
					String tempStrInsAn = appinscb.getValue(adId+"anins");
					// With no "anins" flag yet, the install is reported; that call cancels the
					// timer whatever the outcome, so each poll series makes at most one report
					// attempt.
					if(tempStrInsAn==null){
						finalcheckannounce();
					}else if(tempStrInsAn.equalsIgnoreCase("1")){
						if(timer!=null){
							timer.cancel();
						}
					}
				}
			}
			
			/**
			 * A NameNotFoundException leaves packageInfo null, which is how "not installed" is
			 * detected.
			 */
			private boolean checkExists(String packageName){
				PackageInfo packageInfo = null;
				try {  
					packageInfo = getPackageManager().getPackageInfo(packageName, 0);  
				} catch (PackageManager.NameNotFoundException e) {      
				}  
				
				if (packageInfo != null) {
					return true; 
				}
				
				return false;
			}

			/**
			 * The server reply is expected as JSON with a "state" string and a "data" field
			 * holding JSON text with "return_point" and "point"; any parse or network exception is
			 * logged and swallowed.
			 */
			private void finalcheckannounce(){
				
				String connectURLParams;
				String result;
				try{
					
					connectURLParams = ClientConfig.getURLParams();
					final StringBuilder builder = new StringBuilder();
					builder.append(connectURLParams)
							.append("&")
							.append("ad_id=").append(adId)
							.append("&")
							.append("ad_subject=").append(packageName)
							.append("&");
					final HttpConnector connector = new HttpConnector();
					result = connector.connectToURL("http://exp.acme.example/api/sdk/wallboard/stat/installed?", builder.toString());
					if(result == null){
						OfferLog.i("acme发送安装通知","fffff通知失败或者无返回");
					}else{
						JSONObject objAnnounceInstalled;
						
					    objAnnounceInstalled = new JSONObject(result);
					    String status = objAnnounceInstalled.getString("state");
					    JSONObject jdataa = new JSONObject(objAnnounceInstalled.getString("data"));
						    String whethergiveins = jdataa.getString("return_point");
						    int givepoint = jdataa.getInt("point");
					    
					    if (status.equalsIgnoreCase("success")) {
					    	PrefStore appins = new PrefStore(QMOfsActivity.this, "qumiinsan");
					    	// Setting "anins" to "1" is what keeps later checks from reporting the
					    	// same install again.
					    	appins.putValue(adId+"anins", "1");//判断文本赋值 1是发送过安装通知
					    	if(whethergiveins.equalsIgnoreCase("true")){
								//通知积分变化
					    		if(qumiNotifier!=null){
					    			qumiNotifier.getUpdatePoints(givepoint);
					    		}else{
					    			OfferLog.i("QuMiEarnPointsNotify","++++++++++++++++QuMiEarnPointsNotify is null++++++++++++++++");
					    		}
					    	}
					        
					    }else if(status.equalsIgnoreCase("error")) {
					    	OfferLog.i("acme发送安装通知","ffffff安装通知 失败2 ");
					    }
					    
					}
				 } catch (Exception e) {
					 OfferLog.i("acme发送安装通知","ffffff安装通知 发送 失败3 ");
				 }
				
				// Reached after both success and failure, ending the polling for this ad.
				if(timer!=null){
					
					timer.cancel();
				}
				
			}
		}
	
	 /**
	  * Same install report as finalcheckannounce, but it runs on the caller's thread and cancels
	  * no timer; down() calls it on the download thread.
	  */
	 private void announceInstalledT(int installPoint,String appId,String appName){
			
			String connectURLParams;
			String result;
			try {
				
				connectURLParams = ClientConfig.getURLParams();
				final StringBuilder builder = new StringBuilder();
				builder.append(connectURLParams)
						.append("&")
						.append("ad_id=").append(appId)
						.append("&")
						.append("ad_subject=").append(appName)
						.append("&");
				final HttpConnector connector = new HttpConnector();
				result = connector.connectToURL("http://exp.acme.example/api/sdk/wallboard/stat/installed?", builder.toString());
				if(result == null){
					OfferLog.i("acme发送安装通知","通知失败或者无返回");
				}else{
					JSONObject objAnnounceInstalled;
					
				    objAnnounceInstalled = new JSONObject(result);
				    String status = objAnnounceInstalled.getString("state");
				    JSONObject jdata = new JSONObject(objAnnounceInstalled.getString("data"));
					    String whethergiveins = jdata.getString("return_point");
					    int givepoint = jdata.getInt("point");
				    
				    if (status.equalsIgnoreCase("success")) {
				    	PrefStore appinsd = new PrefStore(QMOfsActivity.this, "qumiinsan");
				    	appinsd.putValue(appId+"anins", "1");//判断文本赋值 1是发送过安装通知
					    if(whethergiveins.equalsIgnoreCase("true")){
							//通知积分变化
					    	if(qumiNotifier!=null){
				    			qumiNotifier.getUpdatePoints(givepoint);
				    		}else{
				    			OfferLog.i("QuMiEarnPointsNotify","++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
				    		}
					    }
				        
				    }
				    
				}
			 } catch (Exception e) {
				Log.i("acme", "通知安装时出现错误");
			 }
		 
		}

	 /**
	  * Besides answering, pushes updateState(appId, 1) to the page whenever the package is found,
	  * so callers get the page update as a side effect.
	  */
	 private boolean checkExists(String packageName, String appId){
			PackageInfo packageInfo = null;
			try {  
				packageInfo = getPackageManager().getPackageInfo(packageName, 0);  
			} catch (PackageManager.NameNotFoundException e) {      
			}  
			
			if (packageInfo != null) {
				if(webView!=null){
					loadUrlOnUiThread("javascript:updateState("+appId+", 1)");
				}
				return true; 
			}
			
			return false;
		}

	 /** WebView calls belong on the UI thread; the download, the timers and the page's bridge run on others. */
	 private void loadUrlOnUiThread(final String url){
			runOnUiThread(new Runnable(){
				public void run(){
					webView.loadUrl(url);
				}
			});
		}

	 /**
	  * Accepts a name only if its canonical path lies directly or deeper under the qumi folder:
	  * "game" passes, while "../x" resolves outside and fails; an IOException also yields false.
	  */
	 static boolean isInApkDir(String appName){
			try {
				File dir = new File(Environment.getExternalStorageDirectory(), "/qumi");
				File file = new File(dir, appName + ".apk");
				return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * These runnables are posted through mainHandler so worker, timer and bridge threads can
		 * show toasts on the UI thread.
		 */
		final Runnable mnewtoast = new Runnable(){
		    	public void run(){
		    		Toast.makeText(getApplicationContext(), "注册登陆使用三分钟即可获得积分", Toast.LENGTH_LONG).show();
		    	}
		};
		
		final Runnable mMakeNotice = new Runnable(){
	    	public void run(){
	    		Toast.makeText(getApplicationContext(), "应用已经开始下载", Toast.LENGTH_LONG).show();
	    	}
		};
		
		final Runnable mDuplicateDownload = new Runnable(){
	    	public void run(){
	    		Toast.makeText(getApplicationContext(), "该应用已经在下载中，不需重复下载", Toast.LENGTH_LONG).show();
	    	}
		};
		
		final Runnable mInstalledApp = new Runnable(){
	    	public void run(){
	    		Toast.makeText(getApplicationContext(), "该应用已经安装过", Toast.LENGTH_SHORT).show();
	    	}
		};

		/**
		 * Runs on the UI thread via mUpdateApp; nothing is shown when the URL is null or the name
		 * fails isInApkDir.
		 */
		private void downFrUrl(final String updateAppName, final String updateUrl){	

			if(updateUrl != null && isInApkDir(updateAppName)){
			
				Dialog dialog = new AlertDialog.Builder(QMOfsActivity.this)
					.setTitle("应用"+updateAppName+"有新版本")
					.setMessage("点确定更新:"+updateAppName+"!")
					.setPositiveButton("确定", 
						new DialogInterface.OnClickListener() {
							
						private ProgressDialog pBar;
		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// The spinner dialog is rebuilt on every confirm, so repeated
							// confirmations each start their own download thread.
							pBar = new ProgressDialog(QMOfsActivity.this);
							pBar.setTitle("正在下载");
							pBar.setMessage("请稍候...");
							pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							
							pBar.setButton("点击隐藏下载窗口",(Message) null);
							downFile(updateUrl);
						}

						private void downFile(final String url){
							
							pBar.show();  
							// The download runs off the UI thread and writes to the same qumi path
							// that installApk later opens.
							new Thread(){  
								public void run(){
									try{
										
										HttpClient client = new DefaultHttpClient();  
										HttpGet get = new HttpGet(url);    
										HttpResponse response;  
										response = client.execute(get);  
										if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){throw new IOException(""+response.getStatusLine());}
										HttpEntity entity = response.getEntity();  
										entity.getContentLength();  
										InputStream is = entity.getContent();  
										FileOutputStream fileOutputStream = null;  
										
										if (is != null) {  
											
											File file = new File(Environment.getExternalStorageDirectory(), "/qumi/"+ updateAppName+ ".apk");  
									 
											if (!file.exists()) { 
												File filed = new File(Environment.getExternalStorageDirectory(),"/qumi");  
												filed.mkdirs();
											}  
											fileOutputStream = new FileOutputStream(file);  
											  
											byte[] b = new byte[1024];  
											int count = 0;
											int allLen = 0;  
											while((allLen=is.read(b))!=-1){
												
												fileOutputStream.write(b, 0, allLen);
												count += allLen;
											} 
										} 
										
										fileOutputStream.flush();
										if (fileOutputStream != null) {
											fileOutputStream.close();
										}
										
										// The dialog is cancelled on success and on each failure,
										// so it never stays open after the thread ends.
										pBar.cancel();
										installApk();
									}catch (ClientProtocolException e) {
										pBar.cancel();
									}catch (IOException e) {
										pBar.cancel();
										Log.e("下载出错", "下载出错");
									}  
								}
							}.start();

						}		
						
						private void installApk() { 
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(Uri.fromFile(new File("/sdcard/qumi/" + updateAppName + ".apk")),
									"application/vnd.android.package-archive");
							startActivity(intent);
						} 	
					})
				.setNegativeButton("稍后提醒",
						new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	///写入cache,下次再提示
							writeTimeCache(updateAppName);
					    }

					    private void writeTimeCache(final String updateAppName){
					    	PrefStore spversioncheck = new PrefStore(QMOfsActivity.this, "qumiVerCheck");
					    	// Storing the current time suppresses the update prompt for the next
					    	// 24 hours, as checked in onCreate.
					    	spversioncheck.putLong(""+updateAppName, System.currentTimeMillis());
					    }
					})
					.create();
					
					dialog.show();	
			}
		}
		
		/**
		 * One instance serves every call from the page; its fields keep the ad from the latest
		 * "download" request and are read later by announceInstalledT and anAppAct on other
		 * threads.
		 */
		protected class WallBoardJavaScriptInterface{
			Timer timer4;
			final String interfaceName="WallBoardJavaScriptInterface";
				
			/**
			 * The fields below are overwritten on each download request, so a second request
			 * changes what a still-pending report for the first one will send.
			 */
			ProgressDialog pBar = null;
			private String appName2 = "";
			private String mAppId = "";
			private int mPoint = 0;
			private String mPackage_name = "";
			private int installPoint = 0;
			private int activePoint = 0;
			protected WallBoardJavaScriptInterface(){
				
			}
			
			/**
			 * Called from the page's JavaScript as wallboard.dispatch(action, params).
			 */
			public final String dispatch(final String action,
					final String params) {
				
				// String.valueOf turns a null action into "null", which matches no branch, so
				// dispatch returns null instead of throwing.
				if (String.valueOf(action).equalsIgnoreCase("download")) {
					try {
						JSONObject jb = new JSONObject(params);
						
						// "steps_point" arrives as JSON text holding an int "install" and an array
						// "active", whose first element is the activation reward.
						JSONObject jbpoint = new JSONObject(jb.getString("steps_point"));
						
						final String downUrl = jb.getString("download_url");
						appName2 = jb.getString("app_name");
						// A name that would resolve outside the qumi folder ends the request
						// before any field beyond appName2 is updated.
						if(!isInApkDir(appName2)){
							Log.i("download解析","app_name");
							return null;
						}
						mPackage_name = jb.getString("package_name");
						mAppId = jb.getString("ad_id");
						mPoint = jb.getInt("point");
						
						installPoint = jbpoint.getInt("install");
						JSONArray jarr = jbpoint.getJSONArray("active");
						activePoint = jarr.getInt(0);
						
						// Only page level 1, the list page, sends a click statistic; the report
						// runs on its own thread and its response is ignored.
						int pageLev = jb.getInt("page_level");
						if(pageLev == 1){
							//在列表页面，发送点击统计
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									String connectURLParams;
									
									connectURLParams = ClientConfig.getURLParams();
									//地址参数
									final StringBuilder builder = new StringBuilder();
									builder.append(connectURLParams)
											.append("&")
											.append("ad_id=").append(mAppId)
											.append("&");
									final HttpConnector connector = new HttpConnector();
									connector.connectToURL("http://exp.acme.example/api/sdk/wallboard/stat/clicked?", builder.toString());
								}
							}).start();
						}else{
							OfferLog.i("inner page","no need to announce to server");
						}
						
						// The raw request JSON is cached under the package name so
						// WallPackageReceiver can read the ad id and reward points when the
						// install broadcast arrives.
						PrefStore adcache = new PrefStore(QMOfsActivity.this, "qumiads");
						adcache.putValue(mPackage_name, params);
						int state;
						// An installed package gives state 3, anything else state 1.
						if (checkExists(mPackage_name, mAppId)) {
							state = 3;
						} else {
							state = 1;
						}
						
						if (state==0) {
							
							downFile(downUrl, mAppId, appName2, mPoint, mPackage_name,installPoint,activePoint);//下载 同时下载的时候 提醒“正在下载”
						}else if(state==1){
				        	// A missing file means a fresh download; an existing file is either
				        	// still downloading or already finished, judged by the timestamps
				        	// below.
				        	if(!fileexist(appName2)){
				        		downFile(downUrl, mAppId, appName2, mPoint, mPackage_name,installPoint,activePoint);//下载 同时下载的时候 提醒“正在下载”
				        	}else{//if file really exist
				        		//判断 是 下载中 还是 已下载完成  分别操作
				        		PrefStore apptime = new PrefStore(QMOfsActivity.this, "qumiAppStats");
				        		long lastdfTime = apptime.getLong(appName2+"dFinishTime");
				        		long lastdsTime = apptime.getLong(appName2+"dStart");
				        		// With no finish time, a download started within the last 50
				        		// seconds counts as running: a dStart 30 seconds ago shows the
				        		// duplicate toast, while one 60 seconds ago restarts the download.
				        		if(lastdfTime==PrefStore.NO_TIME){
				        			if(System.currentTimeMillis()-lastdsTime > 1000*50){
				        				downFile(downUrl, mAppId, appName2, mPoint, mPackage_name,installPoint,activePoint);
				        			}else{
				        				
				        				mainHandler.post(mDuplicateDownload);//Duplicate
				        			}
				        			
								}else{
									
										// This local timer shadows the timer4 field and drives
										// InstallApkCheck for a file that is already downloaded.
										Timer timer4 = new Timer();
										// An already-finished file is reopened in the installer
										// instead of being downloaded again.
										openApk();
										//检查安装情况
										boolean exists = checkExists(mPackage_name, mAppId);
										
										if(exists){
											if(webView!=null){
												loadUrlOnUiThread("javascript:updateState("+mAppId+", 1)");//installed
											}
											
											PrefStore appinscb = new PrefStore(QMOfsActivity.this, "qumiinsan");
											String tempStrInsAn = appinscb.getValue(mAppId+"anins");
											if(tempStrInsAn==null){
												announceInstalledT(installPoint);
											}
											
											if(timer4!=null){
												timer4.cancel();
											}
											
										}else{
											//开始安装状态检测
											timer4.schedule(new InstallApkCheck(
													mPackage_name,mAppId,installPoint,timer4), 5000,20000);	
										}
								}
				        		
							}
							
						}else{ //已安装     state = 3
							// Installed apps are launched, and the activation is reported at most
							// once every 10 seconds per ad using the stored acttime.
							mainHandler.post(mInstalledApp);//Installed
							runApp(mPackage_name);//run app first
							PrefStore appactc = new PrefStore(QMOfsActivity.this, "qumiactan");
			             	int actcount= appactc.getInt(mAppId+"actcount");
			             	long acttime= appactc.getLong(mAppId+"acttime");
				             if(webView!=null){
								 loadUrlOnUiThread("javascript:updateState("+mAppId+", 1)");//installed
							 }
				             // For example, an acttime stored 4 seconds ago skips the report;
				             // after 10 seconds or more the time is stored again and anAppAct
				             // sends the current activation count.
				             if(System.currentTimeMillis()-acttime >= 10*1000){
				            	 PrefStore appactcd3 = new PrefStore(QMOfsActivity.this, "qumiactan");
			            		 appactcd3.putLong(mAppId+"acttime",System.currentTimeMillis());
					             anAppAct(actcount);
				             }else{
				            	 Log.i("激活","时间小于10秒");
				             }
							
						}
						
					} catch (JSONException e) {
						Log.i("download解析","json错误");
					}
				} else if (String.valueOf(action).equalsIgnoreCase("backPage1")) {
					//quit sdk
					finish();
				}else if (String.valueOf(action).equalsIgnoreCase("checkstate")) {
					// Input is an object whose values are JSON texts of ads; the reply maps each
					// ad_id to that ad's JSON with a "state" added: "1" installed, "0" not
					// downloaded or stalled over 50 seconds, "3" downloading, "2" downloaded.
					final JSONObject returnjsonObject = new JSONObject();
					try {
						final JSONObject mjsonObject = new JSONObject(params);
						Iterator<String> iter = mjsonObject.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							// A JSONException on any entry abandons the whole result, and the
							// method falls through to return null.
							JSONObject jsonTemp = new JSONObject(mjsonObject.getString(key));
							String checkPackageName = (String) jsonTemp.get("package_name");
							String adIdTemp = ""+jsonTemp.get("ad_id");
							String tempAppName = (String) jsonTemp.get("app_name");
							PackageInfo packageInfo = null;
							try {
								packageInfo = getPackageManager().getPackageInfo(checkPackageName, 0);
							} catch (PackageManager.NameNotFoundException e) {
								
							}
							if(packageInfo!=null){
								jsonTemp.put("state", "1");
								returnjsonObject.put(""+adIdTemp, jsonTemp);
							}else{
								//未安装 检查文件是否已经下载 state 0
								if(!fileexist(tempAppName)){
									jsonTemp.put("state", "0");//没下载
									returnjsonObject.put(""+adIdTemp, jsonTemp);
								}else{//检查是否在下载中
									PrefStore apptime = new PrefStore(QMOfsActivity.this, "qumiAppStats");
					        		long lastdfTime = apptime.getLong(tempAppName+"dFinishTime");
					        		long lastdsTime = apptime.getLong(tempAppName+"dStart");
					        		if(lastdfTime==PrefStore.NO_TIME){
					        			if(System.currentTimeMillis()-lastdsTime > 1000*50){
					        				jsonTemp.put("state", "0");
											returnjsonObject.put(""+adIdTemp, jsonTemp);
					        			}else{
					        				// 正在下载  3
					        				jsonTemp.put("state", "3");
											returnjsonObject.put(""+adIdTemp, jsonTemp);
					        			}
									}else{
										//已下载完成
										jsonTemp.put("state", "2");
										returnjsonObject.put(""+adIdTemp, jsonTemp);
									}
								}
							}
						}
						return returnjsonObject.toString();
					} catch (JSONException e) {

					}
				} else if (String.valueOf(action).equalsIgnoreCase("backPage")) {
					try {
						JSONObject jb = new JSONObject(params);
						String pageLevel = jb.getString("page_level");
						
						//in list 
						if(pageLevel.equalsIgnoreCase("list")){
							backState = 0;
							finish();
						}else{
							//in the inner page
							backState = 1;
							webView.goBack();
						}
					} catch (JSONException e) {
						
					}
										
				}
				return null;
			}
			
			/**
			 * Opens the installer for the most recently requested app name held in appName2.
			 */
			private void openApk() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File("/sdcard/qumi/" + appName2 + ".apk")),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
			
			private boolean checkExists(String packageName, String appId){
				PackageInfo packageInfo = null;
				try {  
					packageInfo = getPackageManager().getPackageInfo(packageName, 0);  
				} catch (PackageManager.NameNotFoundException e) {      
				}  
				
				if (packageInfo != null) {
					if(webView!=null){
						loadUrlOnUiThread("javascript:updateState("+appId+", 1)");
					}
					return true; 
				}
				
				return false;
			}
			
			/**
			 * Reports an activation on its own thread; a successful reply stores actCount + 1 as
			 * the next count, and when points are given it pushes the balance to the page and to
			 * the notifier.
			 */
			private void anAppAct(final int actCount){
				new Thread(new Runnable() {
					@Override
					public void run() {
						String connectURLParams;
						String result;
						connectURLParams = ClientConfig.getURLParams();
						final StringBuilder builder = new StringBuilder();
						builder.append(connectURLParams)
								.append("&")
								.append("ad_id=").append(mAppId)
								.append("&")
								.append("ad_subject=").append(appName2)
								.append("&")
								.append("active_count=").append(actCount)
								.append("&");
						final HttpConnector connector = new HttpConnector();
						result = connector.connectToURL("http://exp.acme.example/api/sdk/wallboard/stat/actived?", builder.toString());
						if(result == null){
							OfferLog.i("acme直接打开发送激活通知","通知失败或者无返回");
						}else{
							JSONObject objAnnounceactived;
							try {
								objAnnounceactived = new JSONObject(result);
								String status = objAnnounceactived.getString("state");
								
								JSONObject jdata = new JSONObject(objAnnounceactived.getString("data"));
								String whethergive = jdata.getString("return_point");
								int mgivepoint = jdata.getInt("balance_point");
								
								if (status.equalsIgnoreCase("success")) {
									PrefStore appactcd = new PrefStore(QMOfsActivity.this, "qumiactan");
									// The stored count only advances on "success", so a failed
									// report resends the same count next time.
									appactcd.putInt(mAppId+"actcount",actCount+1);
									if(whethergive.equalsIgnoreCase("true")){
										if(qumiNotifier!=null){
											if(webView!=null){
												loadUrlOnUiThread("javascript:updatePoint("+mgivepoint+")");//更新点数	
											}
											
											qumiNotifier.getUpdatePoints(mgivepoint);
							    		}
									}else{
										Log.i("激积分奖励","重复的奖励，无需奖励积分");
									}
									
								}else if(status.equalsIgnoreCase("error")) {
									Log.i("acme激活通知","激活通知 失败 ");
								}
								
							} catch (JSONException e) {
								Log.i("acme激活通知","json错误的");
							}
						}
					}
				}).start();
			}
			
			/**
			 * Only checks that the file exists; a partly written file from a failed download also
			 * counts as present.
			 */
			private boolean fileexist(String appName){
				File file = new File(Environment.getExternalStorageDirectory(), "/qumi/"+ appName+ ".apk");
				return file.exists();
			}

			private void runApp(String packagePath){
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packagePath);
				// Packages without a launchable activity are silently skipped.
				if(launchIntent==null){return;}
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchIntent);
			}
			
			/**
			 * Shows a "preparing" notification and starts the download thread; adId must parse as
			 * an int because it is both the notification id and the thread's ad id.
			 */
			private void downFile(String downloadUrl, String adId, String appName,int point,String packageName,int installPoint,int activePoint) {
				
				notification.setLatestEventInfo(QMOfsActivity.this, "准备下载",
						"接收数据中,即将下载" + appName, pendingIntent);
				notificationManager.notify(Integer.valueOf(adId), notification);
				
				new DownLoadThread(downloadUrl, Integer.valueOf(adId), appName, packageName, installPoint).start();
			}
			
			/**
			 * Same install report as the activity's announceInstalledT, but it reads mAppId and
			 * appName2 from the latest download request and runs on the bridge thread.
			 */
			private void announceInstalledT(int installPoint){
				
				String connectURLParams;
				String result;
				try {
					
					connectURLParams = ClientConfig.getURLParams();
					final StringBuilder builder = new StringBuilder();
					builder.append(connectURLParams)
							.append("&")
							.append("ad_id=").append(mAppId)
							.append("&")
							.append("ad_subject=").append(appName2)
							.append("&");
					final HttpConnector connector = new HttpConnector();
					result = connector.connectToURL("http://exp.acme.example/api/sdk/wallboard/stat/installed?", builder.toString());
					if(result == null){
						OfferLog.i("acme发送安装通知","通知失败或者无返回");
					}else{
						JSONObject objAnnounceInstalled;
						
					    objAnnounceInstalled = new JSONObject(result);
					    String status = objAnnounceInstalled.getString("state");
					    JSONObject jdata = new JSONObject(objAnnounceInstalled.getString("data"));
						    String whethergiveins = jdata.getString("return_point");
						    int givepoint = jdata.getInt("point");
					    
					    if (status.equalsIgnoreCase("success")) {
					    	PrefStore appinsd = new PrefStore(QMOfsActivity.this, "qumiinsan");
					    	appinsd.putValue(mAppId+"anins", "1");//判断文本赋值 1是发送过安装通知
						    if(whethergiveins.equalsIgnoreCase("true")){
								//通知积分变化
						    	if(qumiNotifier!=null){
					    			qumiNotifier.getUpdatePoints(givepoint);
					    		}else{
					    			OfferLog.i("QuMiEarnPointsNotify","++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
					    		}
						    }else{
						    	Log.i("安装积分奖励","无需奖励 ");
						    }
					        
					    }else if(status.equalsIgnoreCase("error")) {
					    	OfferLog.i("acme发送安装通知","安装通知 失败 ");
					    }
					    
					}
				 } catch (Exception e) {
					Log.i("acme", "通知安装时出现错误");
				 }
			 
			}
			
		}
		
		/**
		 * Runs on the main thread for every package install while registered; only packages whose
		 * "in" flag was set by a wall download get launched and tracked.
		 */
		public class WallPackageReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
					String packageName = intent.getDataString();
					// The data string has the form "package:<name>", and the 8-character
					// "package:" prefix is removed to leave the package name.
					packageName = packageName.substring(8);
					PrefStore actparams = new PrefStore(QMOfsActivity.this, "qumiads");
			    	String paramsStr = actparams.getValue(""+packageName);
			    	int downJudge = actparams.getInt("in"+packageName);
					Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
					// Launching needs both a launch intent and the flag written in down(), so
					// installs that did not come through the wall are never started.
					if (mIntent != null && downJudge==1) {
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mIntent);
					}
					
			    	int adidActive = 0;
		        	String adNameActive = null;
		        	int mactivePoint = 0;
			    	// Without cached request JSON there are no ad id or reward points, so
			    	// activation tracking is skipped and only a log line is written.
			    	if(downJudge==1&&paramsStr!=null){
			    		try {
							mainHandler.post(mnewtoast);
								JSONObject mParamsObject = new JSONObject(paramsStr);
								adidActive = mParamsObject.getInt("ad_id");
				        		adNameActive = mParamsObject.getString("app_name");
				        		
				        		JSONObject jbpoint = new JSONObject(mParamsObject.getString("steps_point"));
								JSONArray jarra = jbpoint.getJSONArray("active");
				        		
				        		mactivePoint =  jarra.getInt(0);
								
			    		} catch (JSONException e) {
							Log.i("解析被安装的应用","出现json错误");
						}
			    		
			    		//check for installed apk is running or not
		        		if(checkRun(packageName)){
		        			//检测到在运行，发送激活通知
		        			
		        			PrefStore appactc = new PrefStore(QMOfsActivity.this, "qumiactan");
			             	// The app already appears in recent tasks, so the activation is
			             	// reported at once; the receiver runs on the main thread, which allows
			             	// calling the WebView directly here.
			             	int actcount= appactc.getInt(adidActive+"actcount");
			             	long acttime= appactc.getLong(adidActive+"acttime");
				             if(webView!=null){
								 webView.loadUrl("javascript:updateState("+adidActive+", 1)");//installed
							 }
				             // The same 10-second guard as in dispatch keeps a burst of events
				             // from sending repeated activation reports for one ad.
				             if(System.currentTimeMillis()-acttime >= 10*1000){
				            	 PrefStore appactcd3 = new PrefStore(QMOfsActivity.this, "qumiactan");
			            		 appactcd3.putLong(adidActive+"acttime",System.currentTimeMillis());
					             announceact(adidActive,adNameActive,packageName,mactivePoint,actcount);
				             }else{
				            	 Log.i("直接运行应用 激活发送","距离上次激活时间小于10秒");
				             }
			        		
			        		// Any earlier polling is stopped because the activation has already
			        		// been handled here.
			        		if(offerTimer!=null){
			        			offerTimer.cancel();
			        		}
		        			
		        		}else{
		        			//未在运行，定时检查
		        			offerTimer = new Timer();
		                	// Polling starts after 5 seconds and repeats every 20 seconds until an
		                	// activation report cancels offerTimer.
		                	offerTimer.schedule(new PackageActivationTask(packageName,adidActive+"",mactivePoint,adNameActive), 5000,20000);
		        		}
			    	}else{
			    		OfferLog.i("读不到参数","安装的不是我们平台的应用");
			    	}
				
				}
			}
			
			/**
			 * Sends the activation report on its own thread; like anAppAct, it advances the stored
			 * count on "success" and always cancels offerTimer once the request ends.
			 */
			private void announceact(final int adId, final String adName, final String packageName, final int activePoint,final int actCount){
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						String connectURLParams;
						String result;
						connectURLParams = ClientConfig.getURLParams();
						final StringBuilder builder = new StringBuilder();
						builder.append(connectURLParams)
								.append("&")
								.append("ad_id=").append(adId)
								.append("&")
								.append("ad_subject=").append(adName)
								.append("&")
								.append("active_count=").append(actCount);
						final HttpConnector connector = new HttpConnector();
						result = connector.connectToURL("http://exp.acme.example/api/sdk/wallboard/stat/actived?", builder.toString());
						if(result == null){
							Log.i("acme激活通知","通知失败或者无返回");
						}else{
							JSONObject objAnnounceactived;
							try {
								objAnnounceactived = new JSONObject(result);
								String status = objAnnounceactived.getString("state");
								
								JSONObject jdata = new JSONObject(objAnnounceactived.getString("data"));
								String whethergive = jdata.getString("return_point");
								int mgivepoint = jdata.getInt("balance_point");
								if (status.equalsIgnoreCase("success")) {
									PrefStore appactcd = new PrefStore(QMOfsActivity.this, "qumiactan");
						    		appactcd.putInt(adId+"actcount",actCount+1);
									if(whethergive.equalsIgnoreCase("true")){
										if(qumiNotifier!=null){
											if(webView!=null){
												loadUrlOnUiThread("javascript:updatePoint("+mgivepoint+")");//更新点数
											}
											
											qumiNotifier.getUpdatePoints(mgivepoint);
							    		}else{
							    			OfferLog.i("QuMiEarnPointsNotify","++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
							    		}
									}else{
										Log.i("激活积分奖励","无需奖励积分 ");
									}
									
								}else if(status.equalsIgnoreCase("error")) {
									Log.i("acme激活通知","激活通知 失败 ");
								}
								
							} catch (JSONException e) {
								Log.i("激活通知时","json错误");
							}
						}
						if(offerTimer!=null){
		        			offerTimer.cancel();
		        		}
					}
				}).start();
			
			
			}
			
			/**
			 * Treats a package as running when it owns the resolved activity of any of the 64 most
			 * recent tasks, comparing names case-insensitively.
			 */
			private boolean checkRun(String packageName){  
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				PackageManager pm = getPackageManager();
				boolean found = false;
				try {
					// getRecentTasks can throw SecurityException when the permission is missing;
					// that case shows a toast and reports the package as not running.
					List<ActivityManager.RecentTaskInfo> recentTasks =  
				                am.getRecentTasks(64, 0);  
				          
					Iterator<ActivityManager.RecentTaskInfo> it = recentTasks.iterator();  
					while (it.hasNext()) {  
						ActivityManager.RecentTaskInfo ti = it.next();  
						
						Intent baseIntent = ti.baseIntent;  
						ResolveInfo resolveInfo = pm.resolveActivity(  
		            	    baseIntent, 0);  
						if (resolveInfo != null) {  
							ActivityInfo activityInfo = resolveInfo.activityInfo;  
							String activityPackage = activityInfo.packageName;  
							if(activityPackage.equalsIgnoreCase(packageName)){
								found = true;
								break;
							}else{
								OfferLog.i("检查不等","not equal");
							}
						}  
					}
				} catch (SecurityException e) {  
					Toast.makeText(getApplicationContext(), "权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_LONG).show();  
				}  
				
				if(found){
					return true;
				}else{ 
					return false; 
				}
			}
			/**
			 * Timer task that keeps checking recent tasks for the installed package and reports
			 * its activation once it appears, throttled to one report per 10 seconds per ad.
			 */
			public class PackageActivationTask extends TimerTask {

				private String packageName;
				private String adId;
				private int actadpoint = 0;
				private String adNameActived;
				private boolean cancelled;
				public PackageActivationTask(String packageName,String adId,int activePoint,String adName) {
					this.packageName = packageName;
					this.adId = adId;
					cancelled = false;
					actadpoint = activePoint;
					adNameActived = adName;
				}

				@Override
				public void run() {
					// Nothing in the shown code sets cancelled, so the task stops only when
					// offerTimer is cancelled.
					if(cancelled)return;
					
					if(checkRun(packageName)){
						//检测到在运行，发送激活通知
						PrefStore appactc = new PrefStore(QMOfsActivity.this, "qumiactan");
						 if(webView!=null){
							 loadUrlOnUiThread("javascript:updateState("+adId+", 1)");//installed
						 }
		             	int actcount= appactc.getInt(adId+"actcount");
		             	long acttime= appactc.getLong(adId+"acttime");
			             // The stored acttime is shared with dispatch and the receiver, so their
			             // reports and this task's count toward the same 10-second window.
			             if(System.currentTimeMillis()-acttime >= 10*1000){
			            	 PrefStore appactcd3 = new PrefStore(QMOfsActivity.this, "qumiactan");
		            		 appactcd3.putLong(adId+"acttime",System.currentTimeMillis());
				             announceactintimertask(actcount);
			             }else{
			            	 Log.i("激活","距离上次激活发送时间小于10秒");
			             }
					}else{
						OfferLog.i("激活检查","扫描线程激活检查结果:尚未激活");
					}
				}
				
					private void announceactintimertask(final int actCount){
						new Thread(new Runnable() {
							@Override
							public void run() {
								String connectURLParams;
								String result;
								connectURLParams = ClientConfig.getURLParams();
								final StringBuilder builder = new StringBuilder();
								builder.append(connectURLParams)
										.append("&")
										.append("ad_id=").append(adId)
										.append("&")
										.append("ad_subject=").append(adNameActived)
										.append("&")
										.append("active_count=").append(actCount);
								final HttpConnector connector = new HttpConnector();
								result = connector.connectToURL("http://exp.acme.example/api/sdk/wallboard/stat/actived?", builder.toString());
								if(result == null){
									Log.i("acme发送激活通知","通知失败或无返回");
								}else{
									JSONObject objAnnounceactived;
									try {
										objAnnounceactived = new JSONObject(result);
										String status = objAnnounceactived.getString("state");
										
										JSONObject jdatac = new JSONObject(objAnnounceactived.getString("data"));
										String whethergiveins = jdatac.getString("return_point");
										int givepoint = jdatac.getInt("balance_point");
										
										if (status.equalsIgnoreCase("success")) {
											PrefStore appactcd = new PrefStore(QMOfsActivity.this, "qumiactan");
								    		appactcd.putInt(adId+"actcount",actCount+1);
											if(whethergiveins.equalsIgnoreCase("true")){
												if(qumiNotifier!=null){
													if(webView!=null){
														loadUrlOnUiThread("javascript:updatePoint("+givepoint+")");//更新点数
													}
													
													qumiNotifier.getUpdatePoints(givepoint);
									    		}else{
									    			Log.i("Notify","e请联系技术客服+");
									    		}		
											}else{
												Log.i("激活积分奖励c","无需奖励c ");
											}
											
										}else if(status.equalsIgnoreCase("error")) {
											Log.i("acme激活通知","激活通知 失败 ");
										}
									} catch (JSONException e) {
										
									}								
								}
								
								// offerTimer is read when the report finishes, so if another
								// install replaced it meanwhile, that newer timer is the one
								// cancelled.
								if(offerTimer!=null){
				        			offerTimer.cancel();
				        		}
							}
						}).start();
					
				}
			}
		}
	
}
