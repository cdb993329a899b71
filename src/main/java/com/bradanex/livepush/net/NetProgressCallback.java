package com.bradanex.livepush.net;

/**
 * Progress updates follow the same rule as the other events: they are ignored after cancel().
 */
public abstract class NetProgressCallback extends AbsNetCallback{

    public final void onProgress(long total, long soFar, float progress) {
        if(isCanceled()){
            return;
        }

        onProgressUpdate(total,soFar,progress);
    }

    protected abstract void onProgressUpdate(long total, long soFar, float progress);
}
