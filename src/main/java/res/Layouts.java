package res;

import org.cocos2dx.javascript.R;

public class Layouts {
    public static final int loading = R.layout.game_loading;
}
