/*
 * JavaScript module FlowScoreService that forwards a traffic score to
 * TrafficService.showNotification.
 */
package com.ixvonia.bitmall.ReactivePackages;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ixvonia.trafficdoctor.service.TrafficService;

public class FlowScoreService extends ReactContextBaseJavaModule{
    ReactApplicationContext rContext;

    public FlowScoreService(ReactApplicationContext reactContext){
        super(reactContext);
        rContext = reactContext;
    }

    @Override
    public String getName(){
        return "FlowScoreService";
    }

    @ReactMethod
    public void setFlowScore(Float score){
        TrafficService.showNotification(rContext,Math.round(score));
    }
}
