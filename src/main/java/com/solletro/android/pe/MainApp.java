/*
 * Sets up the process when the application starts. It installs a crash handler, sets up UserEntity
 * with the application context, and starts LocalService. On an uncaught exception the handler
 * marks the user as out of game and builds a report map from getReportFields plus the thread name,
 * exception text and stack trace. It posts that map as JSON to the report URL and stops
 * LocalService. Only then does it pass the crash on to the handler that was installed before.
 */
package com.solletro.android.pe;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.solletro.android.pe.entity.JSON;
import com.solletro.android.pe.entity.UserEntity;
import com.solletro.android.pe.net.HttpClient;
import com.solletro.android.pe.net.LocalService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class MainApp extends Application {

	public void onCreate() {
		super.onCreate();

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			// This field is set when the anonymous handler is built, before
			// setDefaultUncaughtExceptionHandler replaces the default, so it still holds the
			// previous handler and the crash chain is kept.
			Thread.UncaughtExceptionHandler sysHandler = Thread.getDefaultUncaughtExceptionHandler();

			public void uncaughtException(Thread t, Throwable ex) {
				UserEntity.getInstance().mInGame = false;
				StackTraceElement[] trace = ex.getStackTrace();
				Map<String, Object> err = getReportFields();
		        // The "exception" key holds the name of the crashing thread, and "desc" holds the
		        // exception's toString.
		        err.put("exception", t.getName());
		        err.put("desc", ex.toString());
		        err.put("trace", trace);
		        try {
			        // Serialization and network failures are only printed, so the code still goes
			        // on to stop the service and reach the previous handler.
			        String send = JSON.get().writeValueAsString(err);	//convert to json format
			        HttpClient httpClient = new HttpClient("");
			        httpClient.post(getString(R.string.report_url), send);
		        } catch (JsonGenerationException e) {
		            e.printStackTrace();
	            } catch (JsonMappingException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
		        stopService (new Intent(MainApp.this, LocalService.class));
		        sysHandler.uncaughtException(t, ex);
			}
		});
		
		// UserEntity gets the context here; other code in this document calls getInstance() with
		// no arguments.
		UserEntity.getInstance(this);
		this.startService(new Intent(this, LocalService.class));
	}

	@Override
	public void onTerminate() {
		stopService (new Intent(this, LocalService.class));
		super.onTerminate();
	}

	public Map<String, Object> getReportFields() {
		Map<String, Object> version = new HashMap<String, Object>();
		try {
			// A ComponentName built from this class gives this application's own package name for
			// the PackageManager lookup.
			ComponentName comp = new ComponentName(this, this.getClass());
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			version.put("package", pinfo.packageName);
			version.put("version", pinfo.versionName);
			version.put("server", UserEntity.getInstance().mDBname);			
			version.put("guid", UserEntity.getInstance().getGUID());
			version.put("userid", UserEntity.getInstance().getId());
			
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		return version;
	}

}
