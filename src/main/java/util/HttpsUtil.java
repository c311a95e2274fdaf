/*
 * Sends JSON and plain requests over HTTPS with HttpsURLConnection and returns each response body
 * as a String read by IOUtils.toStr. Every method takes the same steps in order: open the
 * connection, then set the method, headers and timeouts, then call resolveTlsBug, then start the
 * request with getResponseCode, connect or getOutputStream, and finally read the body. Apart from
 * the plain httpPut, each method turns a status outside 200–299 into an HttpUtilException carrying
 * that status, the reason phrase and the URL. The overloads that take a header map apply the
 * caller's entries after the defaults, so those entries win. The retrying POST overloads loop over
 * their single-shot counterparts, while POSTs and PUTs pass every exception up unchanged.
 */
package util;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * This is a blocking HTTPS client. Every call opens its own connection and disconnects it in
 * finally, so nothing is shared between calls. None of these methods can run on the Android main
 * thread, where network access throws. In the GETs and DELETEs a timeout or TLS failure is thrown
 * as it is, for the services retry on those; any other I/O failure is an HttpUtilException with
 * code -1.
 */
public class HttpsUtil implements IHttpUtil{

	/**
	 * Log tag for every Log call in the class; its text is not the class name, so filter logcat by
	 * this exact string.
	 */
	private static final String TAG = " << HttpsUtil2 >>";
	
	/**
	 * Installs CustomSSLSocketFactory only when SDK_INT is 19 (KITKAT) or lower; from 20 up the
	 * platform factory is kept. It must run before the request goes out, since HttpsURLConnection
	 * rejects a new socket factory once connected, so every method here calls it after its setup
	 * and before getResponseCode, connect or getOutputStream.
	 */
	private void resolveTlsBug(HttpsURLConnection urlConnection) throws KeyManagementException, NoSuchAlgorithmException 
	{
		//Obtain the android SDK version
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) //Android 4.4
		{
			//On Android versions equal or lower then 4.4 use a Custom SSL Socket Factory
			urlConnection.setSSLSocketFactory(new CustomSSLSocketFactory());
		}		
	}

	/**
	 * Single GET in which only the read timeout is set, so connecting keeps the connection's
	 * default timeout and only the waits for data after connecting are bounded by
	 * timeoutMilliseconds.
	 */
	@Override
	public String httpGet(String url, int timeoutMilliseconds) throws Exception 
	{
		HttpsURLConnection urlConnection = null;
		String ret = null;
		try{
			Log.i(TAG, "Connectando ...");
			urlConnection = (HttpsURLConnection) new URL(url).openConnection();
			// "identity" asks the server for an uncompressed body, so toStr receives the bytes as
			// sent.
			urlConnection.setRequestProperty("Accept-Encoding", "identity"); 
			urlConnection.setRequestProperty("http.keepAlive", "false");
		    //time out reading response
		    urlConnection.setReadTimeout(timeoutMilliseconds);
			urlConnection.setDoInput(true); // true indicates the server returns response
			urlConnection.setRequestMethod("GET");
			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(urlConnection);
			// This call actually connects, sends the GET and reads the status line, so the read
			// timeout set above already applies here.
			int rc = urlConnection.getResponseCode(); //will wait for getting response
			String msgRc = urlConnection.getResponseMessage();
			// Only 2xx passes: 200 and 204 go on to read the body, while 404 throws an
			// HttpUtilException carrying 404 and the server's reason phrase.
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			InputStream inStr =  urlConnection.getInputStream(); //will wait for getting response
			Log.i(TAG, "Recebeu InputStream");
			// The whole body is read into memory; if toStr throws, inStr.close is skipped, but
			// disconnect in finally still releases the connection.
			ret = IOUtils.toStr(inStr);
			Log.i(TAG, "Leu InputStream");
			inStr.close();
			
		}catch (MalformedURLException mURL) {					
			Log.e(TAG,mURL.getMessage(),mURL);				
		} catch (SocketTimeoutException | SSLException e){
			throw e;
		} catch (IOException e){		
			Log.e(TAG,""+e.hashCode());
			Log.e(TAG,e.getMessage(),e);		
			// initCause keeps the original IOException reachable as the cause; the cast is needed
			// because initCause returns Throwable.
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		}catch (Exception e) {
			Log.e(TAG,""+e.hashCode());
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG,"cliet time out");
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG,"gateway time out");
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}finally{
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		return ret;

	}
	/**
	 * Same flow as the timed overload but sets no timeout at all, leaving the connection's
	 * defaults, so a stalled server can hold the calling thread for as long as those defaults
	 * allow.
	 */
	public String httpGet(String url) throws Exception 
	{
		HttpsURLConnection urlConnection = null;
		String ret = null;
		try{
			Log.i(TAG, "Connectando ...");
			urlConnection = (HttpsURLConnection) new URL(url).openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity"); 
			urlConnection.setRequestProperty("http.keepAlive", "false");
			urlConnection.setDoInput(true); // true indicates the server returns response
			urlConnection.setRequestMethod("GET");
			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(urlConnection);
			int rc = urlConnection.getResponseCode(); //will wait for getting response
			String msgRc = urlConnection.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			InputStream inStr =  urlConnection.getInputStream(); //will wait for getting response
			Log.i(TAG, "Recebeu InputStream");
			ret = IOUtils.toStr(inStr);		
			Log.i(TAG, "Leu InputStream");
			inStr.close();
			
		}catch (MalformedURLException mURL) {					
			Log.e(TAG,mURL.getMessage(),mURL);				
		} catch (SocketTimeoutException | SSLException e){
			throw e;
		} catch (IOException e){		
			Log.e(TAG,""+e.hashCode());
			Log.e(TAG,e.getMessage(),e);		
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		}catch (Exception e) {
			Log.e(TAG,""+e.hashCode());
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG,"cliet time out");
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG,"gateway time out");
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}finally{
			if(urlConnection != null)
			urlConnection.disconnect();						
		}
		return ret;

	}
	/**
	 * One value bounds both phases: with 5000, establishing the TLS connection may take up to 5 s,
	 * and each read may wait up to 5 s for data, which limits the gaps between reads rather than
	 * the total transfer time.
	 */
	@Override
	public String httpGetWithTimeout(String url,int timeout) throws Exception {	    
		HttpsURLConnection urlConnection = null;
		String ret = null;
		try{
			Log.i(TAG, "Connectando ...");
			urlConnection = (HttpsURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(timeout);
			//time out reading response
			urlConnection.setReadTimeout(timeout);
			urlConnection.setRequestProperty("Accept-Encoding", "identity"); 
			urlConnection.setRequestProperty("http.keepAlive", "false");
			urlConnection.setDoInput(true); // true indicates the server returns response
			urlConnection.setRequestMethod("GET");
			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(urlConnection);
			// The explicit connect opens the socket and runs the handshake here, so a connect
			// timeout surfaces on this line rather than in getResponseCode.
			urlConnection.connect();
			int rc = urlConnection.getResponseCode(); //will wait for getting response
			String msgRc = urlConnection.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			InputStream inStr =  urlConnection.getInputStream(); //will wait for getting response
			Log.i(TAG, "Recebeu InputStream");
			int rcIn = urlConnection.getResponseCode(); //will wait for getting response
			String msgRcIn = urlConnection.getResponseMessage();
			if (rcIn < 200 || rcIn >= 300){
				throw new HttpUtilException(rcIn, msgRcIn, url);
			}
			ret = IOUtils.toStr(inStr);		
			if (rcIn < 200 || rcIn >= 300){
				throw new HttpUtilException(rcIn, msgRcIn, url);
			}
			Log.i(TAG, "Leu InputStream");
			inStr.close();
			
		}catch (MalformedURLException mURL) {					
			Log.e(TAG,mURL.getMessage(),mURL);				
		} catch (SocketTimeoutException | SSLException e){
			throw e;
		} catch (IOException e){		
			Log.e(TAG,""+e.hashCode());
			Log.e(TAG,e.getMessage(),e);		
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		}catch (Exception e) {
			Log.e(TAG,""+e.hashCode());
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG,"cliet time out");
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG,"gateway time out");
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}finally{
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		return ret;

	}

	/**
	 * Makes up to maxRetry + 1 calls to the two-argument httpPost and returns the first body that
	 * comes back, with no pause between attempts. With maxRetry 2 it tries at i = 0, 1 and 2;
	 * failures at 0 and 1 are dropped and a failure at 2 is thrown.
	 */
	@Override
	public String httpPost(String url, String json, int maxRetry) throws Exception {
		for(int i = 0; i <= maxRetry; i++ )
		{
			try
			{
				return httpPost(url, json);
			}catch (Exception e) {
				// Earlier failures are dropped without logging, so only the last one reaches the
				// caller, even a 4xx that would fail the same way every time.
				if(i == maxRetry)
					throw e;
			}
		}
		// Reached only when maxRetry is negative, because the loop body then never runs, so no
		// request is sent and null is returned.
		return null;
	}
	/**
	 * Single POST of a JSON string with no timeouts set; every exception, including a malformed
	 * URL, reaches the caller unchanged.
	 */
	@Override
	public String httpPost(String url, String json) throws Exception 
	{
		HttpsURLConnection con = null;				
		String ret = null;

		try
		{
			con = (HttpsURLConnection) new URL(url).openConnection();

			// getOutputStream throws unless doOutput is true, so this must precede the write
			// below.
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept-Encoding", "");

			if ((Build.VERSION.SDK != null) && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				con.setRequestProperty("Connection", "close"); 
			}
			con.setRequestProperty("Connection", "keep-alive");

			// Sends a Content-Length and streams the body without buffering it. It has to be set
			// before connecting, and the count must equal the bytes written below: for {"a":1}
			// that is 7.
			con.setFixedLengthStreamingMode(json.getBytes().length);

			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(con);

			//send the POST out  
			OutputStream os = con.getOutputStream();  
			// Getting the stream and writing to it opens the connection, which is why
			// resolveTlsBug has to run before this point.
			os.write(json.getBytes("UTF-8"));        
			os.flush();        
			os.close();        
			// Blocks until the server answers the body that was sent; a non-2xx status becomes
			// HttpUtilException.
			int rc = con.getResponseCode(); //will wait for getting response
			String msgRc = con.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			InputStream inStr =  con.getInputStream(); //will wait for getting response
			ret = IOUtils.toStr(inStr);		
			int rc2 = con.getResponseCode(); //will wait for getting response
			String msgRc2 = con.getResponseMessage();
			if (rc2 < 200 || rc2 >= 300){
				throw new HttpUtilException(rc2, msgRc2, url);
			}

		}catch (Exception e) {	
			// Rethrown as it is: unlike the GETs, no IOException is wrapped into code -1 here, so
			// the caller sees the original type.
			throw e;
		}
		finally {
					
			if(con!=null)
				con.disconnect();
		}			
		return ret;
	}
	/**
	 * Same as the two-argument POST, but connecting and each read are bounded by timeout in
	 * milliseconds; a SocketTimeoutException reaches the caller unchanged, and nothing is retried.
	 */
	@Override
	public String httpPostWithTimeout(String url, String json, int timeout) throws Exception {
		HttpsURLConnection con = null;				
		String ret = null;

		try
		{
			con = (HttpsURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept-Encoding", "");

			if ((Build.VERSION.SDK != null) && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				con.setRequestProperty("Connection", "close"); 
			}
			con.setRequestProperty("Connection", "keep-alive");

			con.setFixedLengthStreamingMode(json.getBytes().length);

			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(con);

			//send the POST out  
			OutputStream os = con.getOutputStream();  
			os.write(json.getBytes("UTF-8"));        
			os.flush();        
			os.close();        
			int rc = con.getResponseCode(); //will wait for getting response - but time out will treat
			String msgRc = con.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			InputStream inStr =  con.getInputStream(); //will wait for getting response - but time out will treat
			ret = IOUtils.toStr(inStr);
			int rc2 = con.getResponseCode(); //will wait for getting response - but time out will treat
			String msgRc2 = con.getResponseMessage();
			if (rc2 < 200 || rc2 >= 300){
				throw new HttpUtilException(rc2, msgRc2, url);
			}
		}catch (Exception e) {
			throw e;
		}
		finally {
			if(con!=null)
				con.disconnect();
		}			
		return ret;
	}
	/**
	 * This PUT reads the body first and never compares the status with 2xx itself; an error status
	 * reaches the caller as the IOException that getInputStream throws for it, which is logged and
	 * rethrown.
	 */
	@Override
	public String httpPut(String url, String json) throws Exception 
	{				
		HttpsURLConnection con = null;
		String ret = null;

		try
		{
			con = (HttpsURLConnection) new URL(url).openConnection();

			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("PUT");
			// The declared utf8 charset matches the UTF-8 bytes written to the stream below.
			con.setRequestProperty("Content-Type", "application/json; charset=utf8");


			con.setFixedLengthStreamingMode(json.getBytes().length);

			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(con);

			//send the PUT out  
			OutputStream os = con.getOutputStream();  
			os.write(json.getBytes("UTF-8"));        
			os.close();        

			//read the response
			ret = IOUtils.toStr(con.getInputStream());
			// Both results are discarded; by this point getInputStream has already received the
			// response.
			con.getResponseCode(); //will force
			con.getResponseMessage();

		}catch (MalformedURLException mURL) {					
			// Unlike the GETs and DELETEs, a malformed URL is rethrown here after logging instead
			// of producing null.
			Log.e(TAG,mURL.getMessage(),mURL);
			throw mURL;
		} catch (IOException e){		
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}
		finally {

			if(con!=null)                        
				con.disconnect();
		}			
		return ret;

	}

	/**
	 * DELETE with no request body, since doOutput is never set; it reads and returns the response
	 * body as the GETs do, with the same error handling.
	 */
	@Override
	public String httpDelete(String url) throws Exception 
	{
		HttpsURLConnection urlConnection = null;
		String ret = null;
		try{
			Log.i(TAG, "Connectando ...");
			urlConnection = (HttpsURLConnection) new URL(url).openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity"); 
			urlConnection.setRequestProperty("http.keepAlive", "false");
			// The method has to be set before getResponseCode sends the request, because it cannot
			// be changed once the connection is made.
			urlConnection.setRequestMethod("DELETE");
			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(urlConnection);
			int rc = urlConnection.getResponseCode(); //will wait for getting response
			String msgRc = urlConnection.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			InputStream inStr =  urlConnection.getInputStream(); //will wait for getting response
			Log.i(TAG, "Recebeu InputStream");
			ret = IOUtils.toStr(inStr);		
			Log.i(TAG, "Leu InputStream");
			inStr.close();
			
		}catch (MalformedURLException mURL) {					
			Log.e(TAG,mURL.getMessage(),mURL);				
		} catch (SocketTimeoutException | SSLException e){
			throw e;
		} catch (IOException e){		
			Log.e(TAG,""+e.hashCode());
			Log.e(TAG,e.getMessage(),e);		
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		}catch (Exception e) {
			Log.e(TAG,""+e.hashCode());
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG,"cliet time out");
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG,"gateway time out");
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}finally{
			if(urlConnection != null)
			urlConnection.disconnect();				
			
		}
		return ret;

	}
	/**
	 * GET with a read timeout and extra headers; no method is set because HttpURLConnection uses
	 * GET by default.
	 */
	@Override
	public String httpGet(String url, int timeoutMilliseconds,
			Map<String, String> headers) throws Exception {

		HttpsURLConnection urlConnection = null;
		String ret = null;
		try{
			Log.i(TAG, "Connectando ...");
			urlConnection = (HttpsURLConnection) new URL(url).openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity"); 
			urlConnection.setRequestProperty("http.keepAlive", "false");
		    //time out reading response
		    urlConnection.setReadTimeout(timeoutMilliseconds);
			// Caller headers are applied after the defaults, and setRequestProperty replaces
			// earlier values, so a map entry for Accept-Encoding overrides identity; a null map
			// skips this step.
			if(headers != null){
				for (String k : headers.keySet()) {
					urlConnection.setRequestProperty(k, headers.get(k));
				}
			}						
			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(urlConnection);
			int rc = urlConnection.getResponseCode(); //will wait for getting response
			String msgRc = urlConnection.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			InputStream inStr =  urlConnection.getInputStream(); //will wait for getting response
			Log.i(TAG, "Recebeu InputStream");
			ret = IOUtils.toStr(inStr);
			Log.i(TAG, "Leu InputStream");
			inStr.close();
			
		}catch (MalformedURLException mURL) {					
			Log.e(TAG,mURL.getMessage(),mURL);				
		} catch (SocketTimeoutException | SSLException e){
			throw e;
		} catch (IOException e){		
			Log.e(TAG,""+e.hashCode());
			Log.e(TAG,e.getMessage(),e);		
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		}catch (Exception e) {
			Log.e(TAG,""+e.hashCode());
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG,"cliet time out");
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG,"gateway time out");
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}finally{
			if(urlConnection != null)
			urlConnection.disconnect();						
		}
		return ret;
	}
	/**
	 * Same as the previous overload but with no timeout, so only the connection defaults limit how
	 * long it waits.
	 */
	@Override
	public String httpGet(String url, Map<String, String> headers)
			throws Exception {
		HttpsURLConnection urlConnection = null;
		String ret = null;
		try{
			Log.i(TAG, "Connectando ...");
			urlConnection = (HttpsURLConnection) new URL(url).openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity"); 
			urlConnection.setRequestProperty("http.keepAlive", "false");
			// With a null or empty map, only the two default properties are sent.
			if(headers != null){
				for (String k : headers.keySet()) {
					urlConnection.setRequestProperty(k, headers.get(k));
				}
			}				
			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(urlConnection);
			int rc = urlConnection.getResponseCode(); //will wait for getting response
			String msgRc = urlConnection.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			InputStream inStr =  urlConnection.getInputStream(); //will wait for getting response
			Log.i(TAG, "Recebeu InputStream");
			ret = IOUtils.toStr(inStr);		
			Log.i(TAG, "Leu InputStream");
			inStr.close();
			
		}catch (MalformedURLException mURL) {					
			Log.e(TAG,mURL.getMessage(),mURL);				
		} catch (SocketTimeoutException | SSLException e){
			throw e;
		} catch (IOException e){		
			Log.e(TAG,""+e.hashCode());
			Log.e(TAG,e.getMessage(),e);		
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		}catch (Exception e) {
			Log.e(TAG,""+e.hashCode());
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG,"cliet time out");
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG,"gateway time out");
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}finally{
			if(urlConnection != null)
			urlConnection.disconnect();			
		}
		return ret;
	}
	/**
	 * Retry wrapper around the header-aware POST with the same counting: maxRetry 0 means one
	 * attempt whose failure is thrown, and a negative value returns null without sending anything.
	 */
	@Override
	public String httpPost(String url, String json, int maxRetry,
			Map<String, String> headers) throws Exception {
		for(int i = 0; i <= maxRetry; i++ )
		{
			try
			{
				return httpPost(url, json,headers);
			}catch (Exception e) {
				if(i == maxRetry)
					throw e;
			}
		}
		return null;
	}
	/**
	 * POST with caller headers copied after Content-Type and Connection, so the map can replace
	 * them; for example, a Content-Type entry overrides application/json.
	 */
	@Override
	public String httpPost(String url, String json, Map<String, String> headers)
			throws Exception {
		HttpsURLConnection con = null;				
		String ret = null;

		try
		{
			con = (HttpsURLConnection) new URL(url).openConnection();

			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept-Encoding", "");

			if ((Build.VERSION.SDK != null) && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				con.setRequestProperty("Connection", "close"); 
			}
			con.setRequestProperty("Connection", "keep-alive");

			if(headers != null){
				for (String k : headers.keySet()) {
					con.setRequestProperty(k, headers.get(k));
				}
			}
			// Set after the header loop and before getOutputStream, because every request setting
			// must be fixed before the connection opens.
			con.setFixedLengthStreamingMode(json.getBytes().length);

			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(con);

			//send the POST out  
			OutputStream os = con.getOutputStream();  
			os.write(json.getBytes("UTF-8"));        
			os.flush();        
			os.close();        
			int rc = con.getResponseCode(); //will wait for getting response
			String msgRc = con.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			InputStream inStr =  con.getInputStream(); //will wait for getting response
			ret = IOUtils.toStr(inStr);	
			int rc2 = con.getResponseCode(); //will wait for getting response
			String msgRc2 = con.getResponseMessage();
			if (rc2 < 200 || rc2 >= 300){
				throw new HttpUtilException(rc2, msgRc2, url);
			}			

		}catch (Exception e) {	
			// Rethrown unchanged, so the caller sees the original type, as in the other POSTs.
			throw e;
		}
		finally {
			if(con!=null)
				con.disconnect();
		}			
		return ret;
	}
	/**
	 * Unlike the plain PUT, this one checks the status before reading and throws HttpUtilException
	 * for anything outside 2xx, so the two PUTs report the same error status with different
	 * exception types.
	 */
	@Override
	public String httpPut(String url, String json,
			Map<String, String> headers) throws Exception {
		HttpsURLConnection con = null;
		String ret = null;

		try
		{
			con = (HttpsURLConnection) new URL(url).openConnection();

			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("PUT");
			con.setRequestProperty("Content-Type", "application/json; charset=utf8");
			if(headers != null){
				for (String k : headers.keySet()) {
					con.setRequestProperty(k, headers.get(k));
				}
			}

			con.setFixedLengthStreamingMode(json.getBytes().length);

			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(con);

			//send the PUT out  
			OutputStream os = con.getOutputStream();  
			os.write(json.getBytes("UTF-8"));        
			os.flush();        
			os.close();        

			int rc = con.getResponseCode(); //will wait for getting response
			String msgRc = con.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}	
			// Reached only for a 2xx status; the body is read in full and returned.
			ret = IOUtils.toStr(con.getInputStream());			
		}catch (MalformedURLException mURL) {					
			Log.e(TAG,mURL.getMessage(),mURL);
			throw mURL;
		} catch (IOException e){		
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}
		finally {

			if(con!=null)                        
				con.disconnect();
		}			
		return ret;
	}

	/**
	 * DELETE with caller headers; they are set before the method, and either order works as long
	 * as both come before getResponseCode.
	 */
	@Override
	public String httpDelete(String url, Map<String, String> headers)
			throws Exception {
		HttpsURLConnection urlConnection = null;
		String ret = null;
		try{
			Log.i(TAG, "Connectando ...");
			urlConnection = (HttpsURLConnection) new URL(url).openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity"); 
			urlConnection.setRequestProperty("http.keepAlive", "false");
			if(headers != null){
				for (String k : headers.keySet()) {
					urlConnection.setRequestProperty(k, headers.get(k));
				}
			}
			urlConnection.setRequestMethod("DELETE");
			// Workaround usado devido ao bug do TLSv1.2 do android
			resolveTlsBug(urlConnection);
			int rc = urlConnection.getResponseCode(); //will wait for getting response
			String msgRc = urlConnection.getResponseMessage();
			if (rc < 200 || rc >= 300){
				throw new HttpUtilException(rc, msgRc, url);
			}
			
			InputStream inStr =  urlConnection.getInputStream(); //will wait for getting response
			Log.i(TAG, "Recebeu InputStream");
			ret = IOUtils.toStr(inStr);		
			Log.i(TAG, "Leu InputStream");
			inStr.close();
			
		}catch (MalformedURLException mURL) {
			// As in the other GETs and DELETEs, a malformed URL is logged and null is returned.
			Log.e(TAG,mURL.getMessage(),mURL);				
		} catch (SocketTimeoutException | SSLException e){
			throw e;
		} catch (IOException e){		
			Log.e(TAG,""+e.hashCode());
			Log.e(TAG,e.getMessage(),e);		
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		}catch (Exception e) {
			Log.e(TAG,""+e.hashCode());
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG,"cliet time out");
			if(e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG,"gateway time out");
			Log.e(TAG,e.getMessage(),e);
			throw e;
		}finally{
			// Runs on every path, including the rethrows, so the connection is always released.
			if(urlConnection != null)
			urlConnection.disconnect();				
			
		}
		return ret;

	}
}
