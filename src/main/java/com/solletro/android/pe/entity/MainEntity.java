package com.solletro.android.pe.entity;

import android.content.Context;

/**
 * The constructor and endThreads have empty bodies and change no state.
 */
public class MainEntity {
	
	public MainEntity(final Context context) {	
	}
	
	public void endThreads() {
	}
}
