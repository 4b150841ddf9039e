package res;

import org.cocos2dx.javascript.R;

public class ViewIds {
    public static final int closeImg = R.id.game_load_close;
    public static final int loadingBlackBg = R.id.game_loading_black_bg;
    public static final int lottieAnimationView = R.id.game_loading_lottie;
}
