/*
 * Fetches a banner ad on a background thread, builds a View whose background is the ad image and
 * hands it to a DisplayAdNotifier. Display, click, download and install events are reported back
 * to the ad server. buildResponse parses the JSON reply and gets the picture through
 * getHttpBitmap, which caches it under external storage. It also attaches a click listener that
 * either opens the target in QMOfsActivity or, after a confirmation dialog, downloads an APK,
 * starts the installer and polls for the install. Each parse restarts a one-shot Timer whose
 * RefreshTimer calls getDisplayAd again, so requests repeat while autoRefresh stays true.
 */
package com.valneno.sdkoffer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class QumiDisplayAd {

	

	private HttpConnector qumiURLConnection = null;
	private String qumidisplayad="qumidisplayad";
	private DisplayAdNotifier displayAdNotifier;
	/**
	 * Query string from ClientConfig.getURLParams, replaced on each getDisplayAd and appended to
	 * every stat request; stat threads read whatever value it holds when they run.
	 */
	private String displayAdURLParams;
	private Context ctx;
	/**
	 * Static, so clearing it stops refreshing for every instance; it is checked only after a
	 * response is parsed.
	 */
	public static boolean autoRefresh = true;
	private PackageReceiver packageReceiver;
	private static String TEMP_STORAGE_PATH_DIR = "/qumi/";
	/**
	 * Rebuilt per image as the directory plus the last URL path segment, e.g. an image URL ending
	 * in /a/pic.png gives /qumi/pic.png under external storage.
	 */
	private String TEMP_STORAGE_PATH_FILE = null;
	/**
	 * One-shot refresh timer; each parse cancels any pending one before scheduling the next.
	 */
	Timer timer;
	/**
	 * Created per download when the package is not yet present and handed to InstallCheckTask
	 * together with the package name.
	 */
	Timer installTimer;
	public QumiDisplayAd(Context ctx1) {
		ctx = ctx1;
		qumiURLConnection = new HttpConnector();
		
		packageReceiver = new PackageReceiver(ctx);
		// The "package" data scheme is required because PACKAGE_ADDED broadcasts carry a package:
		// URI, and a filter without a scheme would not match them.
		IntentFilter mFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		mFilter.addDataScheme("package");
		ctx.registerReceiver(packageReceiver, mFilter);
	}
	
	/**
	 * Returns at once; the result arrives later on the worker thread, either as
	 * getDisplayAdResponse with the view or as getDisplayAdResponseFailed with a reason.
	 */
	public void getDisplayAd(DisplayAdNotifier notifier) {
		displayAdNotifier = notifier;
		
		// Read on the calling thread before the worker starts, so the request uses the parameters
		// current at call time.
		displayAdURLParams = ClientConfig.getURLParams();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response;
				
						// ClientConfig.tMode appends mode=test, otherwise mode=deploy, to the same
						// request.
						if(ClientConfig.tMode){
							 response = HttpConnector.connectToURL("http://api.adserver.example/api/sdk/ad/get?", displayAdURLParams + "&mode=test");
					        }else{
					         response = HttpConnector.connectToURL("http://api.adserver.example/api/sdk/ad/get?", displayAdURLParams + "&mode=deploy");
					        
					       }
					        // On this path buildResponse is never called, so no refresh timer is
					        // scheduled.
					        if (response == null || response.length() == 0) {
					         displayAdNotifier.getDisplayAdResponseFailed("Network error.");
					         return;
					        }
					       // False covers both a non-success state and a JSON error; either way
					       // buildResponse has already rescheduled the refresh.
					       if (buildResponse(response) == false) {
					        displayAdNotifier.getDisplayAdResponseFailed("No ad to display.");
					       }
					 
				
			}
		}).start();
	}

	
	
	/**
	 * Replaced on each successful parse and read later by the display-stat thread.
	 */
	View adView;
	/**
	* 创建横幅广告view
	*/
	private boolean buildResponse(String response) {
		// Becomes true only when state is success and every required key parses; a missing key
		// throws JSONException and leaves it false.
		boolean retValue = false;
		try {
			JSONObject obj = new JSONObject(response);
			String status = obj.getString("state");
			if (status.equalsIgnoreCase("success")) {
				// data is itself a JSON string inside the reply, so it is parsed a second time.
				JSONObject obj1 = new JSONObject(obj.getString("data"));
				String image_url = obj1.getString("picture_url");
				final String adClickURL = obj1.getString("target_url");				
				final String appName = obj1.getString("app_name");
				final String  advertiseId = obj1.getString("ad_id");
				// The value is discarded, but a missing layout_format key still throws and fails
				// the parse.
				obj1.getInt("layout_format");
				// click_event selects the click action: 2 downloads an APK, 1 opens target_url in
				// QMOfsActivity, and any other value only logs.
				final int adType = obj1.getInt("click_event");
				final String trackId = obj1.getString("track_id");
				final String mPackageName = obj1.getString("package_name");
				// Stores the ad id under "ban" plus the package name, e.g. key banpkg for package
				// pkg.
				PrefStore banAdCache = new PrefStore(ctx, "qumibannerid");
				banAdCache.putValue("ban" + mPackageName, advertiseId);
				// Blocking network and file work, safe here only because this runs on the worker
				// thread from getDisplayAd.
				Bitmap bitmapImage = getHttpBitmap(image_url);
				adView = new View(ctx);
				ViewGroup.LayoutParams layout;
				if(bitmapImage == null){
					// Without an image the view is wrap-content wide and 50 px high.
					layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,50);
				}else{
					layout = new ViewGroup.LayoutParams(bitmapImage.getWidth(),bitmapImage.getHeight());
				}
				adView.setLayoutParams(layout);
				

				adView.setBackgroundDrawable(new BitmapDrawable(bitmapImage));
				// Display is reported right after the view is built, on its own thread.
				ondispsucc(advertiseId,trackId);
				
				adView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    // The click stat is sent on its own thread, in parallel with the chosen
				    // action.
				    onAdClicked( advertiseId, trackId);
				    if(adType==2){
				     downFrUrl( adClickURL,appName, advertiseId, trackId, mPackageName);
				    }else if(adType==1){
				     jumpToUrl(adClickURL, appName, advertiseId, trackId);
				    }else{
				     OfferLog.i("广告类型","非跳转非打开网页");
				    }
				   }
				private void onAdClicked(final String advertiseId,final String trackId) {
				     new Thread(new Runnable() { 
				     @Override
				     public void run() {
				      HttpConnector.connectToURL("http://api.adserver.example/api/sdk/stat/clicked?", displayAdURLParams + "&ad_id=" + advertiseId+ "&track_id=" + trackId);// 统计
				     }
				    }).start();
				    }
				private void jumpToUrl(String adClickURL, String appName, String advertiseId,String trackId) {
				      if (adClickURL != null) {   
				    	   Intent intent = new Intent(ctx, QMOfsActivity.class); 
				    	   // Needed because ctx may not be an Activity, and starting an activity
				    	   // from a non-Activity context requires a new task.
				    	   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	   intent.putExtra("DISPLAY_AD_URL", adClickURL ); 
				    	   ctx.startActivity(intent);
				     }
				    }
				private void downFrUrl(final String adClickURL,final String appName,final String advertiseId,final String trackId,
				      final String mPackageName) {
				      // The dialog appears only when QMOfsActivity.isInApkDir(appName) is true;
				      // otherwise the click ends after the stat.
				      if (adClickURL != null && QMOfsActivity.isInApkDir(appName)) {
				       Dialog dialog = new AlertDialog.Builder(ctx)
				       .setTitle("应用下载")
				       .setMessage("点确定下载应用:"+appName+"!")
				       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				        private ProgressDialog pBar;
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				         // Built anew on each confirm and kept in this listener's field so the
				         // download thread can cancel it.
				         pBar = new ProgressDialog(ctx);
				         pBar.setTitle("正在下载");
				         pBar.setMessage("请稍候...");
				         pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				         pBar.setButton("隐藏下载窗口", (Message) null);
				         downFile(adClickURL,mPackageName,advertiseId);
				        }

				    private void installApk(final String apkName,final String packageName) {
				     onDownSucc();            
				     Intent intent = new Intent(Intent.ACTION_VIEW);
				     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				     // Opens the system package installer on the APK named after appName, the name
				     // downFile saves under /qumi.
				     intent.setDataAndType(Uri.fromFile(new File("/sdcard/qumi/"
				       + apkName + ".apk")),"application/vnd.android.package-archive");
				     ctx.startActivity(intent);

				    // If the package already shows up, the install is announced at once; otherwise
				    // InstallCheckTask runs first after 10 s and then every 20 s.
				    if(checkWhetherExists(packageName)){
				      announceInstalledT();
				     }else{
				      installTimer = new Timer();
				      installTimer.schedule(new InstallCheckTask(ctx,apkName,advertiseId,trackId,installTimer,packageName), 10000, 20000);             
				     } 
				 }
				              
				            private void downFile(final String url ,final String mPackageName2,final String madvertiseId) {
				             
				                   // The dialog is shown on the clicking thread; the new thread
				                   // below later cancels it and calls installApk.
				                   pBar.show();
				                   new Thread() {
				                    public void run() {                   
				                    	
				                     HttpClient client = new DefaultHttpClient();
				                     HttpGet get = new HttpGet(url);
				                     HttpResponse response;
				                     try {    
				                      response = client.execute(get);                    
				                      // Any status other than 200 becomes an IOException, which
				                      // cancels the dialog and skips the install.
				                      if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){throw new IOException(""+response.getStatusLine());}
				                      HttpEntity entity = response.getEntity();
				                      entity.getContentLength();
				                      InputStream is = entity.getContent();
				                      FileOutputStream fileOutputStream = null;
				                      if (is != null) {

				                       File file = new File(
				                         android.os.Environment
				                           .getExternalStorageDirectory(),
				                           "/qumi/"+appName+".apk");                     
				                       // The qumi directory is created only when the target file
				                       // is absent; an existing file is overwritten.
				                       if(!file.exists()) {
				                              File file1 = new File(
				                                  android.os.Environment.getExternalStorageDirectory(),
				                                  "/qumi");                  
				                              file1.mkdirs(); 
				                       }         
				                       fileOutputStream = new FileOutputStream(file);

				                       byte[] buf = new byte[1024];
				                       int ch = -1;
				                       int count = 0;
				                       // Copies in 1024-byte chunks until read returns -1.
				                       while ((ch = is.read(buf)) != -1) {
				                        fileOutputStream.write(buf, 0, ch);
				                        count += ch;                         
				                       }
				                      }
				                      fileOutputStream.flush();
				                      if (fileOutputStream != null) {
				                       fileOutputStream.close();
				                      }

				                     pBar.cancel();                               
				                     // The installer starts only after the whole file has been
				                     // written and closed.
				                     installApk(appName,mPackageName2);
				                
				                    } catch (ClientProtocolException e) {
				                     pBar.cancel();
				                     Log.e("qumi下载出错","服务器错误");

				                        } catch (IOException e) {
				                         pBar.cancel();
				                         Log.e("下载出错","下载出错无权限操作手机文件");
				                        }

				                    }
				                   }.start();
				             

				            }

				    private void announceInstalledT() {
				            try {
				             // A null result means the request failed or returned nothing; a JSON
				             // or other exception is only printed.
				             String result = HttpConnector.connectToURL("http://api.adserver.example/api/sdk/" + ApiPaths.QM_INSTALLED_ANNOUNCE_PATH, displayAdURLParams+ "&ad_id="+ advertiseId + "&track_id=" + trackId);//安装通知
				             if(result == null){
				              Log.i("announceInstalledT result","通知失败或者无返回");
				             }else{                 
				              JSONObject obj = new JSONObject(result);
				              String status = obj.getString("state");
				              if (status.equalsIgnoreCase("success")) {
				               OfferLog.i(qumidisplayad,"安装通知 成功 ");                        
				              } else if (status.equalsIgnoreCase("error")) {
				               OfferLog.i(qumidisplayad,"安装通知 失败 ");
				               // Called only when the server answers with state error.
				               save();
				              }              
				           }
				        } catch (Exception e) {
				         e.printStackTrace();
				        }

				    }
				           private void save(){
				            PrefStore sp = new  PrefStore(ctx,"qumiAdsInstall");
				            sp.putValue("qumiinstall" ,"test123");
				            sp.getValue("qumiinstall");

				           }
				           private boolean checkWhetherExists(String packageName) {
				               PackageInfo packageInfo = null;
				               try {
				                   // NameNotFoundException means the package is not installed,
				                   // giving false.
				                   packageInfo = ctx.getPackageManager().getPackageInfo(
				                           packageName, 0);
				               } catch (PackageManager.NameNotFoundException e) {
				                   packageInfo = null;    
				               }
				               boolean returnValue = (packageInfo == null) ? false : true;
				               if(returnValue){
				                   OfferLog.i("existcheck","exists");
				               }else{
				                   OfferLog.i("existcheck","not exists");
				               }
				                
				                OfferLog.i("existcheck","=========scan apps ends here=========");
				               return returnValue;
				            }

				    private void onDownSucc() {
				            try {
				             // A failure here is printed and does not stop the installer that
				             // follows.
				             HttpConnector.connectToURL("http://api.adserver.example/api/sdk/stat/Downloaded?", displayAdURLParams + "&ad_id=" + advertiseId + "&track_id=" + trackId);
				            }catch (Exception e) {
				             e.printStackTrace();       
				            }
				           }
				       }).setNegativeButton("取消", new DialogInterface.OnClickListener(){

				        @Override
				        public void onClick(DialogInterface dialog,
				          int which) {
				         // Cancel only logs; nothing is downloaded or reported.
				         OfferLog.i(qumidisplayad,"用户取消下载");
				        }

				       }).create();
				       dialog.show();
				        
				      }
				     }
				      });
				// The notifier gets the view on this worker thread, not on the UI thread.
				OfferLog.i(qumidisplayad,"notify displayAdNotifier");
				displayAdNotifier.getDisplayAdResponse(adView);
				retValue = true;
			
		}
		} catch (JSONException e1) {
			e1.printStackTrace();
			OfferLog.i(qumidisplayad, "解析请求失败");
		}
		// refresh banner ad after 30 seconds
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if (autoRefresh == true) {
			if (timer == null) {
				OfferLog.i(qumidisplayad, "will refresh banner ad in 15s...");
				timer = new Timer();
				timer.schedule(new RefreshTimer(), 30000);
			}
		}
		
		OfferLog.i(qumidisplayad, "return: " + retValue);
		return retValue;
	}

	/**
	 * Reports screen position and visibility, e.g. a visible view at (0, 1200) sends
	 * posi=0x1200&vis=0, since View.VISIBLE is 0.
	 */
	private void ondispsucc(final String advertiseId,final String trackId) {
		new Thread(new Runnable() { 
			@Override
			public void run() {
				
				int[] location = new int[2];
				// adView is read when the thread runs, so a newer parse may already have replaced
				// it.
				adView.getLocationOnScreen(location);

				int x = location[0];
				int y = location[1];
				int visibility=adView.getVisibility();
				HttpConnector.connectToURL("http://api.adserver.example/api/sdk/stat/displayed?", displayAdURLParams + "&ad_id=" + advertiseId + "&track_id=" + trackId+ "&posi=" + x+"x"+y+"&vis="+visibility+"&");

			}
		}).start();
	}
	
	/**
	 * Cancels and clears the timer that fired, then fetches again with the same notifier;
	 * buildResponse creates the next timer.
	 */
	private class RefreshTimer extends TimerTask {
		public void run() {
			// refresh banner ad
			OfferLog.i("qumidisplayad", "refreshing banner ad...now");
			
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			getDisplayAd(displayAdNotifier);
		}
	}
	
	private Bitmap getHttpBitmap(String image_url) {
		
		// Stays null if any step throws, so callers must handle a missing image.
		Bitmap bitmap = null;
		
		try {
			URL url = new URL(image_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// 对于同一个图片地址缓存文件名相同
			String[] urlArr = url.toString().split("/");
			// The same URL always maps to the same cache file name.
			TEMP_STORAGE_PATH_FILE = TEMP_STORAGE_PATH_DIR+urlArr[urlArr.length - 1];
			
			long size = conn.getContentLength();
			boolean needDownload = true;
			File tmpFile = new File(Environment.getExternalStorageDirectory() + TEMP_STORAGE_PATH_FILE );
			if(tmpFile.exists()) {
				FileInputStream fips = new FileInputStream(tmpFile);
				long tmpSize = fips.available();
				fips.close();
				if(tmpSize == size) {
					needDownload = false;
				}else{
					needDownload = false;
				}
				
			}else{
				// 创建目录
				File dirFile = new File(Environment.getExternalStorageDirectory(), "/qumi");
				dirFile.mkdirs();
			}
			if (needDownload) {
				// The stream is decoded and re-encoded as PNG at quality 100, so the cache file
				// holds PNG bytes whatever the source format.
				bitmap = BitmapFactory.decodeStream(is);
				// 创建文件
				tmpFile.createNewFile();
				FileOutputStream fops = new FileOutputStream(tmpFile);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] bitmapByte = baos.toByteArray();
				ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
				// The buffer is sized to the whole PNG, so the loop writes it in a single read.
				byte[] b = new byte[bis.available()];
				int len = 0;
				while((len = bis.read(b)) != -1){
					fops.write(b, 0, len);
				}
				if(bis != null)
					bis.close();
				if(fops != null)
					fops.close();
			}
			// Decoding from the cache file is preferred; the network stream is used only when no
			// file exists.
			if(tmpFile.exists()){
				FileInputStream cached = new FileInputStream(tmpFile);
				bitmap = BitmapFactory.decodeStream(cached);
				cached.close();
			}else {
				bitmap = BitmapFactory.decodeStream(is);
			}
			
			conn.disconnect();
			is.close();
		} catch (Exception e) {
			Log.i("qumi", "无法写文件或者广告地址的图片为空");
		}
		return bitmap;

	}
}
