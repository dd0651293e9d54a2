/*
 * Stand-in for the AdSense-for-apps SDK's AdSenseSpec (an ad service, not rebuilt here).
 * It keeps what the placeholder view shows of the settings that activity/PanelControl gives it.
 */
package com.google.ads;

public class AdSenseSpec {
	private String mCompanyName, mAppName, mKeywords;

	public AdSenseSpec(String clientId) {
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
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		return this;
	}

	@Override
	public String toString() {
		return mAppName + " (" + mCompanyName + ") " + mKeywords;
	}
}
