/*
 * Exercises the activity end to end against a ReleaseSite built from a temporary file, with
 * releases on 30 June, in July and on 1 August and July 2026 fixed as the current month. Before
 * each test the proxy is pointed at that server; each test then launches through Host, taps and
 * compares the table rows with literal strings.
 */
package com.nordetro.japgamerelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;

import kakaku.ReleaseSite;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JapGameReleasesActivityTest {

	/**
	 * Shared by every test: started once before them all and stopped after.
	 */
	static HttpServer site;

	/**
	 * The table as the activity shows it. The day is repeated on each release of that day,
	 * although the site writes it only once. A title is its name, three spaces and its tags with
	 * the platform last, as in "ベータ [3DS] [Best]" becoming "ベータ   [Best] [Nintendo 3DS]". An empty
	 * title or price shows as a no-break space.
	 */
	static final List<String> JULY = Arrays.asList(
			"4日(土) | Alpha   [PS4] | Maker B | 6,800円",
			"4日(土) | ベータ   [Best] [Nintendo 3DS] | Maker C | 3,000円",
			"5日(日) | \u00a0 | Maker D | \u00a0");

	@BeforeClass
	public static void startSite() throws Exception {
		Path releases = Files.createTempFile("releases", ".tsv");
		// The June and August rows lie just outside July, so prev and next each show exactly one
		// row; the 5 July row has an empty title and price.
		Files.write(releases, Arrays.asList(
				"2026-06-30\tPS3\tOld [PS3]\tMaker A\t2,000円",
				"2026-07-04\tPS4\tAlpha [PS4]\tMaker B\t6,800円",
				"2026-07-04\tNintendo 3DS\tベータ [3DS] [Best]\tMaker C\t3,000円",
				"2026-07-05\tPS4\t\tMaker D\t",
				"2026-08-01\tWii U\tNext [Wii U]\tMaker E\t4,000円"), StandardCharsets.UTF_8);
		// Port 0 takes any free port, and the fixed month keeps the expected rows independent of
		// the clock.
		site = ReleaseSite.start(releases, 0, YearMonth.of(2026, 7));
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	@Before
	public void pointAtSite() {
		// Runs before every test because the unreachable-site test moves the proxy to a closed
		// port.
		Host.proxy("localhost", String.valueOf(site.getAddress().getPort()));
	}

	@Test
	public void launchShowsTheCurrentMonthWithEmptyTitlesBlank() throws Exception {
		assertEquals(JULY, Host.rows(Host.launch()));
	}

	@Test
	public void prevShowsThePreviousMonth() throws Exception {
		JapGameReleasesActivity activity = Host.launch();
		Host.tap(activity, activity.btnPrev);
		assertEquals(Arrays.asList("30日(火) | Old   [PS3] | Maker A | 2,000円"), Host.rows(activity));
	}

	@Test
	public void nextShowsTheNextMonth() throws Exception {
		JapGameReleasesActivity activity = Host.launch();
		Host.tap(activity, activity.btnNext);
		assertEquals(Arrays.asList("1日(土) | Next   [Wii U] | Maker E | 4,000円"), Host.rows(activity));
	}

	@Test
	public void nowGoesBackToTheCurrentMonth() throws Exception {
		JapGameReleasesActivity activity = Host.launch();
		Host.tap(activity, activity.btnNext);
		Host.tap(activity, activity.btnNow);
		assertEquals(JULY, Host.rows(activity));
	}

	@Test
	public void filterShowsOnePlatformWithoutItsNameThenAllAgain() throws Exception {
		JapGameReleasesActivity activity = Host.launch();
		// Position 2 keeps only the PS4 rows and drops the platform tag from their titles; the
		// untitled 5 July row is PS4, so it stays.
		Host.filter(activity, 2);
		assertEquals(Arrays.asList("4日(土) | Alpha   | Maker B | 6,800円", "5日(日) | \u00a0 | Maker D | \u00a0"),
				Host.rows(activity));
		Host.filter(activity, 0);
		assertEquals(JULY, Host.rows(activity));
	}

	@Test
	public void openingATitleSearchesItsShiftJisNameUpToTheFirstBracket() throws Exception {
		// The expected search is the title before its first bracket, Shift_JIS percent-encoded,
		// with its three trailing spaces as plus signs.
		String search = Intent.ACTION_VIEW + " http://kakaku.com/search_results/%83%78%81%5B%83%5E+++";
		JapGameReleasesActivity activity = Host.launch();
		assertEquals(search, Host.open(activity, 1));
		// Position 8 leaves only the 3DS release, now row 0, and opening it must produce the same
		// search.
		Host.filter(activity, 8);
		assertEquals(search, Host.open(activity, 0));
	}

	@Test
	public void unreachableSiteShowsTheErrorAndTheNextLoadStartsClean() throws Exception {
		// Binding a free port and then closing it leaves a port with no listener, so the first
		// load fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			Host.proxy("localhost", String.valueOf(closed.getLocalPort()));
		}
		JapGameReleasesActivity activity = Host.launch();
		// A failed load leaves a single row holding errmsg and must not leave the dialog showing.
		assertEquals(Arrays.asList(activity.errmsg), Host.rows(activity));
		assertFalse(activity.dialog.isShowing());
		// This restores the proxy; the rows after Now must be exactly JULY, so the error row has
		// to be replaced, not kept above them.
		pointAtSite();
		Host.tap(activity, activity.btnNow);
		assertEquals(JULY, Host.rows(activity));
	}
}
