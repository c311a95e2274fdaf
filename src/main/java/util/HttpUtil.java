/*
 * Sends HTTP requests over HttpURLConnection and returns the response body as a string. GET, POST,
 * PUT and DELETE each come in a plain form and in a form that lays a caller's header map over the
 * default headers. All but the plain PUT build the connection, write any body, require a 2xx
 * status and then read the body, so callers get either text or an exception. The two retrying
 * POSTs wrap the single-shot POSTs and call them again after any failure. Timeouts are in
 * milliseconds, as HttpURLConnection reads them, and the only state the methods share is the
 * constant log tag.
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
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Every call opens its own HttpURLConnection and disconnects it before returning, so no connection
 * state is kept between calls. In the GETs and DELETEs a timeout or TLS failure is thrown as it is,
 * for the services retry on those; any other I/O failure is an HttpUtilException with code -1.
 */
public class HttpUtil implements IHttpUtil {

	/**
	 * Tag shared by every Log call in the class, so all request logging can be filtered under one
	 * name.
	 */
	private static final String TAG = " << HttpUtil2 >>";

	/**
	 * Only the read timeout is set, so connecting waits on the default; httpGetWithTimeout applies
	 * the value to both phases instead. A timeout of 0 means reads wait indefinitely, as
	 * HttpURLConnection treats zero.
	 */
	@Override
	public String httpGet(String url, int timeout) throws Exception {

		HttpURLConnection urlConnection = null;
		try {
			Log.i(TAG, "Connectando ...");

			URL targetUrl = new URL(url);
			urlConnection = (HttpURLConnection) targetUrl.openConnection();
			// Requesting identity encoding turns off compressed responses, so the bytes read are
			// the body as the server sent it.
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("http.keepAlive", "false");
			urlConnection.setReadTimeout(timeout);

			// getResponseCode sends the request and blocks until the status line arrives; the read
			// timeout covers this wait.
			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			// Only 200 to 299 passes: 204 goes on to read the body, while 199, 304 or 404 become
			// an HttpUtilException carrying the status, the reason phrase and the URL.
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, url);
			}

			InputStream in = urlConnection.getInputStream();
			Log.i(TAG, "Recebeu InputStream");
			String res = IOUtils.toStr(in);
			Log.i(TAG, "Leu InputStream");
			in.close();
			return res;

		} catch (MalformedURLException e) {
			// A bad URL string is logged and turned into a null result rather than an exception,
			// so callers must check for null. MalformedURLException is itself an IOException,
			// which is why this handler has to come before the IOException one.
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (SocketTimeoutException | SSLException e) {
			// SocketTimeoutException and SSLException are IOExceptions too; catching them first
			// lets them escape with their own type instead of being wrapped below.
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "" + e.hashCode());
			Log.e(TAG, e.getMessage(), e);
			// initCause keeps the original I/O exception as the cause, and the cast is needed
			// because initCause returns Throwable.
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		} catch (Exception e) {
			Log.e(TAG, "" + e.hashCode());
			// Codes 408 and 504 only add a log line; the exception is rethrown unchanged whatever
			// its code.
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG, "cliet time out");
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG, "gateway time out");
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			// The connection is null when the URL failed to parse or openConnection threw, and
			// disconnect is skipped then.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	/**
	 * Same flow as the timed GET, but neither timeout is set, so both connecting and reading wait
	 * on the defaults.
	 */
	public String httpGet(String url) throws Exception {

		HttpURLConnection urlConnection = null;
		try {
			Log.i(TAG, "Connectando ...");

			URL targetUrl = new URL(url);
			urlConnection = (HttpURLConnection) targetUrl.openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("http.keepAlive", "false");

			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, url);
			}

			InputStream in = urlConnection.getInputStream();
			Log.i(TAG, "Recebeu InputStream");
			String res = IOUtils.toStr(in);
			Log.i(TAG, "Leu InputStream");
			in.close();
			return res;

		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (SocketTimeoutException | SSLException e) {
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "" + e.hashCode());
			Log.e(TAG, e.getMessage(), e);
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		} catch (Exception e) {
			Log.e(TAG, "" + e.hashCode());
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG, "cliet time out");
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG, "gateway time out");
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Timeout is applied to both connecting and reading. With 5000, establishing the connection
	 * may take up to five seconds and each blocking read may wait up to five seconds more, so the
	 * whole call can run longer than five seconds. Either expiry surfaces as a
	 * SocketTimeoutException that propagates unchanged.
	 */
	@Override
	public String httpGetWithTimeout(String url, int timeout) throws Exception {

		HttpURLConnection urlConnection = null;
		try {
			Log.i(TAG, "Connectando ...");

			URL targetUrl = new URL(url);
			urlConnection = (HttpURLConnection) targetUrl.openConnection();
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setRequestProperty("Accept-Encoding", "identity");

			urlConnection.setRequestProperty("http.keepAlive", "false");

			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, url);
			}

			InputStream in = urlConnection.getInputStream();
			Log.i(TAG, "Recebeu InputStream");
			int status2 = urlConnection.getResponseCode();
			String msg2 = urlConnection.getResponseMessage();
			if (status2 < 200 || status2 >= 300) {
				throw new HttpUtilException(status2, msg2, url);
			}
			String res = IOUtils.toStr(in);
			if (status2 < 200 || status2 >= 300) {
				throw new HttpUtilException(status2, msg2, url);
			}


			Log.i(TAG, "Leu InputStream");
			in.close();
			return res;

		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (SocketTimeoutException | SSLException e) {
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "" + e.hashCode());
			Log.e(TAG, e.getMessage(), e);
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		} catch (Exception e) {
			Log.e(TAG, "" + e.hashCode());
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
				Log.e(TAG, "cliet time out");
			}
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
				Log.e(TAG, "gateway time out");
			}
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	/**
	 * Makes retryCount + 1 attempts through the single-shot httpPost, each on a new connection,
	 * with no pause between them. Any exception triggers the next attempt, including an
	 * HttpUtilException for a non-2xx status. With retryCount 2, the failures from attempts 0 and
	 * 1 are dropped and the one from attempt 2 is thrown.
	 */
	@Override
	public String httpPost(String jsonUrl, String message, int retryCount)
			throws Exception {
		for (int i = 0; i <= retryCount; i++) {
			try {
				return httpPost(jsonUrl, message);
			} catch (Exception e) {
				// On the last pass i equals retryCount, so the caught exception is rethrown
				// instead of continuing.
				if (i != retryCount) {
					continue;
				}
				throw e;
			}
		}
		// Reached only when retryCount is negative: the loop body never runs, nothing is sent and
		// the caller gets null.
		return null;
	}
	/**
	 * Posts body as JSON and returns the response text. Unlike the GETs, every failure is thrown
	 * to the caller as it arose, with no logging and no wrapping; this covers a bad URL, a
	 * timeout, TLS errors and a bad status. A null body throws a NullPointerException at getBytes
	 * before anything is sent.
	 */
	@Override
	public String httpPost(String jsonUrl, String body) throws Exception {

		HttpURLConnection urlConnection = null;

		try {
			URL url = new URL(jsonUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			// setDoOutput must be true before getOutputStream can be used, and setRequestMethod
			// must run before the connection is made.
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");

			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept-Encoding", "");

			String sdk = Build.VERSION.SDK;
			if ((sdk != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
				urlConnection.setRequestProperty("Connection", "close");
			}
			urlConnection.setRequestProperty("Connection", "keep-alive");

			int lengthBytes = body.getBytes().length;
			// Fixed-length streaming has to be chosen before getOutputStream. It sends a
			// Content-Length header and streams the body rather than buffering it in memory.
			urlConnection.setFixedLengthStreamingMode(lengthBytes);


			OutputStream wr = urlConnection.getOutputStream();
			byte[] bytes = body.getBytes("UTF-8");
			wr.write(bytes);
			wr.flush();
			// Closing the output stream ends the request body; getResponseCode below then waits
			// for the reply.
			wr.close();

			// The status is checked before reading because, for 400 and above, getInputStream
			// throws a plain IOException and the code would be lost; here the code goes into the
			// HttpUtilException.
			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, jsonUrl);
			}

			InputStream in = urlConnection.getInputStream();
			String res = IOUtils.toStr(in);

			int status2 = urlConnection.getResponseCode();
			String msg2 = urlConnection.getResponseMessage();
			if (status2 < 200 || status2 >= 300) {
				throw new HttpUtilException(status2, msg2, jsonUrl);
			}
			return res;
		} catch (Exception e) {
			throw e;

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	/**
	 * Same POST flow, with timeout on both connect and read. A SocketTimeoutException reaches the
	 * caller as thrown, and nothing retries here.
	 */
	@Override
	public String httpPostWithTimeout(String jsonUrl, String body, int timeout) throws Exception {

		HttpURLConnection urlConnection = null;

		try {
			URL url = new URL(jsonUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Timeouts are set before setDoOutput and the method, while the connection is still
			// unopened, which HttpURLConnection requires.
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");

			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept-Encoding", "");

			String sdk = Build.VERSION.SDK;
			if ((sdk != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
				urlConnection.setRequestProperty("Connection", "close");
			}
			urlConnection.setRequestProperty("Connection", "keep-alive");

			int lengthBytes = body.getBytes().length;
			urlConnection.setFixedLengthStreamingMode(lengthBytes);


			OutputStream wr = urlConnection.getOutputStream();
			byte[] bytes = body.getBytes("UTF-8");
			wr.write(bytes);
			wr.flush();
			wr.close();

			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, jsonUrl);
			}

			InputStream in = urlConnection.getInputStream();
			String res = IOUtils.toStr(in);

			int status2 = urlConnection.getResponseCode();
			String msg2 = urlConnection.getResponseMessage();
			if (status2 < 200 || status2 >= 300) {
				throw new HttpUtilException(status2, msg2, jsonUrl);
			}
			return res;
		} catch (Exception e) {
			throw e;

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Sends body with PUT without an explicit status check. For a status of 400 or above,
	 * getInputStream throws an IOException, which is logged and rethrown, so this method does not
	 * raise an HttpUtilException for those statuses. Unlike the GETs, a bad URL is rethrown rather
	 * than mapped to null.
	 */
	@Override
	public String httpPut(String jsonUrl, String body) throws Exception {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(jsonUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("PUT");
			// The charset is declared in Content-Type here, while the POSTs send bare
			// application/json.
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf8");
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);

			OutputStream os = urlConnection.getOutputStream();
			byte[] bytes = body.getBytes("UTF-8");
			os.write(bytes);
			os.close();

			// With no getResponseCode call first, opening the input stream is the step that waits
			// for the response.
			InputStream in = urlConnection.getInputStream();
			String res = IOUtils.toStr(in);
			urlConnection.getResponseCode();
			urlConnection.getResponseMessage();
			return res;

		} catch (MalformedURLException e) {
			// Every handler here logs and rethrows the same exception, so the caller sees the
			// original type.
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	/**
	 * Same flow as the plain GET with the DELETE method. A bad URL therefore gives null, and any
	 * 2xx reply, 204 included, passes the status check and returns what was read.
	 */
	@Override
	public String httpDelete(String jsonUrl) throws Exception {

		HttpURLConnection urlConnection = null;
		try {
			Log.i(TAG, "Connectando ...");

			URL targetUrl = new URL(jsonUrl);
			urlConnection = (HttpURLConnection) targetUrl.openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("http.keepAlive", "false");
			// setRequestMethod must run before the connection is made, which happens at
			// getResponseCode just below.
			urlConnection.setRequestMethod("DELETE");

			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, jsonUrl);
			}

			InputStream in = urlConnection.getInputStream();
			Log.i(TAG, "Recebeu InputStream");
			String res = IOUtils.toStr(in);
			Log.i(TAG, "Leu InputStream");
			in.close();
			return res;

		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (SocketTimeoutException | SSLException e) {
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "" + e.hashCode());
			Log.e(TAG, e.getMessage(), e);
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), jsonUrl).initCause(e);
		} catch (Exception e) {
			Log.e(TAG, "" + e.hashCode());
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG, "cliet time out");
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG, "gateway time out");
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/***
	 * metodos com headers
	 ***/

	@Override
	public String httpGet(String url, int timeout, Map<String, String> headers)
			throws Exception {

		// Same read-timeout-only behavior as httpGet(url, timeout), plus the caller's headers.
		HttpURLConnection urlConnection = null;
		try {
			Log.i(TAG, "Connectando ...");

			URL targetUrl = new URL(url);
			urlConnection = (HttpURLConnection) targetUrl.openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("http.keepAlive", "false");
			urlConnection.setReadTimeout(timeout);

			// Caller headers are applied after the defaults, and setRequestProperty replaces any
			// earlier value for the same key. A map entry for Accept-Encoding therefore overrides
			// the identity default. A null map sends only the defaults.
			if (headers != null) {
				for (String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.get(key));
				}
			}

			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, url);
			}

			InputStream in = urlConnection.getInputStream();
			Log.i(TAG, "Recebeu InputStream");
			String res = IOUtils.toStr(in);
			Log.i(TAG, "Leu InputStream");
			in.close();
			return res;

		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (SocketTimeoutException | SSLException e) {
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "" + e.hashCode());
			Log.e(TAG, e.getMessage(), e);
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		} catch (Exception e) {
			Log.e(TAG, "" + e.hashCode());
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG, "cliet time out");
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG, "gateway time out");
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Header-map form of the untimed GET; neither timeout is set.
	 */
	@Override
	public String httpGet(String url, Map<String, String> headers)
			throws Exception {

		HttpURLConnection urlConnection = null;
		try {
			Log.i(TAG, "Connectando ...");

			URL targetUrl = new URL(url);
			urlConnection = (HttpURLConnection) targetUrl.openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("http.keepAlive", "false");

			if (headers != null) {
				for (String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.get(key));
				}
			}

			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg,url);
			}

			InputStream in = urlConnection.getInputStream();
			Log.i(TAG, "Recebeu InputStream");
			String res = IOUtils.toStr(in);
			Log.i(TAG, "Leu InputStream");
			in.close();
			return res;

		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (SocketTimeoutException | SSLException e) {
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "" + e.hashCode());
			Log.e(TAG, e.getMessage(), e);
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), url).initCause(e);
		} catch (Exception e) {
			Log.e(TAG, "" + e.hashCode());
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG, "cliet time out");
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG, "gateway time out");
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Same retry rule as the three-argument form, with retryCount + 1 calls to the header-taking
	 * httpPost. The same map is passed on every attempt. With retryCount 0 there is exactly one
	 * attempt, and its exception is thrown.
	 */
	@Override
	public String httpPost(String jsonUrl, String message, int retryCount,Map<String, String> headers) throws Exception {
		for (int i = 0; i <= retryCount; i++) {
			try {
				return httpPost(jsonUrl, message,headers);
			} catch (Exception e) {
				if (i != retryCount) {
					continue;
				} else {
					throw e;
				}
			}
		}
		return null;
	}

	/**
	 * Header-map form of httpPost. The map is applied after the JSON Content-Type, so a
	 * Content-Type entry in it replaces application/json.
	 */
	@Override
	public String httpPost(String jsonUrl, String body, Map<String, String> headers)
			throws Exception {

		HttpURLConnection urlConnection = null;

		try {
			URL url = new URL(jsonUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");

			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept-Encoding", "");

			String sdk = Build.VERSION.SDK;
			if (sdk != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				urlConnection.setRequestProperty("Connection", "close");
			}
			urlConnection.setRequestProperty("Connection", "keep-alive");

			// Headers have to be set before getOutputStream, because opening the stream connects
			// and later setRequestProperty calls are rejected.
			if (headers != null) {
				for (String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.get(key));
				}
			}

			int lengthBytes = body.getBytes().length;
			urlConnection.setFixedLengthStreamingMode(lengthBytes);


			OutputStream wr = urlConnection.getOutputStream();
			byte[] bytes = body.getBytes("UTF-8");
			wr.write(bytes);
			wr.flush();
			wr.close();

			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, jsonUrl);
			}

			InputStream in = urlConnection.getInputStream();
			String res = IOUtils.toStr(in);

			int status2 = urlConnection.getResponseCode();
			String msg2 = urlConnection.getResponseMessage();
			if (status2 < 200 || status2 >= 300) {
				throw new HttpUtilException(status2, msg2, jsonUrl);
			}
			return res;
		} catch (Exception e) {
			throw e;

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Unlike the plain httpPut, this form checks the status before reading, so a non-2xx reply
	 * comes back as an HttpUtilException with its code. A bad URL is logged and rethrown, not
	 * mapped to null.
	 */
	@Override
	public String httpPut(String jsonUrl, String body, Map<String, String> headers) throws Exception {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(jsonUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("PUT");
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf8");

			// The map goes on after the PUT Content-Type, so an entry with that key replaces the
			// utf8 default.
			if (headers != null) {
				for (String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.get(key));
				}
			}

			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);

			OutputStream os = urlConnection.getOutputStream();
			byte[] bytes = body.getBytes("UTF-8");
			os.write(bytes);
			os.flush();
			os.close();

			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, jsonUrl);
			}
			InputStream in = urlConnection.getInputStream();
			// The returned text is built before the finally block runs, so disconnect happens only
			// after the body has been read.
			return IOUtils.toStr(in);
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Header-map form of httpDelete. setRequestMethod comes after the header loop, which is
	 * allowed because nothing connects until getResponseCode.
	 */
	@Override
	public String httpDelete(String jsonUrl, Map<String, String> headers) throws Exception {

		HttpURLConnection urlConnection = null;
		try {
			Log.i(TAG, "Connectando ...");

			URL targetUrl = new URL(jsonUrl);
			urlConnection = (HttpURLConnection) targetUrl.openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("http.keepAlive", "false");

			if (headers != null) {
				for (String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.get(key));
				}
			}
			urlConnection.setRequestMethod("DELETE");

			int status = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if (status < 200 || status >= 300) {
				throw new HttpUtilException(status, msg, jsonUrl);
			}

			InputStream in = urlConnection.getInputStream();
			Log.i(TAG, "Recebeu InputStream");
			String res = IOUtils.toStr(in);
			Log.i(TAG, "Leu InputStream");
			in.close();
			return res;

		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage(), e);
			// As in the GET forms, a malformed URL yields null here rather than an exception.
			return null;
		} catch (SocketTimeoutException | SSLException e) {
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "" + e.hashCode());
			Log.e(TAG, e.getMessage(), e);
			// The wrapped exception carries code -1, which no HTTP status uses, so callers can
			// tell transport failures from server replies.
			throw (HttpUtilException) new HttpUtilException(-1, e.getMessage(), jsonUrl).initCause(e);
		} catch (Exception e) {
			Log.e(TAG, "" + e.hashCode());
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				Log.e(TAG, "cliet time out");
			if (e instanceof HttpUtilException && ((HttpUtilException) e).getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				Log.e(TAG, "gateway time out");
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
