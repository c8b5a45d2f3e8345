// Stand-in for the phone's gating of behaviour changes by the app's target SDK: Robolectric turns
// on every change it does not list, where the phone turns on a change only for apps targeting the
// SDK it came with. Adds the change MediaProjection reads.
package system;

import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

@Implements(value = Compatibility.class, isInAndroidSdk = false, minSdk = 30)
public class TargetSdkCompatChanges extends ShadowCompatibility {
    // MediaProjection.MEDIA_PROJECTION_REQUIRES_CALLBACK: a callback before capture, from SDK 34
    private static final long PROJECTION_REQUIRES_CALLBACK = 269849258L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == PROJECTION_REQUIRES_CALLBACK) {
            // Unlike the phone, a per-package override of this change is ignored here.
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
