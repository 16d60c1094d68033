package com.gardavik.reversevideoeditor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's TabHost shadow replaces addTab, so no tab strip is drawn. Registering these two
 * empty shadows (@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})) lets the
 * real TabHost run.
 */
public class RealTabHost {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
