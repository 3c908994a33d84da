/*
 * Checks a remote service for a newer JavaScript bundle and unpacks it into app storage.
 * getNewBundleInfo posts a JSON request with the stored file version and reads the reply's data
 * object. Only if every field is present, isUpdate is 1 and the offered version differs does it
 * call downloadBundle. That method decrypts the stream into a temporary zip, checks an MD5 digest
 * of the downloaded bytes, then unzips inside the storage directory. The stored version changes
 * only after that succeeds, so a failed install is retried on the next check. newBundlePath and
 * isNewBundleExists locate the unpacked main.jsbundle.
 */
package com.ixvonia.bitmall.FBUpdate;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ixvonia.bitmall.MainActivity;
import com.ixvonia.bitmall.util.SharedPreferencesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class FBUpdateUtils {

    /**
     * Single shared instance, created once by the static initializer when the class loads.
     */
    private static FBUpdateUtils instance = null;
    static {
        instance = new FBUpdateUtils();
    }

    private FBUpdateUtils(){}

    public FBUpdateUtils getInstance() {
        return instance;
    }

    /**
     * Exceptions from the request, the JSON parsing and the download are caught inside and
     * printed, so they do not reach the caller.
     */
    public static boolean getNewBundleInfo(String storageDir, Context context) throws Exception{
        URL url = null;
        try {
            url = new URL("https://int.updates.example/interface.php");
        } catch (MalformedURLException e) {
            Log.e("GetBundleInfo","MalformedURLException");
        }
        if(url != null) {
            try {
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setDoInput(true);
                // Output must be enabled before getOutputStream can be used to send the JSON body
                // below.
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                urlConn.setRequestProperty("Content-Type", "application/json");
                urlConn.setRequestMethod("POST");
                urlConn.connect();

                JSONObject jsonParam = new JSONObject();
                JSONObject subParam = new JSONObject();
                subParam.put("bundleId","com.ixvonia.FlowShare");
                subParam.put("appVersion","2.0.0");
                subParam.put("platform","android");
                // Sends the version recorded by the last successful install, or
                // MainActivity.DEFAULT_FILE_VERSION if none is stored yet, so the server can
                // decide whether an update is due.
                subParam.put("fileVersion",SharedPreferencesUtils.getString(context,MainActivity.DEFAULT_FILE_VERSION_NAME,MainActivity.DEFAULT_FILE_VERSION));
                JSONObject interfaceParam = new JSONObject();
                interfaceParam.put("interfaceName","Bitmall_GetAppUpdateFile");
                interfaceParam.put("para",subParam);
                jsonParam.put("version","1.0");
                jsonParam.put("caller","moa");
                jsonParam.put("callee","moa");
                jsonParam.put("password","YOUR_API_PASSWORD");
                jsonParam.put("eventId","100");
                jsonParam.put("timestamp","1447814579");
                jsonParam.put("interface",interfaceParam);

                OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream(),"UTF-8");
                wr.write(jsonParam.toString());
                wr.flush();
                // Closing the writer completes the request body before the response is read.
                wr.close();

                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String line;
                StringBuilder result = new StringBuilder();
                // readLine drops line breaks, so the lines are joined into one string before JSON
                // parsing.
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                JSONObject revObj = new JSONObject(result.toString());
                // org.json's getJSONObject throws if data is absent or not an object, which lands
                // in the catch below.
                JSONObject revInfo = revObj.getJSONObject("data");
                if(revInfo == null) {
                    return false;
                }
                String bundleUrl = revInfo.getString("fileUrl");
                if(bundleUrl.length() == 0) {
                    return false;
                }
                bundleUrl = bundleUrl.replace("{","");
                bundleUrl = bundleUrl.replace("}","");
                String md5 = revInfo.getString("fileMd5");
                if(md5.length() == 0) {
                    return false;
                }
                // getInt accepts a number or a numeric string; any value other than 1 means no
                // update.
                int needUpdated = revInfo.getInt("isUpdate");
                if(needUpdated != 1) {
                    return false;
                }
                String initKey = revInfo.getString("initKey");
                if (initKey.length() == 0) {
                    return false;
                }
                String newFileVersion = revInfo.getString("fileVersion");
                // Example: stored "3" and offered "3" skips the download; offered "4" downloads,
                // and "4" is stored only if downloadBundle returns true.
                if(newFileVersion != null && !newFileVersion.equals("") && !newFileVersion.equals(SharedPreferencesUtils.getString(context,MainActivity.DEFAULT_FILE_VERSION_NAME,MainActivity.DEFAULT_FILE_VERSION))) {
                    if(downloadBundle(bundleUrl,md5,initKey,storageDir)) {
                        SharedPreferencesUtils.putString(context,MainActivity.DEFAULT_FILE_VERSION_NAME,newFileVersion);
                    }
                }
            } catch (Exception e) {
                System.out.println("IOException:"+e);
            }
        }
        return false;
    }

    /**
     * Returns true only when the digest matches the expected md5 and every zip entry is written
     * without an exception.
     */
    private static boolean downloadBundle(String downloadUrl,String md5,String initKey,String storageDir) throws Exception{
        URL url = null;
        try {
            url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
            Log.e("downloadBundle","MalformedURLException");
        }

        String desMd5Str = null;

        File sFile = new File(storageDir);
        if(!sFile.exists()) {
            sFile.mkdirs();
        }
        // Fixed name, so each download overwrites the decrypted zip left by the previous one.
        String decryptPath = storageDir + "/" + "downloadBundle_dec";

        if(downloadUrl != null) {
            try {
               // If the URL was malformed, url is null and this call throws inside the try,
               // leaving desMd5Str null so the check below returns false.
               HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
               urlConn.connect();
               urlConn.getContentLength();

               BufferedInputStream input = new BufferedInputStream(urlConn.getInputStream());
               FileOutputStream output = new FileOutputStream(decryptPath);

               // The key comes from initKey. The cipher uses NoPadding, so doFinal throws unless
               // the total length is a multiple of 16 bytes. That exception is caught below and
               // also yields false.
               Cipher cipher = FBUpdateUtils.getDecryptInstance(initKey);
               MessageDigest messageDigest = MessageDigest.getInstance("MD5");

               byte[] data = new byte[1024];
               long total = 0;
               int count;
               // Each chunk is hashed before decryption, so the expected md5 is that of the
               // encrypted download. With ECB, update returns only whole 16-byte blocks. A
               // 1000-byte chunk yields 992 bytes, and the other 8 are carried into the next call.
               while ((count = input.read(data)) != -1) {
                   total += count;
                   messageDigest.update(data,0,count);
                   byte dBytes[] = cipher.update(data,0,count);
                   output.write(dBytes);
               }
               // The digest is taken before doFinal, which only flushes cipher output and does not
               // change the hash.
               desMd5Str = FBMD5.getString(messageDigest.digest());
               byte dBytes[] = cipher.doFinal();
               output.write(dBytes);

               output.flush();
               output.close();
               input.close();
            } catch (Exception e) {
               System.out.println("IOException:"+e);
               desMd5Str = null;
            }
        }

        // Case-insensitive, so the server may send hex in either case; a null desMd5Str after a
        // failed download never matches.
        if(!md5.equalsIgnoreCase(desMd5Str)) {  //compare md5 of downloaded file
            return false;
        }

        FileInputStream is = null;
        Log.d("Maintest","FileInputStream IS");
        try{
            is = new FileInputStream(decryptPath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // Each entry's path is its name appended to the storage directory, and an existing
            // file at that path is overwritten.
            while ((ze = zis.getNextEntry()) != null) {
                String filename  = ze.getName();
                String unzipPath = storageDir + "/" + filename;
                // Entries whose canonical path resolves outside the storage directory, such as
                // names containing "../", are skipped and not written.
                if (!isInsideDir(sFile, new File(unzipPath))) {
                    zis.closeEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    File folder = new File(unzipPath);
                    folder.mkdirs();
                    continue;
                }
                // A file's parent directory must already exist, for example from an earlier
                // directory entry. Otherwise this throws and the whole unzip returns false.
                FileOutputStream fout = new FileOutputStream(unzipPath);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
        } catch(Exception e) {
            System.out.println("unzip exception:"+e);
            return false;
        }
        return true;
    }

    /**
     * A separator is appended before the prefix test so that a sibling folder does not count. With
     * base /data/files, target /data/files2/a fails because "/data/files2/a" does not start with
     * "/data/files/".
     */
    private static boolean isInsideDir(File baseDir, File target) throws Exception {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or missing external storage returns false.
     */
    public static boolean hasSDCardMounted(){
        String state = Environment.getExternalStorageState();
        if(state != null && state.equals(Environment.MEDIA_MOUNTED)){
            return true;
        }
        return false;
    }

    /**
     * Uses the app-specific external Downloads directory when external storage is mounted, else
     * the internal files directory. The download, unzip and newBundlePath all resolve through this
     * method.
     */
    public static String getStoragePath(Context context) {
        File storageFile;
        if (hasSDCardMounted()) {
            storageFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            storageFile = context.getFilesDir();
        }
        return storageFile.getAbsolutePath();
    }

    private static byte[] getRawKey(byte[] dKey)throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("ECB");
        SecureRandom sr = SecureRandom.getInstance("AES");
        sr.setSeed(dKey);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    /**
     * The key is the 16-byte MD5 digest of "bitmall@" plus initKey in the platform default
     * charset, which gives an AES-128 key for ECB decryption without padding.
     */
    public static Cipher getDecryptInstance(String initKey) throws Exception{
        String keyStr = "bitmall@" + initKey;
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] dKey = messageDigest.digest(keyStr.getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(dKey,"AES");
        Cipher decryptcipher = Cipher.getInstance("AES/ECB/NoPadding");
        decryptcipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return decryptcipher;
    }

    /**
     * True once an unpacked archive has placed main.jsbundle at the root of the storage directory.
     */
    public static boolean isNewBundleExists(Context context) {
        File bundleFile = new File(FBUpdateUtils.newBundlePath(context));
        return bundleFile.exists();
    }

    public static String  newBundlePath(Context context) {
        return FBUpdateUtils.getStoragePath(context)+"/main.jsbundle";
    }
}
