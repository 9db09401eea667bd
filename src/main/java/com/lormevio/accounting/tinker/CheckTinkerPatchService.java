/*
 * Asks the backend for a Tinker hot-fix patch and, when one is offered, downloads it and hands it
 * to Tinker to install. onHandleIntent first requires a network and then throttles itself with a
 * timestamp kept in SpUtils. Only after both checks pass does it make the blocking fetch in
 * fetchPatchUrl. A non-empty URL leads to a download request, and the request's callback passes
 * the saved file to TinkerInstaller.
 */
package com.lormevio.accounting.tinker;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.accounting.BaseBuildInfo;
import com.lormevio.accounting.BuildDefaults;
import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.PatchInfo;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;

public class CheckTinkerPatchService extends IntentService
{

    /**
     * SpUtils key holding the last check time, stored as a millisecond string written with
     * String.valueOf.
     */
    private static final String LAST_CHECK_PATCH_TIME_KEY="LAST_CHECK_PATCH_TIME";
    private Logger logger=new Logger("CheckTinkerPatchService");

    public CheckTinkerPatchService()
    {
        super("CheckTinkerPatchService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(!MoneyUtils.isNetworkAvailable(this)){
            return;
        }

        String lastCheckTimeStr=SpUtils.getString(this,LAST_CHECK_PATCH_TIME_KEY);
        long lastCheckTime=0;
        // A missing or empty value leaves lastCheckTime at 0, so the first run always passes the
        // interval test.
        if(!TextUtils.isEmpty(lastCheckTimeStr)){
            lastCheckTime=Long.valueOf(lastCheckTimeStr);
        }
        long curTime=System.currentTimeMillis();
        //3分钟检查一次
        if(BuildDefaults.debugLoggingEnabled || (curTime-lastCheckTime)>=3*60*1000){
            SpUtils.putString(this,LAST_CHECK_PATCH_TIME_KEY,String.valueOf(curTime));
        }else{
            return;
        }
        final String patchUrl = fetchPatchUrl();
        if (!TextUtils.isEmpty(patchUrl)) {
            if(BuildDefaults.debugLoggingEnabled){
                JZApp.getDefaultUIHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getApplicationContext(),"检测到更新补丁包，更新中...",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            logger.debug("获取到tinker补丁包,地址: %s", patchUrl);
            // The patch is always saved to the same file under getFilesDir(), so each download
            // replaces the previous one. Installation starts only from the download callback.
            DownloadService.start(this, new DownloadService.DownloadRequest(MoneyUtils.normalizeUrl(patchUrl)).setSaveFile(new File(getFilesDir(),"tinker_patch")).setCallback(new DownloadService.DownloadCallback() {
                @Override
                public void onDownloaded(File file) {
                    TinkerInstaller.onReceiveUpgradePatch(JZApp.getAppContext(), file.getAbsolutePath());
                }
            }).setDebug(BuildDefaults.debugLoggingEnabled));
        }
    }

    private String fetchPatchUrl() {
        String url = null;
        try {
            // blockingGet waits on this worker thread. Any exception, or an unsuccessful or empty
            // response, leaves url null, and onHandleIntent treats that as no patch.
            ApiResponse<PatchInfo> response = JZApp.getJzNetApi().checkPatch(BaseBuildInfo.versionCode, BuildFlags.appPackage, BaseBuildInfo.versionName, BaseBuildInfo.appFlavor).blockingGet();
            if (response.isSuccess() && response.getResult() != null) {
                url = response.getResult().getUrl();
            }
        } catch (Throwable tr) {
        }
        return url;
    }
}
