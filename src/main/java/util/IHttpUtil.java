package util;

import java.util.Map;

/**
 * Blocking HTTP client contract shared by HttpUtil and HttpsUtil. The methods return the reply
 * body; how a non-2xx status is reported is each implementation's own.
 */
public interface IHttpUtil {

	String httpGet(String url, int timeout) throws Exception;

	String httpGetWithTimeout(String url, int timeout) throws Exception;

	String httpPost(String url, String json, int retryCount) throws Exception;

	String httpPost(String url, String json) throws Exception;

	String httpPostWithTimeout(String url, String json, int timeout) throws Exception;

	String httpPut(String url, String json) throws Exception;

	String httpDelete(String url) throws Exception;

	/***
	 * metodos com headers
	 ***/

	String httpGet(String url, int timeout, Map<String, String> headers) throws Exception;

	String httpGet(String url, Map<String, String> headers) throws Exception;

	String httpPost(String url, String json, int retryCount, Map<String, String> headers) throws Exception;

	String httpPost(String url, String json, Map<String, String> headers) throws Exception;

	String httpPut(String url, String json, Map<String, String> headers) throws Exception;

	String httpDelete(String url, Map<String, String> headers) throws Exception;
}
