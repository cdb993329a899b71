/*
 * Connects the generic push activity to the IVS backend. It supplies an AWSPush engine and
 * AWSPushService as the foreground service, and it configures the SDK's HTTP client once when the
 * class loads.
 */
package com.bradanex.vpush.aws;

import android.content.Context;

import com.amazonaws.ivs.broadcast.net.HttpClientFactory;
import com.bradanex.vpush.AbsVPushActivity;
import com.bradanex.vpush.VPush;
import com.bradanex.vpush.VPushService;

import java.lang.reflect.Field;
import java.util.Map;

public class AWSPushActivity extends AbsVPushActivity {

    static {
        // Restrict the broadcast SDK to the HttpURLConnection client
        try {
            // Reads the SDK's static "supported" map through reflection, so the static block runs
            // before any AWSPush is created.
            Field field = HttpClientFactory.class.getDeclaredField("supported");
            field.setAccessible(true);
            Object object = field.get(HttpClientFactory.class);
            // The map is changed only if the field really holds a Map. Otherwise the SDK's default
            // clients stay in place.
            if (object instanceof Map) {
                Map<HttpClientFactory.Implementation, Boolean> map = (Map<HttpClientFactory.Implementation, Boolean>) object;
                // After this only HTTP_URL_CONNECTION is left marked as supported.
                map.clear();
                map.put(HttpClientFactory.Implementation.HTTP_URL_CONNECTION,true);
            }
        } catch (Exception e) {
            // Any reflection failure is printed and ignored, so the activity still loads with the
            // SDK defaults.
            e.printStackTrace();
        }
    }

    /**
     * Each call returns a new engine with no session; the caller must call init before using it.
     */
    @Override
    protected VPush createPush(Context context) {
        return new AWSPush();
    }

    @Override
    protected Class<? extends VPushService> getVPushServiceClass() {
        return AWSPushService.class;
    }
}
