/*
 * Static one-line helpers that each build a platform object (a keystore key spec builder, a
 * surface transaction, a named surface sync group) or pass a rect list to a time bar's gesture
 * exclusion setter; they share no state.
 */
package androidx.tracing;

import android.security.keystore.KeyGenParameterSpec;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static /* synthetic */ SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static /* synthetic */ SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    /**
     * Takes no arguments and has an empty body, so calling it has no effect.
     */
    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        // The list is passed on unchanged, with no null or empty check here.
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
