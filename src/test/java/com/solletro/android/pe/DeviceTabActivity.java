package com.solletro.android.pe;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * The device's TabActivity: its tab host is the TabHost of its own layout, as on a device
 * (Robolectric's own shadow hands out a separate TabHost that no layout holds).
 */
@Implements(TabActivity.class)
public class DeviceTabActivity extends ShadowActivityGroup {
}
