/*
 * Plays a list of animations on one View in sequence and loops back to the first. Each added
 * animation reports to this object, so its end calls playNext, which starts the next one through
 * cycleRunnable. When the list is used up, the index wraps to 0, and if a delay is set the restart
 * is posted to the view. stop() cancels only that posted restart, so an animation already running
 * still calls playNext when it ends.
 */
package kr.co.sysavan.bodlebookiap;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

public class AnimationCycler implements Animation.AnimationListener {
    private ArrayList<Animation> animations = new ArrayList<Animation>();
    private int index = 0;
    private View view = null;
    private long delay = 0;

    public void stop() {
        view.removeCallbacks(cycleRunnable);
    }
    
    /**
     * @param delay    the delay to set
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public AnimationCycler(View view) {
        this.view = view;
    }

    public void addAnimation(Animation anim) {
        animations.add(anim);
        // Registering here is what chains the animations; an Animation holds one listener, so the
        // last cycler it was added to gets its end events.
        anim.setAnimationListener(this);
    }

    public void start() {
        index = 0;
        playNext();
    }

    Runnable cycleRunnable = new Runnable() {
        @Override
        public void run() {
            if (index >= animations.size()) {
                index = 0;
            }
            // Nothing starts when hidden, so no end callback follows and the cycle halts until
            // start() is called again.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            Animation anim = animations.get(index);
            view.startAnimation(anim);
            // The index now names the next animation; with three animations it is 3 after the last
            // one plays, and playNext wraps it to 0 on that end.
            index++;
        }
    };
    
    protected void playNext() {
        if (animations.isEmpty()) {
            return;
        }
        
        if (view == null) {
            return;
        }

        // With a delay of 0 the wrap falls through, and the first animation replays at once.
        if (index >= animations.size()) {
            index = 0;
            if (delay > 0) {
                view.postDelayed(cycleRunnable, delay);
                return;
            }
        }
        
        cycleRunnable.run();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        playNext();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
