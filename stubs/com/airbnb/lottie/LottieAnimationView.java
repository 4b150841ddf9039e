// Stand-in for Lottie's LottieAnimationView (a renderer, not rebuilt): a blank view that keeps the animation it is given and whether it plays.
package com.airbnb.lottie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    private String animationName;
    private int repeatCount;
    private boolean animating;

    public LottieAnimationView(Context context) {
        super(context);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimation(String assetName) {
        animationName = assetName;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public void playAnimation() {
        animating = true;
    }

    public void cancelAnimation() {
        animating = false;
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    public String toString() {
        return "LottieAnimationView{" + animationName + ", repeatCount=" + repeatCount + ", animating=" + animating + "}";
    }
}
