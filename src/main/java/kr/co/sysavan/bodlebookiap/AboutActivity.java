/*
 * About screen that only adds a fade-in and fade-out transition when it pauses and otherwise keeps
 * the parent activity's behaviour.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sspabout.AboutParentActivity;

public class AboutActivity extends AboutParentActivity {

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
