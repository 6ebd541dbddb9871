/*
 * Test helpers that read and tap a live view tree the way a user does. find walks the visible
 * views depth-first by text. await, page and list poll with Host.waitFor until the screen reaches
 * a state. cell, tapItem, row and pick move between ListView children, adapter positions and
 * Ringtone items. Callers usually chain page, list, pick and row, and pick and row only see rows
 * that are laid out between the first and last visible positions.
 */
package cn.zenrevik.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.kwringtone.R;

import java.util.function.Predicate;

import org.robolectric.shadows.ShadowAlertDialog;

/** Reads and taps the screen as a user would. */
public class Screens {

	/** The first shown TextView under root whose text is text, or null. */
	public static TextView find(View root, String text) {
		// A hidden or gone view ends the search for its whole subtree, so text on a hidden tab or
		// page is not found.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		// Children are searched in index order, so the first match of a pre-order, depth-first
		// walk wins.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits until the activity shows text, and gives its view. */
	public static TextView await(Activity activity, String text) {
		// A one-element array lets the lambda hand the found view out, since a captured local
		// cannot be assigned.
		TextView[] found = new TextView[1];
		assertTrue("shows " + text, Host.waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null));
		return found[0];
	}

	/** The row or cell of the AdapterView that holds view. */
	public static View cell(View view) {
		// Climbs until the view's parent is an AdapterView; a view that is not inside one fails
		// with an exception instead of returning null.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Taps the row or cell that holds view. */
	public static void tapItem(View view) {
		View cell = cell(view);
		AdapterView<?> list = (AdapterView<?>) cell.getParent();
		int position = list.getPositionForView(cell);
		// Goes through the list's item click listener with the adapter position and id, as a real
		// tap on the row would.
		list.performItemClick(cell, position, list.getItemIdAtPosition(position));
	}

	/** Long-presses view and chooses the context menu's item of the given title. */
	public static void longPressMenu(View view, String title) {
		view.performLongClick();
		// The long press must have shown an AlertDialog whose list items are MenuItem objects; the
		// latest one shown is used.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The view of a swipe-tab page's list of the given kind (hottest, latest). */
	public static View page(Fragment swipeTabs, RequestItem.Type kind) {
		View[] page = new View[1];
		assertTrue(kind.toString(), Host.waitFor(() -> {
			// Every child fragment is checked on each poll and the last match is kept; a matching
			// fragment with no view yet leaves the slot null, so polling goes on.
			for (Fragment f : swipeTabs.getChildFragmentManager().getFragments()) {
				// Assumes every child fragment carries a RequestItem under request in its
				// arguments.
				if (((RequestItem) f.getArguments().getSerializable("request")).SubType == kind) {
					page[0] = f.getView();
				}
			}
			return page[0] != null;
		}));
		return page[0];
	}

	/** The ringtone list of a page, once it shows rows. */
	public static ListView list(View page) {
		ListView list = (ListView) page.findViewById(R.id.listview_ringtone);
		// More than one child is taken to mean that rows have arrived.
		assertTrue(Host.waitFor(() -> list.getChildCount() > 1));
		return list;
	}

	/** The first shown ringtone that matches. */
	public static Ringtone pick(ListView list, Predicate<Ringtone> match) {
		// Only laid-out positions are tried, and items that are not Ringtone, such as extra rows,
		// are skipped.
		for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
			if (list.getItemAtPosition(i) instanceof Ringtone && match.test((Ringtone) list.getItemAtPosition(i))) {
				return (Ringtone) list.getItemAtPosition(i);
			}
		}
		throw new AssertionError("no such row");
	}

	/** The shown row of ring. */
	public static View row(ListView list, Ringtone ring) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i sits at the first visible position plus i, and items are compared by
			// identity, so ring must be the adapter's own object, as pick returns.
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == ring) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + ring.Name);
	}
}
