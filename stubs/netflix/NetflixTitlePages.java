/*
 * Stand-in for Netflix's public title pages, which can't be reached from these machines. It is the
 * programs' HTTPS proxy: it answers the CONNECT that the JVM sends, then speaks TLS on the same
 * socket as www.netflix.com with the self-signed certificate in netflix.p12, and answers
 * GET /es/title/<code> with <pages folder>/<code>.html, or 404 when there is no such file.
 *
 * Run from the project's root: java stubs/netflix/NetflixTitlePages.java <port> <pages folder>
 */
package netflix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class NetflixTitlePages {

	public static void main(String[] args) throws Exception {
		serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1")), new File(args[1]));
	}

	/**
	 * Serves each connection that the server socket accepts, one at a time, until it is closed.
	 * The keystore is the programs' trust store too, so its path and password are read from the
	 * trust store settings when they are set.
	 */
	public static void serve(ServerSocket server, File pages) throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/netflix/netflix.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		SSLSocketFactory tls = context.getSocketFactory();
		while (!server.isClosed()) {
			try (Socket proxy = server.accept()) {
				readHead(proxy.getInputStream());
				proxy.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
				SSLSocket socket = (SSLSocket) tls.createSocket(proxy, null, proxy.getPort(), false);
				socket.setUseClientMode(false);
				String[] request = readHead(socket.getInputStream()).split(" ");
				File page = new File(pages, request[1].replaceFirst("^/es/title/", "") + ".html");
				OutputStream out = socket.getOutputStream();
				if (request[1].startsWith("/es/title/") && page.isFile()) {
					byte[] body = Files.readAllBytes(page.toPath());
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length
							+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
					out.write(body);
				} else {
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				}
				out.flush();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Reads a request's line and headers, up to the blank line that ends them. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			if (head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				break;
			}
		}
		return head.toString("ISO-8859-1");
	}
}
