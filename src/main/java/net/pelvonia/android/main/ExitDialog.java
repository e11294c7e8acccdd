/*
 * An exit confirmation. One button closes the app's main screens and clears its notifications, the
 * other only closes this dialog, and a touch that no child view handles also closes it.
 */
package net.pelvonia.android.main;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class ExitDialog extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);
		
		Button exitBtn0 = (Button) findViewById(R.id.exitBtn0);
        exitBtn0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
            	// MainActivity and AppMainFrame keep static instance fields. Each screen is
            	// finished only when its field is set, so a screen that is not open is skipped.
            	ExitDialog.this.finish();
            	// close the main activities as well
            	if (MainActivity.instance != null)
            		MainActivity.instance.finish();
            	if (AppMainFrame.instance != null)
            		AppMainFrame.instance.finish();
            	
            	// cancel all notifications
            	NotificationManager nMan = (NotificationManager) ExitDialog.this.getSystemService(NOTIFICATION_SERVICE);
            	// cancelAll removes every notification this app has posted.
            	nMan.cancelAll();
            }
        });
        
        Button exitBtn1 = (Button) findViewById(R.id.exitBtn1);
        exitBtn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
            	ExitDialog.this.finish();
            }
        });
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		finish();
		// Returning true marks the touch as handled.
		return true;
	}
}
