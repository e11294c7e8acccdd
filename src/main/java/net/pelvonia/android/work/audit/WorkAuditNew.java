/*
 * Opens a Cordova web view on the bundled new work-audit page, passing the current user id in the
 * query string.
 */
package net.pelvonia.android.work.audit;

import android.os.Bundle;

import net.pelvonia.android.domain.CurrentUser;

import org.apache.cordova.CordovaActivity;

public class WorkAuditNew extends CordovaActivity {

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();

        loadUrl("file:///android_asset/www/kmeboa/workAuditNew.html?uid="+CurrentUser.getUserId());
    }
}
