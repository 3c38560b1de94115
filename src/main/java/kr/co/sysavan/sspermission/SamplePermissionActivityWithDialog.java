/*
 * A minimal subclass that opens the explanatory permission dialog on creation, so the request
 * round begins from its confirm button. It calls the base handleResult before its own branches.
 */
package kr.co.sysavan.sspermission;

import android.os.Bundle;


public class SamplePermissionActivityWithDialog extends PermissionActivity {
	
	@Override
    public void handleResult(Result result){
		super.handleResult(result);
		
		if(Result.SUCCESS_ALL == result)
		{

		}
		else if(Result.SUCCESS_REQUIRED == result)
		{
		
		}
		else if(Result.FAIL_FINISH == result)
		{
		}
		else if(Result.FAIL ==result)
		{

		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sspermission_activity_permission);
		showPermissionDialog();
	}
}
