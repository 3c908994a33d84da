/*
 * Bridges JavaScript to sharing and Umeng analytics. Sharing is not done here: toShare packs
 * title, description, URL, logo URL and an invite flag into a broadcast with action
 * com.ixvonia.FlowShare.Share, for a receiver registered for that action. The event methods build
 * a string map from their arguments and record it with MobclickAgent.onEvent. The variants differ
 * only in how many attributes they take and of what type.
 */
package com.ixvonia.bitmall.ReactivePackages;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengSocialManager extends ReactContextBaseJavaModule{
    ReactApplicationContext rContext;

    public UmengSocialManager(ReactApplicationContext reactContext) {
        super(reactContext);
        rContext = reactContext;
    }

    @Override
    public String getName() {
        return "UmengSocialManager";
    }

    @ReactMethod
    public void testShare() {
        // Sends a fixed title and description with empty URL and logo URL and the invite flag set.
        toShare("Test ","Test ","","",true);
    }


    @ReactMethod
    public void shareUrl(String title,String desc, String url,String logoUrl,boolean inviteCode) {
        Log.d("UmengSocialManager", "in testShare UmengSocialManager title = " + title + ", url = " + url+",inviteCode = "+inviteCode);
        toShare(title,desc,url,logoUrl,inviteCode);
    }

    /**
     * Public but not a ReactMethod, so JavaScript reaches it only through testShare or shareUrl.
     * Nothing is sent when the context is null.
     */
    public void toShare(String title, String desc, String url,String logoUrl,boolean inviteCode) {
        Log.d("UmengSocialManager", "in testShare UmengSocialManager title = " + title + ", url = " + url);
        Intent intent = new Intent("com.ixvonia.FlowShare.Share");
        intent.putExtra("title", title);
        intent.putExtra("desc",desc);
        intent.putExtra("url", url);
        intent.putExtra("logoUrl", logoUrl);
        intent.putExtra("inviteCode", inviteCode);
        if(rContext != null){
           rContext.sendBroadcast(intent);
        }
    }

    @ReactMethod
    public void eventID(String eventID) {
        Log.d("MAINTEST","eventID");
        MobclickAgent.onEvent(rContext,eventID);
    }

    @ReactMethod
    public void eventAttributesAndroid(String eventID,String key1,String values1,String key2,String values2){
        Log.d("MAINTEST",("eventAttributesAndroid string  = ") + key1);
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(key1,values1);
        map.put(key2,values2);
        MobclickAgent.onEvent(rContext,eventID,map);
    }

    @ReactMethod
    public void eventAttributes(String eventID,String key1,String values1,String key2,String values2){
        Log.d("MAINTEST",("eventAttributesAndroid string  = ") + key1);
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(key1,values1);
        map.put(key2,values2);
        MobclickAgent.onEvent(rContext,eventID,map);
    }

    @ReactMethod
    public void eventAttributesAndroidBoolean(String eventID,String key1,Boolean values1) {
        Log.d("MAINTEST","eventAttributesAndroidObject string 1 = " + key1);
        String valueText = values1.toString();
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(key1,valueText);
        MobclickAgent.onEvent(rContext,eventID,map);
    }

    @ReactMethod
    public void eventAttributesAndroid1(String eventID,String key1,String values1){
        Log.d("MAINTEST",("eventAttributesAndroid string 1 = ") + key1);
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(key1,values1);
        MobclickAgent.onEvent(rContext,eventID,map);
    }

    @ReactMethod
    public void eventAttributesAndroid2(String eventID,String key1,int values1){
        String strValues1 = Integer.toString(values1);
        Log.d("MAINTEST", ("eventAttributesAndroid string 1 = ") + key1);
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(key1,strValues1);
        MobclickAgent.onEvent(rContext,eventID,map);
    }
}
