/*
 * Writes a byte array to a file or reads a file's size, each path taken from the filesystem root
 * because "/" is prepended.
 */
package com.solletro.android.pe.entity;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
	/**
	 * Creates any missing parent folders and returns true only after the write and close both
	 * succeed; a FileNotFoundException returns false without logging.
	 */
	public static boolean save(String path, byte[] data){
		boolean result = false;
		
		File file = new File("/"+path);
		FileOutputStream fileOS = null;
		
		try {
			File dir = file.getParentFile();
			if(dir != null){
				dir.mkdirs();
			}
			
			fileOS = new FileOutputStream(file);
			fileOS.write(data);
			fileOS.close();
			result = true;
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			Log.e("P",e.toString());
			e.printStackTrace();
			try {
				// A failed write leaves the stream open.
				if (fileOS != null) fileOS.close();
			} catch (IOException c) {
			}
		}
		
		return result;
	}
	
	/**
	 * For a file stream, available() gives the bytes left, here the whole size. A missing file
	 * returns 0, the same as an empty one, and a read error returns -1.
	 */
	public static int getSize(String path){
		int result = 0;

		File file = new File("/"+path);
		FileInputStream fileIS = null;
		
		try {
			fileIS = new FileInputStream(file);
			result = fileIS.available();
			fileIS.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			result = -1;
		}
		
		return result;
	}

}
