// Stand-in for JPush's old JPushInterface: there is no push service here, so it logs the tags and alias that it is given.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPushInterface";

    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        Log.i(TAG, "tags=" + tags);
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        Log.i(TAG, "alias=" + alias);
    }
}
