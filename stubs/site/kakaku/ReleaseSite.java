// Stand-in for the release site, which no machine here reaches: a small HTTP server that builds
// each month's release page from a UTF-8 tab-separated file, one release a line (date yyyy-MM-dd,
// platform, title, maker, price). It answers plain and proxy requests alike.
// Run: java stubs/site/kakaku/ReleaseSite.java FILE PORT [yyyyMM of the current month]
package kakaku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ReleaseSite {

	public static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
	static final String PATH = "/game/release/";
	static final String WEEKDAYS = "月火水木金土日";

	/** Serves the releases on the loopback port (0: a free one); now null means the clock's month. */
	public static HttpServer start(Path releases, int port, YearMonth now) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(releases, StandardCharsets.UTF_8)) {
			if (!line.isBlank()) {
				rows.add(Arrays.copyOf(line.split("\t", -1), 5));
			}
		}
		rows.sort(Comparator.comparing(r -> r[0]));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> answer(exchange, rows, now == null ? YearMonth.now() : now));
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, List<String[]> rows, YearMonth now) throws IOException {
		String rest = exchange.getRequestURI().getPath().substring(PATH.length()).replace("/", "");
		YearMonth month;
		try {
			month = rest.isEmpty() ? now : YearMonth.parse(rest, MONTH);
		} catch (DateTimeParseException e) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
		StringBuilder page = new StringBuilder("<html><body>\n<p class=\"backMonth\"><a href=\"")
				.append(link).append(month.minusMonths(1).format(MONTH)).append("/\">前月</a></p>\n")
				.append("<p class=\"nextMonth\"><a href=\"").append(link)
				.append(month.plusMonths(1).format(MONTH)).append("/\">翌月</a></p>\n<table id=\"titleSche\">\n");
		String last = "";
		for (String[] r : rows) {
			LocalDate date = LocalDate.parse(r[0]);
			if (!YearMonth.from(date).equals(month)) {
				continue;
			}
			page.append("<tr>");
			if (!r[0].equals(last)) {
				DayOfWeek weekday = date.getDayOfWeek();
				String kind = weekday == DayOfWeek.SATURDAY ? "sat" : weekday == DayOfWeek.SUNDAY ? "sun" : "weekly";
				page.append("<td class=\"").append(kind).append("\">").append(date.getDayOfMonth())
						.append("日(").append(WEEKDAYS.charAt(weekday.ordinal())).append(")</td>");
				last = r[0];
			}
			page.append("<td class=\"gameCategory\"><img alt=\"").append(escape(r[1])).append("\"></td>")
					.append("<td class=\"gameTitle\">").append(cell(r[2])).append("</td>")
					.append("<td class=\"gameProduct\">").append(cell(r[3])).append("</td>")
					.append("<td class=\"gamePrice\">").append(cell(r[4])).append("</td></tr>\n");
		}
		byte[] body = page.append("</table>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static String cell(String text) {
		return text == null || text.isEmpty() ? "&nbsp;" : escape(text);
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]),
				args.length > 2 ? YearMonth.parse(args[2], MONTH) : null);
		System.out.println("Release site on http://localhost:" + server.getAddress().getPort() + PATH);
	}
}
