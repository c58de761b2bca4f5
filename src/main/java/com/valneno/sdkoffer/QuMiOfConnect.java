/*
 * Keeps one static connection object and one shared OffersManager: every ConnectQuMi overload
 * passes the app credentials to ClientConfig.requestQuMiConnect and then builds a new
 * OffersManager for the given context. The instance methods for offers and points all delegate to
 * that static OffersManager. So a ConnectQuMi overload must run before getQumiConnectInstance
 * returns non-null or any of those methods is used. The context-only overload reads the
 * credentials from the manifest meta-data.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class QuMiOfConnect{
 /**
  * Null until the first ConnectQuMi call, then replaced by each later call.
  */
 private static QuMiOfConnect qumiConnectInstance=null;
 private static OffersManager qumiOffers=null;
 public static QuMiOfConnect getQumiConnectInstance(){
  return qumiConnectInstance;
 }
 private QuMiOfConnect(Context context,String appid,String appsec,String channelId) {
  ClientConfig.requestQuMiConnect(context, appid, appsec, channelId);
 }
 public QuMiOfConnect(Context context,String appid,String appsec) {
  ClientConfig.requestQuMiConnect(context, appid, appsec, null);
 }
 private QuMiOfConnect(Context context,String appid,String appsec,String channelId,String usname) {
  ClientConfig.requestQuMiConnect(context, appid,appsec,channelId,usname);
 }
 private static Context appContext;
 public static boolean  ConnectQuMi(Context context,String appid,String appsec,String channelId)
 {
  qumiConnectInstance = new QuMiOfConnect(context, appid, appsec,channelId);
  qumiOffers=new OffersManager(context);
 return false;
 }
 public static void  ConnectQuMi(Context context,String appid,String appsec,String channelId,String usname)
 {
  qumiConnectInstance = new QuMiOfConnect(context, appid, appsec,channelId,usname);
  qumiOffers=new OffersManager(context);
 }
 public static void  ConnectQuMi(Context context)
 {
  String appid = "";
  String appsec = "";
  int channelId = 0;//数字类型
  String usname="";
  // A missing meta-data Bundle throws NullPointerException, which is caught, so appid and appsec
  // stay empty and channelId stays 0. A missing QMUserAccountName key turns into an empty string.
  try {
   ApplicationInfo info = context.getPackageManager().getApplicationInfo(
     context.getPackageName(), PackageManager.GET_META_DATA);
   appid = info.metaData.getString("QuMiappid");
   appsec = info.metaData.getString("QuMiappsec");
   // The channel is stored as a number and only becomes a String at the call below, e.g. 7 becomes
   // "7".
   channelId = info.metaData.getInt("QuMiChannel"); //数字类型
   usname= info.metaData.getString("QMUserAccountName");
   usname=(usname==null)?"":usname;
  } catch (PackageManager.NameNotFoundException | NullPointerException e) {
   e.printStackTrace();
  }
  // Runs even when reading meta-data failed, so the connection is attempted with the defaults.
  ConnectQuMi( context,  appid,  appsec,  ""+channelId,usname);
 }
 //积分墙对积分服务
 public void showOffers(QuMiNotifier notifier){
  qumiOffers.showOffers(notifier);
 }

 
    public void showpoints(QuMiNotifier notifier){
qumiOffers.showpoints(notifier);
 }
 /**
  * Reads a static count straight from OffersManager, so unlike the other point methods it does not
  * use qumiOffers.
  */
 public int showpoints(){
 return
 OffersManager.showpoints();
 }

 public void awardPoints(QuMiNotifier notifier,int amount){
  qumiOffers.awardQmMiPoints(notifier, amount);
 }
 public void spendPoints(QuMiNotifier notifier,int amount){
  qumiOffers.spendQmMiPoints(notifier, amount);
 }
 public static boolean  ConnectQuMi(Context context,String appid,String appsec)
 {
  qumiConnectInstance = new QuMiOfConnect(context, appid, appsec);
  qumiOffers=new OffersManager(context);


  return false;
 }
 public static boolean  queryflg()
 {
  return ClientConfig.connected;
 }


 public void setUserName(String str){

  return;
 }

}
