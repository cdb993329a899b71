package com.brivazo.tt.imservice.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.utils.Logger;

/**
 * 启动并绑定 IMService；绑定成功后回调 onIMServiceConnected，此后 getIMService 可用。
 */
public abstract class IMServiceConnector {

    protected static final Logger logger = Logger.getLogger(IMServiceConnector.class);

    private IMService imService;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!(service instanceof IMService.IMServiceBinder)) {
                logger.e("IMServiceConnector#unexpected binder %s", String.valueOf(service));
                return;
            }
            imService = ((IMService.IMServiceBinder) service).getService();
            onIMServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            imService = null;
            IMServiceConnector.this.onServiceDisconnected();
        }
    };

    public abstract void onIMServiceConnected();

    public abstract void onServiceDisconnected();

    public IMService getIMService() {
        return imService;
    }

    public boolean connect(Context ctx) {
        Intent intent = new Intent(ctx, IMService.class);
        ctx.startService(intent);
        bound = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return bound;
    }

    public void disconnect(Context ctx) {
        if (ctx != null && bound) {
            bound = false;
            try {
                ctx.unbindService(connection);
            } catch (IllegalArgumentException e) {
                logger.e("IMServiceConnector#unbind: %s", e.toString());
            }
        }
        imService = null;
    }
}
