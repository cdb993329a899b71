/*
 * Stand-in for the JPush SDK (served by no registry): a notification the app posts itself. The
 * app sets nothing on it, so it shows the app's name and carries no extras.
 */
package cn.jpush.android.data;

public class JPushLocalNotification {

    private final long builderId = System.currentTimeMillis();

    public long getBuilderId() {
        return builderId;
    }
}
