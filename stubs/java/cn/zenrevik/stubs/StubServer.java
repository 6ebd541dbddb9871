/*
 * Stand-in for the app's servers: the ringtone server (UrlManagerUtils), the music search server
 * (KwRingtonHelper.getSearch), the song address server (KwRingtonHelper.getMP3Url) and the song
 * files. One HTTP server on 127.0.0.1:80 answers from stubs/catalogue.txt; JDK only.
 */
package cn.zenrevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StubServer {
	/** The DES key of KwRingtonHelper's search query. */
	private static final byte[] SEARCH_KEY = "YOUR_KEY".getBytes(StandardCharsets.US_ASCII);
	/** MPEG-1 Layer III, 32 kbps, 48 kHz, mono: 96 bytes and 24 ms a frame. */
	private static final byte[] FRAME_HEADER = { (byte) 0xFF, (byte) 0xFB, 0x14, (byte) 0xC4 };
	private static final int FRAME_BYTES = 96;
	private static final int FRAME_MILLIS = 24;

	private static class Ring {
		int id, cat, duration, play, down, set;
		String name, date;
	}

	/** A special (专题) or a chart (榜单). */
	private static class Group {
		String id, name, info, time;
		int color;
		List<Ring> rings = new ArrayList<Ring>();
	}

	private static class Song {
		String id, name, artist, tag;
		int duration;
	}

	private static HttpServer sServer;
	private static final Map<Integer, Ring> sRings = new LinkedHashMap<Integer, Ring>();
	private static final List<Group> sSpecials = new ArrayList<Group>();
	private static final List<Group> sCharts = new ArrayList<Group>();
	private static final List<String> sHotKeys = new ArrayList<String>();
	private static final Map<String, Song> sSongs = new LinkedHashMap<String, Song>();

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (sServer != null || System.getProperty("stubserver.running") != null) {
			return;
		}
		try {
			load();
			// Listens where stubs/hosts points the app's host names (127.0.0.1).
			sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("bell.zenrevik.cn"), 80), 0);
			sServer.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			sServer.createContext("/", StubServer::handle);
			sServer.start();
			// Another class loader (a second Robolectric sandbox) sees the server as running.
			System.setProperty("stubserver.running", "true");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Silent MPEG-1 Layer III audio of about the given length (whole 24 ms frames, at least one). */
	public static byte[] mp3(int millis) {
		int frames = frames(millis);
		byte[] data = new byte[frames * FRAME_BYTES];
		for (int i = 0; i < frames; i++) {
			System.arraycopy(FRAME_HEADER, 0, data, i * FRAME_BYTES, FRAME_HEADER.length);
		}
		return data;
	}

	private static int frames(int millis) {
		return Math.max(1, Math.round(millis / (float) FRAME_MILLIS));
	}

	private static void load() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/catalogue.txt"), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			if (f[0].equals("R")) {
				Ring r = new Ring();
				r.id = Integer.parseInt(f[1]);
				r.name = f[2];
				r.cat = Integer.parseInt(f[3]);
				r.duration = Integer.parseInt(f[4]);
				r.play = Integer.parseInt(f[5]);
				r.down = Integer.parseInt(f[6]);
				r.set = Integer.parseInt(f[7]);
				r.date = f[8];
				sRings.put(r.id, r);
			} else if (f[0].equals("S")) {
				Group g = group(f[1], f[2], f[6]);
				g.info = f[3];
				g.time = f[4];
				g.color = Integer.parseInt(f[5], 16);
				sSpecials.add(g);
			} else if (f[0].equals("B")) {
				sCharts.add(group(f[1], f[2], f[3]));
			} else if (f[0].equals("K")) {
				sHotKeys.add(f[1]);
			} else if (f[0].equals("M")) {
				Song s = new Song();
				s.id = f[1];
				s.name = f[2];
				s.artist = f[3];
				s.duration = Integer.parseInt(f[4]);
				s.tag = f[5];
				sSongs.put(s.id, s);
			}
		}
	}

	private static Group group(String id, String name, String ringIds) {
		Group g = new Group();
		g.id = id;
		g.name = name;
		for (String ringId : ringIds.split(",")) {
			g.rings.add(sRings.get(Integer.valueOf(ringId)));
		}
		return g;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			byte[] body = null;
			String type = "application/json; charset=utf-8";
			if (path.endsWith("/BellServlet")) {
				body = utf8(bell(q, base));
			} else if (path.startsWith("/bell/ring/")) {
				Ring r = sRings.get(id(path));
				body = r == null ? null : mp3(r.duration * 1000);
				type = "audio/mpeg";
			} else if (path.startsWith("/bell/pic/")) {
				Group g = find(sSpecials, String.valueOf(id(path)));
				body = g == null ? null : png(g.color);
				type = "image/png";
			} else if (path.endsWith("/ksong.s")) {
				body = utf8(searchSongs(params(decrypt(q.get("q")))));
				type = "text/plain; charset=utf-8";
			} else if (path.endsWith("/anti.s")) {
				Song s = sSongs.get(String.valueOf(q.get("rid")).replace("MUSIC_", ""));
				body = utf8(s == null ? "{\"mp3base\":\"\",\"mp3url\":\"\"}"
						: "{\"mp3base\":\"" + base + "/song/\",\"mp3url\":\"" + s.id + ".mp3\"}");
			} else if (path.startsWith("/song/")) {
				Song s = sSongs.get(String.valueOf(id(path)));
				body = s == null ? null : mp3(s.duration * 1000);
				type = "audio/mpeg";
			}
			if (body == null) {
				reply(ex, 404, "text/plain", utf8("not found"));
			} else {
				reply(ex, 200, type, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", utf8(String.valueOf(e)));
		}
	}

	/** gzip when the request accepts it, plain bytes otherwise; Content-Length in both cases. */
	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(body);
			}
			body = out.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** The ringtone server: one answer for each act that UrlManagerUtils builds. */
	private static synchronized String bell(Map<String, String> q, String base) {
		String act = String.valueOf(q.get("act"));
		int pn = num(q.get("pn"), 1);
		int ps = num(q.get("ps"), 50);
		List<Ring> all = new ArrayList<Ring>(sRings.values());
		Comparator<Ring> hot = Comparator.comparingInt((Ring r) -> -r.play).thenComparingInt(r -> r.id);
		Comparator<Ring> latest = Comparator.comparing((Ring r) -> r.date).thenComparingInt(r -> r.id).reversed();
		Comparator<Ring> downloads = Comparator.comparingInt((Ring r) -> -r.down).thenComparingInt(r -> r.id);
		switch (act) {
		case "hotlist":
			return page(sorted(all, hot), pn, ps, base);
		case "newlist":
			return page(sorted(all, latest), pn, ps, base);
		case "sublist": {
			int cat = num(q.get("pid"), 0);
			List<Ring> rings = all.stream().filter(r -> r.cat == cat).collect(Collectors.toList());
			return page(sorted(rings, "new".equals(q.get("type")) ? latest : hot), pn, ps, base);
		}
		case "search": {
			String key = String.valueOf(q.get("key")).toLowerCase();
			return page(all.stream().filter(r -> r.name.toLowerCase().contains(key)).collect(Collectors.toList()), pn, ps, base);
		}
		case "p_b_list": {
			Group chart = find(sCharts, q.get("bid"));
			return page(chart == null ? new ArrayList<Ring>() : chart.rings, pn, ps, base);
		}
		case "p_c_list": {
			Group special = find(sSpecials, q.get("bid"));
			return page(special == null ? new ArrayList<Ring>() : special.rings, pn, ps, base);
		}
		case "bang_list": {
			String id = String.valueOf(q.get("id"));
			List<Ring> rings = id.equals("1") ? sorted(all, downloads) : id.equals("2") ? sorted(all, hot) : new ArrayList<Ring>();
			return page(rings, pn, ps, base);
		}
		case "bang_info":
			return "{\"ret\":200,\"dlist\":" + rings(sorted(all, downloads), 1, 3, base)
					+ ",\"llist\":" + rings(sorted(all, hot), 1, 3, base) + "}";
		case "p_b_info":
			return "{\"ret\":200,\"list\":[" + sCharts.stream().map(g -> "{\"id\":" + g.id + ",\"name\":" + str(g.name)
					+ ",\"list\":" + rings(g.rings, 1, 3, base) + "}").collect(Collectors.joining(",")) + "]}";
		case "p_c_info": {
			List<Group> specials = new ArrayList<Group>(sSpecials);
			specials.sort(Comparator.comparing((Group g) -> g.time).reversed());
			return "{\"ret\":200,\"list\":[" + specials.stream().skip(Math.max(0, (pn - 1) * ps)).limit(ps)
					.map(g -> "{\"id\":" + str(g.id) + ",\"name\":" + str(g.name) + ",\"info\":" + str(g.info)
							+ ",\"pic\":" + str(base + "/bell/pic/" + g.id + ".png") + ",\"time\":" + str(g.time) + "}")
					.collect(Collectors.joining(",")) + "],\"totalcount\":" + specials.size() + "}";
		}
		case "hotkey":
			return "{\"ret\":200,\"list\":[" + sHotKeys.stream().map(k -> "{\"key\":" + str(k) + "}")
					.collect(Collectors.joining(",")) + "]}";
		case "addview": {
			// relid 1 counts a play, 2 a set, 3 a download.
			Ring r = sRings.get(num(q.get("id"), 0));
			if (r == null) {
				return "{\"ret\":404}";
			}
			String relid = String.valueOf(q.get("relid"));
			if (relid.equals("1")) {
				r.play++;
			} else if (relid.equals("2")) {
				r.set++;
			} else if (relid.equals("3")) {
				r.down++;
			}
			return "{\"ret\":200}";
		}
		default:
			return null;
		}
	}

	private static List<Ring> sorted(List<Ring> rings, Comparator<Ring> order) {
		List<Ring> list = new ArrayList<Ring>(rings);
		list.sort(order);
		return list;
	}

	/** A page of ringtones under "list" with the whole count under "totalcount"; pages count from 1. */
	private static String page(List<Ring> rings, int pn, int ps, String base) {
		return "{\"ret\":200,\"list\":" + rings(rings, pn, ps, base) + ",\"totalcount\":" + rings.size() + "}";
	}

	private static String rings(List<Ring> rings, int pn, int ps, String base) {
		int from = Math.max(0, (pn - 1) * ps);
		return "[" + rings.stream().skip(from).limit(ps).map(r -> "{\"id\":" + r.id + ",\"name\":" + str(r.name)
				+ ",\"size\":" + frames(r.duration * 1000) * FRAME_BYTES + ",\"playcnt\":" + r.play + ",\"url\":"
				+ str(base + "/bell/ring/" + r.id + ".mp3") + ",\"duration\":" + r.duration + "}")
				.collect(Collectors.joining(",")) + "]";
	}

	/**
	 * The music search answer that KwCustomRingtoneLoader.splitSearchParams reads: blocks split by a
	 * blank line (CRLF), a header whose second line is TOTAL=n, then one block a song; pages count
	 * from 0.
	 */
	private static String searchSongs(Map<String, String> q) {
		String word = String.valueOf(q.get("all")).toLowerCase();
		int pn = num(q.get("pn"), 0);
		int rn = num(q.get("rn"), 50);
		List<Song> found = sSongs.values().stream().filter(s -> s.name.toLowerCase().contains(word)
				|| s.artist.toLowerCase().contains(word)).collect(Collectors.toList());
		List<Song> shown = found.stream().skip(Math.max(0, pn * rn)).limit(rn).collect(Collectors.toList());
		StringBuilder sb = new StringBuilder("HITNUM=" + shown.size() + "\r\nTOTAL=" + found.size()
				+ "\r\nPN=" + pn + "\r\nRN=" + rn);
		for (Song s : shown) {
			sb.append("\r\n\r\nSONGNAME=").append(s.name).append("\r\nARTIST=").append(s.artist)
					.append("\r\nMUSICRID=MUSIC_").append(s.id).append("\r\nDURATION=").append(s.duration)
					.append("\r\nTAG=").append(s.tag).append("\r\nFORMATS=MP3128");
		}
		return sb.toString();
	}

	/** The q parameter of the search URL: Base64 of DES/ECB/PKCS5Padding with SEARCH_KEY. */
	public static String decrypt(String q) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SEARCH_KEY, "DES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(q)), StandardCharsets.UTF_8);
	}

	private static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 120, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static Group find(List<Group> groups, String id) {
		for (Group g : groups) {
			if (g.id.equals(id)) {
				return g;
			}
		}
		return null;
	}

	/** The number in a file path's last segment, e.g. /bell/ring/1001.mp3 gives 1001. */
	private static int id(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		return num(name.contains(".") ? name.substring(0, name.indexOf('.')) : name, 0);
	}

	private static int num(String text, int def) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String str(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static byte[] utf8(String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}
}
