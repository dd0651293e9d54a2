/*
 * Stand-in for the AdSense-for-apps SDK's AdSenseSpec (an ad service, not rebuilt here).
 * It keeps the settings that activity/PanelControl gives it and nothing more.
 */
package com.google.ads;

public class AdSenseSpec {
	private final String mClientId;
	private String mCompanyName, mAppName, mKeywords, mChannel;
	private boolean mAdTestEnabled;

	public AdSenseSpec(String clientId) {
		mClientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) {
		mCompanyName = companyName;
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		mAppName = appName;
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		mKeywords = keywords;
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		mChannel = channel;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		mAdTestEnabled = adTestEnabled;
		return this;
	}

	@Override
	public String toString() {
		return mAppName + " (" + mCompanyName + ") " + mKeywords;
	}
}
