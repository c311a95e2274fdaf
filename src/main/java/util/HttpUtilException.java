package util;

/**
 * A reply outside 200–299. The status is kept in code; the message carries the server's reason
 * and the URL that was called. Code -1: the connection failed before a reply (the cause says why).
 */
public class HttpUtilException extends Exception {

	private final int code;

	public HttpUtilException(int code, String message, String url) {
		super(code + " " + message + " " + url);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
