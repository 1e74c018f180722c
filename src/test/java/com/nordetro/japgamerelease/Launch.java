/*
 * A single test method that only drives the app: it asserts nothing, so it passes whatever the app
 * shows, and it takes all its input from system properties.
 */
package com.nordetro.japgamerelease;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.time.YearMonth;

import kakaku.ReleaseSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric, its host here, against the release-site stand-in (or
 * -Dsite=HOST:PORT), printing the table after each load and then after each tap of -Dtaps.
 * mvn -q test -Dtest=Launch [-Dmonth=yyyyMM] [-Dreleases=FILE] [-Dtaps="prev next now filter=N open=N"]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		String site = System.getProperty("site");
		HttpServer server = null;
		// A server is started only when no site is given, and only a server started here is
		// stopped at the end; a null month makes the site use the clock's month.
		if (site == null) {
			String month = System.getProperty("month");
			server = ReleaseSite.start(Paths.get(System.getProperty("releases", "stubs/site/releases.tsv")), 0,
					month == null ? null : YearMonth.parse(month, ReleaseSite.MONTH));
			site = "localhost:" + server.getAddress().getPort();
		}
		// site must be HOST:PORT; a value with no colon throws ArrayIndexOutOfBoundsException at
		// index 1.
		Host.proxy(site.split(":")[0], site.split(":")[1]);
		JapGameReleasesActivity activity = Host.launch();
		print("start", activity);
		// With no taps the property is empty and split gives one empty word, which reaches the
		// final else and is skipped without printing.
		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			String[] words = tap.split("=");
			if (words[0].equals("prev")) {
				Host.tap(activity, activity.btnPrev);
			} else if (words[0].equals("next")) {
				Host.tap(activity, activity.btnNext);
			} else if (words[0].equals("now")) {
				Host.tap(activity, activity.btnNow);
			} else if (words[0].equals("filter")) {
				// filter and open need "=N"; a bare word throws ArrayIndexOutOfBoundsException at
				// words[1].
				Host.filter(activity, Integer.parseInt(words[1]));
			} else if (words[0].equals("open")) {
				// open prints the intent or toast text and skips the table print below.
				System.out.println("== " + tap + "\n" + Host.open(activity, Integer.parseInt(words[1])));
				continue;
			} else {
				continue;
			}
			print(tap, activity);
		}
		if (server != null) {
			server.stop(0);
		}
	}

	static void print(String step, JapGameReleasesActivity activity) {
		System.out.println("== " + step);
		for (String row : Host.rows(activity)) {
			System.out.println(row);
		}
	}
}
