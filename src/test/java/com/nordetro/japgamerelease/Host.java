/*
 * Drives JapGameReleasesActivity under Robolectric by reaching into its fields. proxy sets the
 * connection target, and launch, tap and filter each start a load and then block in await. rows
 * and open read the result. Any call that starts a load must end in await, or rows may read the
 * table before the handler has updated it.
 */
package com.nordetro.japgamerelease;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, shared by the tests and Launch: points the proxy setting at the release site,
 * starts the activity as a phone would, taps, waits for each load and reads the table.
 */
class Host {

	/**
	 * These are JVM-wide system properties, so they apply to every later connection in the process
	 * until they are set again.
	 */
	static void proxy(String host, String port) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port);
	}

	static JapGameReleasesActivity launch() throws InterruptedException {
		// setup() takes the activity through create, start and resume, and its first load begins
		// there, so await is needed before any row is read.
		JapGameReleasesActivity activity = Robolectric.buildActivity(JapGameReleasesActivity.class).setup().get();
		await(activity);
		return activity;
	}

	static void tap(JapGameReleasesActivity activity, View button) throws InterruptedException {
		button.performClick();
		await(activity);
	}

	static void filter(JapGameReleasesActivity activity, int position) throws InterruptedException {
		// The position indexes the spinner's entries; the filter button tap that follows is what
		// reloads, and tap waits for it.
		activity.spin.setSelection(position);
		tap(activity, activity.btnFilter);
	}

	/** Waits for the worker thread, then lets the handler fill the table. */
	static void await(JapGameReleasesActivity activity) throws InterruptedException {
		// The join must come first, because it guarantees the worker has posted its result; idling
		// the looper earlier could drain the queue before that message exists.
		activity.thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each table row, its cells joined by " | ". */
	static List<String> rows(JapGameReleasesActivity activity) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < activity.tl.getChildCount(); i++) {
			// Every child of the table is assumed to be a TableRow and every cell a TextView; any
			// other view throws ClassCastException here.
			TableRow row = (TableRow) activity.tl.getChildAt(i);
			StringJoiner cells = new StringJoiner(" | ");
			for (int j = 0; j < row.getChildCount(); j++) {
				cells.add(((TextView) row.getChildAt(j)).getText());
			}
			rows.add(cells.toString());
		}
		return rows;
	}

	/** Taps the title of the shown row; the URI of the ACTION_VIEW intent it started, or the toast. */
	static String open(JapGameReleasesActivity activity, int row) {
		((TableRow) activity.tl.getChildAt(row)).getChildAt(1).performClick();
		// Returns null when the click started no activity, and consumes the intent otherwise, so
		// each call sees only the latest start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// With no intent the latest toast text is returned; otherwise the result is the action and
		// the data URI joined by one space.
		return intent == null ? ShadowToast.getTextOfLatestToast() : intent.getAction() + " " + intent.getDataString();
	}
}
