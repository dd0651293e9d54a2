package com.solletro.android.pe.entity;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Holds one shared Jackson ObjectMapper, built when the class loads and handed out by get().
 */
public final class JSON {
	// Nobody can instantiate this class
    private JSON()
    { 
    }
    
    private final static ObjectMapper omInstance = new ObjectMapper();
    
    public static ObjectMapper get() {
    	return omInstance;
    }
}
