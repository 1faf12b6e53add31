/*
 * Waits in the background for a given number of milliseconds, then fades out and hides a volume
 * layout on the UI thread. params[0] must be the RelativeLayout and params[1] an Integer delay in
 * ms. The wait runs in 100 ms steps, so a cancel takes effect within one step, and a cancelled
 * task hides nothing.
 */
package com.ralrelio.windsounds;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

public class HideVolumeControlAfterTime extends AsyncTask<Object, Integer, RelativeLayout> {
    @Override
    protected RelativeLayout doInBackground(Object[] params) {
        RelativeLayout volume_layout = null;
        try {
            // The delay is truncated to 100 ms steps: 2550 gives 25 steps, and anything under 100
            // gives no wait. A wrong parameter type is caught and printed, which returns null.
            int time_x100ms = (Integer) params[1] / 100;
            for (int i = 0; i < time_x100ms; ++i) {
                Thread.sleep(100);
                if (isCancelled())
                    break;
            }
            if (!isCancelled())
                volume_layout = (RelativeLayout) params[0];
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volume_layout;
    }

    @Override
    protected void onPostExecute(final RelativeLayout volume_layout) {
        super.onPostExecute(volume_layout);
        // Checked again because a cancel can arrive after doInBackground has already finished.
        if (isCancelled())
            return;
        if (volume_layout != null)
            volume_layout.animate().translationY(0).alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            volume_layout.findViewById(R.id.sys_volume_control).setEnabled(false);
                            volume_layout.findViewById(R.id.player_volume_control).setEnabled(false);
                            volume_layout.clearAnimation();
                            volume_layout.setVisibility(View.GONE);
                            volume_layout.setAlpha(1.0f);
                        }
                    });
    }
}
