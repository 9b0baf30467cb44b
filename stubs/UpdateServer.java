/*
 * Stand-in for the update servers, which can't be had here: an HTTP proxy on loopback that answers
 * each request with the file in FOLDER named by the last segment of the request's path (404 when
 * there is none). Plain requests are answered directly, CONNECT tunnels over TLS with the key from
 * the standard javax.net.ssl.keyStore settings. The program reaches it through the JVM's proxy
 * settings (http.proxyHost, https.proxyHost, ...), so no URL in the code changes.
 *
 * java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASS stubs/UpdateServer.java PORT FOLDER
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class UpdateServer {

	public static void main(String[] args) throws IOException {
		Path folder = Path.of(args[1]);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.err.println("update server stand-in on " + server.getLocalSocketAddress() + ", serving " + folder);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket, folder)).start();
			}
		}
	}

	private static void serve(Socket socket, Path folder) {
		try (socket) {
			String[] request = readRequestLine(socket.getInputStream());
			if (request[0].equals("CONNECT")) {
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, null, true);
				String[] tunneled = readRequestLine(tls.getInputStream());
				answer(tls.getOutputStream(), "https://" + request[1] + tunneled[1], folder);
				tls.close();
			} else {
				answer(socket.getOutputStream(), request[1], folder);
			}
		} catch (IOException | RuntimeException ex) {
			System.err.println(ex);
		}
	}

	/** reads the request head up to its blank line; the method and target of its first line */
	private static String[] readRequestLine(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			head.write(b);
			if (b == '\n' && head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
				break;
			}
		}
		return head.toString(StandardCharsets.US_ASCII).split(" ", 3);
	}

	private static void answer(OutputStream out, String target, Path folder) throws IOException {
		String path = target.replaceFirst("[?#].*", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		Path file = folder.resolve(name);
		boolean found = Files.isRegularFile(file);
		byte[] body = found ? Files.readAllBytes(file) : "not found\n".getBytes(StandardCharsets.US_ASCII);
		System.err.println(target + " -> " + (found ? 200 : 404));
		out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}
}
