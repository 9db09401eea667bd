/*
 * Receives Tinker's result after a patch is applied, reports it and, on success, arranges the
 * process restart that makes the patch take effect. onPatchResult first kills the separate patch
 * process and then shows a toast or logs the failure. On success it deletes the raw patch file. It
 * then restarts at once, or defers the restart to the next screen-off through the one-shot
 * receiver in ScreenOffWaiter.
 */
package com.lormevio.accounting.tinker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.lormevio.accounting.jz.JZApp;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

public class TinkerResultService extends DefaultTinkerResultService
{

    private static final String TAG="Tinker.TinkerResultService";

    @Override
    public void onPatchResult(final PatchResult result)
    {
        if (result == null) {
            TinkerLog.e(TAG, "TinkerResultService received null result!!!!");
            return;
        }

        //first, we want to kill the recover process
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());

        if (result.isSuccess)
        {
            TinkerLog.i(TAG,"apply tinker patch OK: %s",result.toString());
                // Posted to the UI handler so the Toast is created on the main looper rather than
                // on the thread delivering the result.
                JZApp.getDefaultUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"已修复bug，建议重启app",Toast.LENGTH_LONG).show();
                    }
                });
        }else{
            Log.e("tinker","apply tinker patch failed!->"+result.toString());
        }

            if (result.isSuccess) {
                // The raw downloaded patch is no longer needed once it has been applied, so it is
                // removed only on success.
                deleteRawPatchFile(new File(result.rawPatchFilePath));
                // The inherited checkIfNeedKill decides whether the running process still has to
                // restart to load the patch. When it returns false, only a log line is written.
                if (checkIfNeedKill(result)) {
                    // When RestartHelper.canRestartNow() returns false, the restart waits for the
                    // screen to turn off, and TinkerPatchState.markPendingRestart is called
                    // afterwards.
                    if (RestartHelper.canRestartNow()) {
                        RestartHelper.restartProcess(this);
                    } else {
                        TinkerLog.i(TAG, "tinker wait restart!");
                        // The waiter registers its receiver inside its constructor, so the
                        // instance itself need not be kept; the receiver holds the Runnable.
                        new ScreenOffWaiter(getApplicationContext(), new Runnable() {
                            @Override
                            public void run() {
                                RestartHelper.restartProcess(getApplicationContext());
                            }
                        });
                        TinkerPatchState.markPendingRestart();
                    }
                } else {
                    TinkerLog.i(TAG, "I have already install the newly patch version!");
                }
            }
    }

    /**
     * Registers a dynamic receiver for ACTION_SCREEN_OFF that runs the given Runnable on
     * screen-off.
     */
    private static class ScreenOffWaiter {
        ScreenOffWaiter(Context context, final Runnable onScreenOff) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent == null ? "" : intent.getAction();
                    TinkerLog.i(TAG, "ScreenReceiver action [%s] ", action);
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        if (onScreenOff != null) {
                            onScreenOff.run();
                        }
                    }
                    // The receiver unregisters after any delivered broadcast, so it fires at most
                    // once.
                    context.unregisterReceiver(this);
                }
            }, filter);
        }
    }
}
