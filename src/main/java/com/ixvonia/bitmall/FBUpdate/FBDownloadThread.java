/*
 * Runs the bundle update check off the calling thread: the constructor resolves the storage
 * directory once, and run hands it to FBUpdateUtils.getNewBundleInfo, printing any exception.
 */
package com.ixvonia.bitmall.FBUpdate;

import android.content.Context;

public class FBDownloadThread extends Thread {
    public String storageDir = null;
    Context mContext;
    public FBDownloadThread(Context context) {
        mContext = context;
        storageDir = FBUpdateUtils.getStoragePath(context);
    }

    public void run() {
        try {
            FBUpdateUtils.getNewBundleInfo(storageDir,mContext);
        } catch(Exception e) {
            System.out.println("FBUpdateUtils getNewBundle faield:"+e);
        }
    }
}
