/*
 * Wraps one Apache HTTP client over a pool of sockets that can be used from several threads, and
 * offers blocking JSON POST, raw-string POST, text GET and binary GET calls. Each call builds a
 * request, runs it, reads the whole response body into memory, logs it and returns it. Every
 * failure is caught and logged instead of thrown, so callers see null for a network error, a
 * timeout, a missing body or a bad parse. After each request the method releases the response body
 * and closes every idle pooled connection.
 */
package com.solletro.android.pe.net;

import android.util.Log;

import com.solletro.android.pe.entity.JSON;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class HttpClient {
	/**
	 * Single client shared by every request method; its connection manager is shut down only in
	 * finalize.
	 */
	private DefaultHttpClient mHttpClient;
	
	public HttpClient(String userAgent){
		// Limits the pool to 10 connections in total and gives 30000 ms each to leasing a pooled
		// connection, opening the socket and waiting between reads; each timeout surfaces as an
		// IOException that the request methods catch, returning null.
		final HttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(httpParams, 10);
		ConnManagerParams.setTimeout(httpParams, 30*1000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30*1000);	
		HttpConnectionParams.setSoTimeout(httpParams, 30*1000);	
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
				
		// Only http on port 80 and https on port 443 are registered; a URL with any other scheme
		// makes execute throw, and the request methods turn that into a null result.
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory ssl = SSLSocketFactory.getSocketFactory();
		ssl.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", ssl, 443));
		// The thread-safe manager lets several threads call the request methods on one instance at
		// once.
		final ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
  		mHttpClient = new DefaultHttpClient(cm, httpParams);  
	}
	
	@Override
    protected void finalize(){
		// Frees the pooled sockets when the object is garbage-collected; no other method closes
		// the manager.
		mHttpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Serializes req to JSON, posts it and parses the reply body into a map. Returns null when no
	 * entity arrives or when serialization, the network call or parsing throws; the status code is
	 * not inspected, so any body that arrives is parsed.
	 */
	public Map<String, Object> post(String url, Map<String, Object> req){
		Map<String, Object> ret = null;
		HttpPost httppost = null;
		HttpEntity entity = null;
	    try {
	    	BasicHttpContext httpContext = new BasicHttpContext();
	   		httppost=new HttpPost(url);
			httppost.setHeader("Content-type", "application/json;charset=utf-8");
	        StringEntity stringEntity = new StringEntity(JSON.get().writeValueAsString(req), "UTF-8");
	        httppost.setEntity(stringEntity);
	        					
	        Log.d("P", "post: " + req + " - " + url);				
	        HttpResponse response = mHttpClient.execute(httppost, httpContext);
	        if(response != null){
	        	entity = response.getEntity();
	        	if(entity != null){
	        		String str = EntityUtils.toString(entity);
	        		Log.d("P", "recv: " + str);
	        		// A body that is not a JSON object throws here, is caught by a handler below,
	        		// and ret stays null.
	        		ret = JSON.get().readValue(str, Map.class);
	        	}
	        }
	    }catch(RuntimeException e){
	    	Log.e("P", e.toString());
	    	e.printStackTrace();	    	
	    }catch(IOException e){
	    	Log.e("P", e.toString());
	    	e.printStackTrace();
	    }finally{
	    	// Reading the rest of the content releases the connection back to the pool; a failure
	    	// here is only logged so the remaining cleanup still runs.
	    	if(entity != null){try{
	    		entity.consumeContent();
	    	}catch(Exception e){
	    		Log.e("P", e.toString());
	    		e.printStackTrace();
	    	}}
	    	
	    	// With an idle time of zero, every connection now idle in the pool is closed, so the
	    	// next request opens a fresh socket instead of reusing a kept-alive one.
	    	mHttpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MICROSECONDS);	    	
	    	// This method aborts the request on every path, success included, which releases any
	    	// connection still held.
	    	if(httppost != null) httppost.abort();
	    } 
	    return ret;
	}
	
	/**
	 * Same flow as the map version, but the body is sent and returned as raw strings with no JSON
	 * handling; the request is aborted only when a RuntimeException occurs.
	 */
	public String post(String url, String req){
		String ret = null;
		HttpPost httppost = null;
		HttpEntity entity = null;
	    try {
	    	BasicHttpContext httpContext = new BasicHttpContext();
	   		httppost=new HttpPost(url);
			httppost.setHeader("Content-type", "application/json;charset=utf-8");
	        StringEntity stringEntity = new StringEntity(req, "UTF-8");
	        httppost.setEntity(stringEntity);
	        					
	        Log.d("P", "post: " + req + " - " + url);				
	        HttpResponse response = mHttpClient.execute(httppost, httpContext);
	        if(response != null){
	        	entity = response.getEntity();
	        	if(entity != null){
	        		ret = EntityUtils.toString(entity);
	        		Log.d("P", "recv: " + ret);
	        	}
	        }
	    }catch(RuntimeException e){
	    	Log.e("P", e.toString());
	    	e.printStackTrace();	    	
	    	if(httppost != null) httppost.abort();
	    }catch(IOException e){
	    	Log.e("P", e.toString());
	    	e.printStackTrace();
	    }finally{
	    	if(entity != null){try{
	    		entity.consumeContent();
	    	}catch(Exception e){
	    		Log.e("P", e.toString());
	    		e.printStackTrace();
	    	}}
	    	
	    	mHttpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MICROSECONDS);
	    } 
	    return ret;
	}
	
	/**
	 * Fetches url with GET and returns the whole body as bytes, or null on failure or when there
	 * is no entity.
	 */
	public byte[] getBinary(String url){
		byte[] ret = null;
		HttpGet httpget = null;
		HttpEntity entity = null;
	    try {
	    	BasicHttpContext httpContext = new BasicHttpContext();
	   		httpget=new HttpGet(url);
					
	        Log.d("P", "get: " + url);
	        HttpResponse response = mHttpClient.execute(httpget, httpContext);
	        if(response != null){
	        	entity = response.getEntity();
	        	if(entity != null){
	        		ret = EntityUtils.toByteArray(entity);
	        		// Logs the array object's default string form, not its bytes.
	        		Log.d("P", "recv: " + ret.toString());
	        	}
	        }
	    }catch(RuntimeException e){
	    	Log.e("P", e.toString());
	    	e.printStackTrace();	    	
	    	if(httpget != null) httpget.abort();
	    }catch(IOException e){
	    	Log.e("P", e.toString());
	    	e.printStackTrace();
	    }finally{	    	
	    	if(entity != null){try{
	    		entity.consumeContent();	    		
	    	}catch(Exception e){
	    		Log.e("P", e.toString());
	    		e.printStackTrace();
	    	}}
	    	
	    	mHttpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MICROSECONDS);
	    }
	    return ret;
	}
	
	/**
	 * Text counterpart of getBinary; EntityUtils decodes with the charset named by the response,
	 * falling back to ISO-8859-1 when none is given.
	 */
	public String get(String url){
		String ret = null;
		HttpGet httpget = null;
		HttpEntity entity = null;
	    try {
	    	BasicHttpContext httpContext = new BasicHttpContext();
	   		httpget=new HttpGet(url);

	        Log.d("P", "get: " + url);
	        HttpResponse response = mHttpClient.execute(httpget, httpContext);
	        if(response != null){
	        	entity = response.getEntity();
	        	if(entity != null){
	        		ret = EntityUtils.toString(entity);
	        		Log.d("P", "recv: " + ret);
	        	}
	        }
	    }catch(RuntimeException e){
	    	Log.e("P", e.toString());
	    	e.printStackTrace();	    	
	    	if(httpget != null) httpget.abort();
	    }catch(IOException e){
	    	Log.e("P", e.toString());
	    	e.printStackTrace();
	    }finally{	    	
	    	if(entity != null){try{
	    		entity.consumeContent();
	    	}catch(Exception e){
	    		Log.e("P", e.toString());
	    		e.printStackTrace();
	    	}}
	    	
	    	mHttpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MICROSECONDS);
	    }
	    return ret;
	}

}
