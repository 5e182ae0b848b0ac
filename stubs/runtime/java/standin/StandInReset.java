/*
 * Part of the native library's stand-in: Robolectric resets its shadows after each test through the
 * ShadowProviders it finds; this one ends the stand-in's deliveries with the test, so that a reply still
 * on its way cannot reach the next test's main looper, and clears the loopers after it.
 */
package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadows.ShadowPausedLooper;

public class StandInReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowJniClient.endDeliveries();
        ShadowPausedLooper.resetLoopers();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
