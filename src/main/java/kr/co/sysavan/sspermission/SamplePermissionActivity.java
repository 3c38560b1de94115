/*
 * A minimal subclass that starts the permission check right after creation. It calls the base
 * handleResult first, so the base dismiss and finish handling runs before any per-result branch.
 */
package kr.co.sysavan.sspermission;

import android.os.Bundle;


public class SamplePermissionActivity extends PermissionActivity {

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

		startPermissionCheck();
	}
}
