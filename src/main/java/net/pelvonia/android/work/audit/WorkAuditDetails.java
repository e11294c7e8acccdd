/*
 * Opens a Cordova web view on the bundled work-audit details page, passing the intent's workId
 * extra and the current user id as query parameters.
 */
package net.pelvonia.android.work.audit;

import android.os.Bundle;

import net.pelvonia.android.domain.CurrentUser;

import org.apache.cordova.CordovaActivity;

public class WorkAuditDetails extends CordovaActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();

		//获取传递过来的workId
		String workId = getIntent().getStringExtra("workId");
		
        super.loadUrl("file:///android_asset/www/kmeboa/workAuditDetails.html?workId="+workId+"&uid="+ CurrentUser.getUserId());
    }
}
