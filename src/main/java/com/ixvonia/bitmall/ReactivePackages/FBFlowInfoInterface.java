/*
 * Exposes traffic figures from TrafficUtils to JavaScript under the name FBFlowInfoInterface:
 * per-app records and a total for a time window, plus a method that opens a fixed URI. Times
 * arrive from JavaScript as seconds in doubles and are turned into milliseconds before
 * TrafficUtils.getFormatTime formats them.
 */
package com.ixvonia.bitmall.ReactivePackages;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.ixvonia.trafficdoctor.utils.TrafficUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBFlowInfoInterface extends ReactContextBaseJavaModule {

    ReactApplicationContext rContext;

    public FBFlowInfoInterface(ReactApplicationContext reactContext) {
        super(reactContext);
        rContext = reactContext;
    }

    @Override
    public String getName() {
        return "FBFlowInfoInterface";
    }

    @ReactMethod
    public void getFlowInfo(double beginTime,double endTime,Callback callback) {
        try{
            // The cast binds before the multiplication, so fractional seconds are dropped:
            // 1447814579.9 becomes 1447814579, then 1447814579000 ms.
            JSONArray infos = TrafficUtils.getAppFlowInfo(rContext.getApplicationContext(), TrafficUtils.getFormatTime((long)beginTime*1000), TrafficUtils.getFormatTime((long)endTime*1000));
            WritableArray ary = TrafficUtils.convertJsonToArray(infos);
            if(ary != null){
                callback.invoke(ary);
            } else{
                callback.invoke(new WritableNativeArray());
            }
        }catch (Exception e) {
            callback.invoke(new WritableNativeArray());
        }
    }

    @ReactMethod
    public void getFlowCount(double beginTime,double endTime,Callback callback) {
        try{
            JSONObject info = TrafficUtils.getTotalFlowInfo(rContext.getApplicationContext(), TrafficUtils.getFormatTime((long)beginTime*1000), TrafficUtils.getFormatTime((long)endTime*1000));
            WritableMap map = TrafficUtils.convertJsonToMap(info);
            if(map != null){
                callback.invoke(map);
            } else{
                callback.invoke(new WritableNativeArray());
            }
        }catch (Exception e) {
            callback.invoke(new WritableNativeArray());
        }
    }

    @ReactMethod
    public void openURL(String url) {
        String qqGroupUrl = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DYOUR_QQ_GROUP_KEY";
        Log.d("MAINTEST","onpenUrl interface");
        Intent intent = new Intent();
        intent.setData(Uri.parse(qqGroupUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            rContext.startActivity(intent);
        }catch(Exception e){
            //doing nothing
        }
    }
}
