// Stand-in for Tinker's result service (Tinker hot patching is not served by any registry).
// Hands the PatchResult that its Intent carries to onPatchResult.
package com.tencent.tinker.lib.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

public class DefaultTinkerResultService extends IntentService {

    public static final String RESULT_EXTRA = "result_extra";

    public DefaultTinkerResultService() {
        super("DefaultTinkerResultService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onPatchResult(intent == null ? null : (PatchResult) intent.getSerializableExtra(RESULT_EXTRA));
    }

    /**
     * Does nothing here; Tinker's own version kills the patch process and deletes the raw patch
     * after a successful patch.
     */
    public void onPatchResult(PatchResult result) {
    }

    public void deleteRawPatchFile(File rawFile) {
        if (rawFile != null && rawFile.isFile()) {
            rawFile.delete();
        }
    }

    /**
     * No patch is ever loaded in this build, so a patch that applied needs a restart to load.
     */
    public boolean checkIfNeedKill(PatchResult result) {
        return result != null && result.isSuccess;
    }
}
