/*
 * Adds cancellation to the NetCallback events. Each public event method is final and does nothing
 * once cancel() has run; otherwise it forwards to a matching protected hook that subclasses
 * implement. The single isCanceled flag is the only shared state, and cancel() may be called any
 * number of times.
 */
package com.bradanex.livepush.net;

public abstract class AbsNetCallback implements NetCallback {
    /**
     * Set only by cancel() and never cleared, so a canceled callback stays silent for the rest of
     * its life.
     */
    private boolean isCanceled = false;


    public boolean isCanceled(){
        return isCanceled;
    }


    /**
     * Runs onCancel() only on the first call; later calls leave the flag true and do nothing else.
     */
    public void cancel(){
        if(!isCanceled){
            onCancel();
        }

        // The flag is set after onCancel(), so isCanceled() still returns false while onCancel()
        // is running.
        isCanceled = true;
    }

    protected abstract void onCancel();



    /**
     * Drops the response silently if canceled; no error event is sent in its place.
     */
    @Override
    public final void onResponse(String response) {
        if(isCanceled()){
            return;
        }
        onRequestResponse(response);
    }

    protected abstract void onRequestResponse(String response);

    @Override
    public final void onError(String error) {
        if(isCanceled()){
            return;
        }
        onRequestError(error);
    }

    protected abstract void onRequestError(String error);


    @Override
    public final void post(Runnable runnable) {
        if(isCanceled()){
            return;
        }
        onPost2UI(runnable);
    }

    protected abstract void onPost2UI(Runnable runnable);

    @Override
    public final void onStart() {
        if(isCanceled()){
            return;
        }
        onStartRequest();
    }

    @Override
    public final void onFinally() {
        if(isCanceled()){
            return;
        }
        onFinallyRequest();
    }

    protected abstract void onStartRequest();

    protected abstract void onFinallyRequest();

}
