/*
 * Checks the two loading overlays, each driven through a static show and close, against views
 * found by id in the launched activity. The helper walks one overlay through these steps: hidden,
 * shown, background appearing after a delay, an early tap refused, and closed. The test then
 * covers a zero second argument and overlays shown after the activity is recreated.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    private static void check(GameActivity activity, Runnable show, Runnable close, int bgId, int closeId) {
        View bg = activity.findViewById(bgId);
        // The overlay is taken to be the background's grandparent, so the layout must keep the
        // background exactly two levels below the overlay root.
        View overlay = (View) bg.getParent().getParent();
        View tap = activity.findViewById(closeId);
        assertEquals(View.GONE, overlay.getVisibility());

        show.run();
        Host.idle(0);
        // Right after show the overlay is visible but the background is still hidden. After 1300
        // ms of idle the background must be visible.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, bg.getVisibility());
        Host.idle(1300);
        assertEquals(View.VISIBLE, bg.getVisibility());

        tap.performClick();
        Host.idle(0);
        assertEquals("a tap before clickCloseDelay is refused", View.VISIBLE, overlay.getVisibility());

        close.run();
        Host.idle(0);
        // Close must hide both the overlay and the background.
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, bg.getVisibility());
    }

    @Test
    public void bothOverlaysShowTimeOutRefuseEarlyTapAndClose() {
        org.robolectric.android.controller.ActivityController<GameActivity> controller = Host.launch();
        GameActivity activity = controller.get();
        // The show and close calls are passed in as lambdas and method references, so one helper
        // serves both Loading classes.
        check(activity, () -> Loading.show(1, 30), Loading::close, R.id.loading_black_bg, R.id.load_close);
        check(activity, () -> com.cocos.game.Loading.show(1, 30), com.cocos.game.Loading::close, R.id.game_loading_black_bg, R.id.game_load_close);

        Loading.show(1, 0);
        Host.idle(1300);
        activity.findViewById(R.id.load_close).performClick();
        Host.idle(0);
        // With a second argument of 0, a tap after the background shows must still leave it
        // visible.
        assertEquals("without clickCloseDelay a tap never closes", View.VISIBLE, activity.findViewById(R.id.loading_black_bg).getVisibility());

        // recreate() replaces the activity. Overlays shown afterwards must be found through the
        // new activity's views.
        GameActivity recreated = controller.recreate().get();
        Loading.show(1, 0);
        com.cocos.game.Loading.show(1, 0);
        Host.idle(0);
        assertEquals("the overlays follow a recreated activity", View.VISIBLE, ((View) recreated.findViewById(R.id.loading_black_bg).getParent().getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) recreated.findViewById(R.id.game_loading_black_bg).getParent().getParent()).getVisibility());
    }
}
