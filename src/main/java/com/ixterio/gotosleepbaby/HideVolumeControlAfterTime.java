/*
 * Waits in the background for a given number of milliseconds and then fades out a volume-control
 * panel and hides it. params[0] must be the RelativeLayout panel and params[1] an Integer delay.
 * The wait is done as 100 ms sleeps so that cancelling takes effect within one slice. If the task
 * is cancelled, or an exception returns null, the panel is left as it is.
 */
package com.ixterio.gotosleepbaby;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

public class HideVolumeControlAfterTime  extends AsyncTask<Object,Integer, RelativeLayout> {
	
    @Override
    protected RelativeLayout doInBackground(Object... params) {
		RelativeLayout relLayout = null;

		try {

			int delayTime = 100;
			// Integer division drops any remainder; for example 2550 gives 25 slices, and a delay
			// under 100 gives no wait at all.
			int count = (Integer) params[1]/delayTime;
			while (count-- >0){
				Thread.sleep(delayTime);
				if (isCancelled())
					break;
			}
			if (!isCancelled())
				relLayout = (RelativeLayout)params[0];
    	} catch (InterruptedException e) {
    		e.printStackTrace(); 
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		return relLayout;
    }

    @TargetApi(12)
	@Override
    protected void onPostExecute(RelativeLayout result) {
    	super.onPostExecute(result);
    	if (isCancelled()) {
    		return;
    	}
        if(result != null){
            result.animate().translationY(0.0f).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Both volume controls are disabled only once the fade ends, so they cannot be
                    // used while hidden.
                    result.findViewById(R.id.sys_volume_control).setEnabled(false);
                    result.findViewById(R.id.player_volume_control).setEnabled(false);
                    result.clearAnimation();
                    result.setVisibility(View.GONE);
                    // Alpha is reset after the panel becomes GONE, so it shows fully opaque when
                    // it is made visible again.
                    result.setAlpha(1);
                }
            });
        }
    }
}
