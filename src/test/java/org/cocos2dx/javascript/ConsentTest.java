/*
 * Launches the game activity and checks two things: the consent form step appears exactly once in
 * the captured output, and the consent status ends as OBTAINED.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Test
    public void consentFormIsShownOnceAndConsentObtained() {
        Host.launch();
        // The limit of -1 keeps trailing empty pieces, so the piece count minus one is the number
        // of occurrences. For example, "aXbX" split on X gives 3 pieces, which counts 2.
        assertEquals(1, Host.evals().split("UMP.ConsentForm.show", -1).length - 1);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication()).getConsentStatus());
    }

}
