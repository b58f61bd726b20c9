// Host-side stand-in (stubs/, see README): the phone as an app that targets SDK 8 sees it, where a
// service may be started by its action alone. Robolectric asks for explicit service intents always;
// robolectric.properties puts this shadow in place for the tests and the start.
package com.BrariVia.LazyDroidServer.host;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowTargetEightContext extends ShadowContextImpl {
    /**
     * The empty body lets implicit service intents through, whereas Android throws for them when
     * the app targets Lollipop or later.
     */
    @Override
    protected void validateServiceIntent(Intent service) {
    }
}
