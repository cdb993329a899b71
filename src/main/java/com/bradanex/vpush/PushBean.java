/*
 * Holds the values needed to open a push page: server URL, stream key, the activity to start and
 * its request code.
 */
package com.bradanex.vpush;

import java.io.Serializable;

public class PushBean implements Serializable {
    public String title = "";
    public String imageUrl = "";
    public final String serverUrl;
    public final String key;
    public Object tag;
    public Class<? extends AbsVPushActivity> vpushActivityClass;//Push activity page class
    public int requestCode = 0;//Opening code when opening the activity page

    public PushBean(String serverUrl, String key, Class<? extends AbsVPushActivity> vpushActivityClass){
        this.serverUrl = serverUrl;
        this.key = key;
        this.vpushActivityClass = vpushActivityClass;
    }

    /**
     * Checks only that the URL and key are non-empty; the title, image and activity class are not
     * checked.
     */
    public boolean isValid(){
        return serverUrl != null && serverUrl.length() > 0 && key != null && key.length() > 0;
    }
}
