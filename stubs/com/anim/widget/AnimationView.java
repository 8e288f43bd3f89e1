package com.anim.widget;

import android.content.Context;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;

/**
 * Stand-in for the animation view that the screen light's touch guide uses, which no registry
 * serves: it hands on to Lottie's LottieAnimationView. The animation is read from assets at once,
 * so a missing or broken file throws to the caller.
 */
public class AnimationView extends LottieAnimationView {

    public AnimationView(Context context) {
        super(context);
    }

    @Override
    public void setAnimation(String assetName) {
        setComposition(LottieComposition.Factory.fromFileSync(getContext(), assetName));
    }

    public void setLoop(boolean loop) {
        loop(loop);
    }

    public void play() {
        playAnimation();
    }

    public void stop() {
        cancelAnimation();
    }
}
