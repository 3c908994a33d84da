// Stand-in for JPush's old TagAliasCallback, the listener for the result of setting tags or an alias (the app passes none).
package cn.jpush.android.api;

public interface TagAliasCallback {
}
