/*
 * Wraps the default TLS socket factory: the cipher-suite queries pass straight through, and every
 * createSocket overload takes the delegate's socket and runs it through enableTls before returning
 * it. The delegate is built once per factory, so all its sockets come from one SSLContext.
 */
package util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Android 4.4 and below support TLSv1.1 and TLSv1.2 but do not enable them. This factory hands
 * out the sockets of the default TLS context with those protocols added to the enabled ones.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

	private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

	private final SSLSocketFactory delegate;

	public CustomSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make init use the platform defaults,
		// so certificate checking is the platform's usual one.
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableTls(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already open socket; autoClose decides whether closing the TLS socket
		// also closes s.
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Only protocols the socket supports are added; setEnabledProtocols throws for unknown ones.
	 */
	private Socket enableTls(Socket socket) {
		// A socket that is not an SSLSocket passes through unchanged.
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
			// The LinkedHashSet keeps the socket's existing order and drops duplicates, so a
			// protocol already enabled is not listed twice. With only TLSv1 enabled and both newer
			// versions supported, the result is TLSv1, TLSv1.1, TLSv1.2.
			Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
			for (String protocol : TLS_PROTOCOLS) {
				if (supported.contains(protocol)) {
					enabled.add(protocol);
				}
			}
			sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
		}
		return socket;
	}
}
