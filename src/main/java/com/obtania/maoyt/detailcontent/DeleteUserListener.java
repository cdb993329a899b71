/*
 * Handles the IM delete-user reply by posting to the activity's submit view, so the runnable
 * always continues on the UI thread. On success it tries to parse an IMDeleteUserRes and logs its
 * code, and runs the runnable even if parsing fails. Failure and timeout just run it.
 */
package com.obtania.maoyt.detailcontent;

import android.util.Log;

import com.google.protobuf.CodedInputStream;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.protobuf.IMLogin;

class DeleteUserListener extends Packetlistener {
	final AccountUnregisterActivity activity;
	final Runnable runnable;

	DeleteUserListener(final AccountUnregisterActivity activity, final Runnable runnable) {
		super();
		this.activity = activity;
		this.runnable = runnable;
	}

	@Override
	public void onSuccess(Object response) {
		activity.submit.postDelayed(() -> {
			try {
				IMLogin.IMDeleteUserRes imDeleteUserRes = IMLogin.IMDeleteUserRes.parseFrom((CodedInputStream) response);
				Log.e("test", "---------ok: " + imDeleteUserRes.getResultCode());
			} catch (Exception e) {
				e.printStackTrace();
			}
			runnable.run();
		}, 0);
	}

	@Override
	public void onFaild() {
		activity.submit.postDelayed(runnable::run, 0);
	}

	@Override
	public void onTimeout() {
		onFaild();
	}
}
