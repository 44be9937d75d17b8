// Stand-in for the news server, which can't be had here: a small HTTP server on the JDK's own
// com.sun.net.httpserver that answers the app's four requests from a news file (berita.txt, one item
// a line: id_berita|kategori|published|gambar|video|text) and a pictures folder (gambar/), both read
// on each request. Start: java stubs/NewsServer.java PORT [FOLDER]   (FOLDER defaults to stubs)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsServer {

	public final List<String> devices = Collections.synchronizedList(new ArrayList<>());
	private final File folder;
	private final HttpServer server;

	public NewsServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/apps/muat_data_berita.php", ex -> send(ex, xml(news(), -1)));
		server.createContext("/apps/update_data_berita.php", ex -> {
			List<String[]> items = news();
			Collections.reverse(items);
			send(ex, xml(items, Integer.parseInt(query(ex, "last_id"))));
		});
		server.createContext("/apps/register_device.php", ex -> {
			String id = query(ex, "id_device");
			devices.add(id);
			System.out.println("device registered: " + id);
			send(ex, "ok".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/gambar/berita/", ex -> {
			File picture = new File(folder, "gambar/" + new File(ex.getRequestURI().getPath()).getName());
			if (picture.isFile())
				send(ex, Files.readAllBytes(picture.toPath()));
			else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// the items of the news file, newest (highest id) first
	private List<String[]> news() throws IOException {
		List<String[]> items = new ArrayList<>();
		for (String line : Files.readAllLines(new File(folder, "berita.txt").toPath(), StandardCharsets.UTF_8))
			if (!line.isBlank())
				items.add(line.split("\\|", 6));
		items.sort((a, b) -> Integer.parseInt(b[0].trim()) - Integer.parseInt(a[0].trim()));
		return items;
	}

	// the items whose id is above lastId, in the given order
	private static byte[] xml(List<String[]> items, int lastId) {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
		for (String[] item : items) {
			if (Integer.parseInt(item[0].trim()) <= lastId)
				continue;
			out.append("<berita id_berita=\"").append(escape(item[0].trim()))
					.append("\" kategori=\"").append(escape(item[1]))
					.append("\" published=\"").append(escape(item[2]))
					.append("\" gambar=\"").append(escape(item[3]))
					.append("\" video=\"").append(escape(item[4]))
					.append("\">").append(escape(item.length > 5 ? item[5] : "")).append("</berita>\n");
		}
		return out.append("</data>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String query(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		return "";
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		NewsServer server = new NewsServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs"));
		System.out.println("news server stand-in on http://127.0.0.1:" + server.port());
	}
}
