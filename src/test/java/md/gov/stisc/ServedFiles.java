/*
 * Serves test files from a MockWebServer, picking each by the request target's last path segment
 * and recording every name asked for, so tests can check both what was fetched and what never was.
 */
package md.gov.stisc;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * The update servers for the tests, reached as a proxy: each file by the last segment of the
 * request's path, 404 for the rest; a CONNECT tunnel turns to TLS.
 */
final class ServedFiles extends Dispatcher {

	/** "test setup", its size and BLAKE3 */
	static final byte[] SETUP = "test setup".getBytes(StandardCharsets.US_ASCII);
	static final String SETUP_B3SUM = "9daf5d870ccf95b63fa6c6430332305fe6526654ddf596fef776cc49181f5905";

	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final List<String> requested = new CopyOnWriteArrayList<>();

	/** where the server tunnels, TLS starts after the CONNECT request */
	@Override
	public MockResponse peek() {
		return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		// A CONNECT gets an empty 200 and isn't recorded; the request that follows inside the
		// tunnel comes through dispatch again.
		if (request.getMethod().equals("CONNECT")) {
			return new MockResponse();
		}
		// For a proxied request the target is an absolute URL, and inside a tunnel it is a path;
		// either way the text after the last slash names the file, so a query string would stay
		// part of the name.
		String target = request.getRequestLine().split(" ")[1];
		String name = target.substring(target.lastIndexOf('/') + 1);
		requested.add(name);
		byte[] body = files.get(name);
		return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(body));
	}

	/** serves a manifest whose one rule gives the setup of that name and timestamp to os.name values matching osName */
	void manifest(String fileName, long timestamp, String osName) {
		// Replaces any earlier manifest; size and b3sum always describe SETUP, whatever fileName
		// is given, and osName goes into a TOML basic string, where backslashes are escapes.
		files.put("moldsign-version.toml", ("""
				[item.setup]
				filename = "%s"
				size = %d
				b3sum = "%s"
				version = "2.5.0"
				timestamp = %d

				[[rule]]
				item = "setup"
				conditions = [{ field = "os_name", value = "%s" }]
				""").formatted(fileName, SETUP.length, SETUP_B3SUM, timestamp, osName).getBytes(StandardCharsets.UTF_8));
	}
}
