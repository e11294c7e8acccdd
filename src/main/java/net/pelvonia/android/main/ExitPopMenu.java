/*
 * An exit menu whose exit button clears the app's notifications and brings the home screen to the
 * front, leaving the app's other activities in place. The cancel button, or a touch that no child
 * view handles, just closes the menu.
 */
package net.pelvonia.android.main;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class ExitPopMenu extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_pop_menu);
		
		Button btnExitSystem = (Button)findViewById(R.id.btnExitSystem);
        btnExitSystem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	ExitPopMenu.this.finish();
            	
            	// cancel all notifications
            	NotificationManager nMan = (NotificationManager) ExitPopMenu.this.getSystemService(NOTIFICATION_SERVICE);
            	nMan.cancelAll();
            	
            	// ACTION_MAIN with CATEGORY_HOME launches the home screen. FLAG_ACTIVITY_NEW_TASK
            	// starts it in its own task, which moves this app to the background instead of
            	// ending it.
            	Intent intent = new Intent(Intent.ACTION_MAIN);  
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        });
        Button btnCancle = (Button)findViewById(R.id.btnCancle);
        btnCancle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	ExitPopMenu.this.finish();
            }
        });
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		finish();
		return true;
	}
}
