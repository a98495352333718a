/*
 * Declares shadows for TabHost and TabSpec that override no methods, so every call on them reaches
 * the framework's own tab code.
 */
package com.bravelin.pp;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's stock TabHost shadows, which keep tabs in a list of their own, so that
 * TabHost runs its own code as on a device (robolectric.properties names them).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
