/*
 * Shows the permission dialog on its own. It sets the manager's activity and loads the lists
 * before showing, because the dialog reads them when created; its confirm button only dismisses
 * it.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SampleDialog extends Activity {

	private PermissionDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sspermission_activity_permission);
		
		PermissionManager.getInstance().setActivity(this);
		PermissionManager.getInstance().loadPermissions();
		
		dialog = new PermissionDialog(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();		
	}
}
