/*
 * Registers a recording statistics object, launches the app, and checks the application type, the
 * SDK context and channel, the config-loaded flag and the order of lifecycle events. It then
 * checks that the splash view and its animation are up and that hideSplash hides both and stops
 * the animation.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.manager.SDKManager;
import com.statistics.StatisticsInterface;
import com.statistics.StatisticsManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appComesUpWithSplashAndLifeCycleEvents() {
        List<String> events = new ArrayList<>();
        // The proxy is registered before launch so that events from onCreate are caught. It
        // records only sendArgsEventByMap calls, as the event name plus the map's function entry,
        // and returns null for every call, which would throw for an interface method with a
        // primitive result.
        StatisticsManager.getInstance().AddStatisticsObj((StatisticsInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {StatisticsInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendArgsEventByMap")) events.add(args[0] + ":" + ((Map<?, ?>) args[1]).get("function"));
                    return null;
                }));

        GameActivity activity = Host.launch().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertSame(activity, SDKManager.getInstance().getContext());
        assertEquals("google", SDKManager.getChannelID());
        assertTrue(SDKManager.getInstance().IsloadServerCfgFinish());
        // List equality requires exactly these four events, in this order, with no other
        // sendArgsEventByMap call during launch.
        assertEquals(List.of("AppLifeCycle:GameActivity_onCreateView", "AppLifeCycle:GameActivity_onCreate",
                "AppLifeCycle:GameActivity_onStart", "AppLifeCycle:GameActivity_onResume"), events);

        ViewGroup content = activity.findViewById(android.R.id.content);
        View splash = null;
        LottieAnimationView splashAnim = null;
        // Scans the content view's direct children. The Lottie view is the animation, and the last
        // visible non-Lottie child after index 0 is the splash.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof LottieAnimationView) splashAnim = (LottieAnimationView) child;
            else if (child.getVisibility() == View.VISIBLE && i > 0) splash = child;
        }
        assertNotNull(splash);
        Host.idle(1600);
        // After 1600 ms of idle the animation must be playing.
        assertTrue(splashAnim.isAnimating());

        GameActivity.hideSplash();
        Host.idle(0);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, splashAnim.getVisibility());
        assertFalse(splashAnim.isAnimating());
    }
}
