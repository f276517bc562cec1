/*
 * Drives the app from the command line as one Robolectric test. start builds the activity, then
 * dispatches each step to helpers that search the top window, tap, type or wait. Between steps,
 * settle alternates real sleeps with advancing the paused main looper, so that work from
 * background threads lands; show then dumps the visible texts and a PNG. The toasts count is the
 * only state carried across steps, so each toast is printed once.
 */
package net.ralrovo.market;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here, as the README says: builds MainActivity, lets the main
 * looper run, then hands it the user's input (-Dinput, steps split by ';': "page N", "tap TEXT",
 * "type ID TEXT", "wait SECONDS"). After the start and after each step it prints the texts of the top
 * window and saves it as target/screen-N.png. -Ddata_store points the app at the data_store server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * How many toasts show has already reported.
	 */
	private int toasts = 0;

	@Test
	public void start() throws Exception {
		// Set before the activity is built, so every request goes to the given server.
		if (System.getProperty("data_store") != null)
			Keys.DataStore = System.getProperty("data_store");
		Robolectric.buildActivity(MainActivity.class).setup();
		settle(1);
		show(0, "start");
		// With no input the split yields one empty step, which is skipped, so only the start
		// screen is shown.
		String[] steps = System.getProperty("input", "").split(";");
		for (int i = 0; i < steps.length; i++) {
			String step = steps[i].trim();
			if (step.isEmpty())
				continue;
			String[] words = step.split(" ", 2);
			String arg = words.length > 1 ? words[1] : "";
			// The split keeps everything after the first word, so "tap 中国 联通" searches for the
			// whole text. page switches the first ViewPager without animation, and "wait 3" runs
			// 30 ticks of 100 ms.
			if (words[0].equals("page"))
				((ViewPager) find(top(), ViewPager.class, null)).setCurrentItem(Integer.parseInt(arg), false);
			else if (words[0].equals("tap"))
				tap(find(top(), TextView.class, arg));
			else if (words[0].equals("type"))
				type(arg.split(" ")[0], arg.split(" ")[1]);
			else if (words[0].equals("wait"))
				settle(Integer.parseInt(arg) * 10);
			// Every step, including an unknown word, gets another second here, so "wait 3" takes
			// about 4 s in all.
			settle(10);
			show(i + 1, step);
		}
	}

	/**
	 * The root added last is chosen, so an open dialog is searched before the activity beneath it.
	 */
	private static View top() {
		String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
		return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
	}

	/** Lets background threads answer and the main looper run their messages, for ticks of 100 ms. */
	private static void settle(int ticks) throws InterruptedException {
		// Each tick advances the main looper's clock 100 ms and sleeps 100 ms of real time, so
		// worker threads progress while their posted messages get run; the last idle runs whatever
		// is already due.
		for (int i = 0; i < ticks; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The first view on screen of that type whose text is TEXT, or else holds it. */
	private static View find(View root, Class<?> type, String text) {
		View found = null;
		for (View view : all(root)) {
			// Hidden views and the pager's off-screen pages are skipped.
			if (!type.isInstance(view) || !onScreen(view))
				continue;
			String shown = view instanceof TextView ? ((TextView) view).getText().toString() : "";
			if (text == null || shown.equals(text))
				return view;
			if (found == null && shown.contains(text))
				found = view;
		}
		if (found == null)
			throw new IllegalArgumentException("nothing shows " + text);
		return found;
	}

	private static boolean onScreen(View view) {
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	/**
	 * Pre-order, parents before children, so searches meet views in layout order.
	 */
	private static List<View> all(View view) {
		List<View> views = new ArrayList<View>();
		views.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views.addAll(all(((ViewGroup) view).getChildAt(i)));
		return views;
	}

	/** Taps as a finger would: the first clickable view from the text up, or the grid cell that holds it. */
	private static void tap(View view) {
		// Each level is checked for a grid parent first and clickability second, so a clickable
		// view inside a cell takes the tap before the cell does.
		for (View child = view; child != null; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> grid = (AdapterView<?>) child.getParent();
				int position = grid.getPositionForView(child);
				grid.performItemClick(child, position, grid.getItemIdAtPosition(position));
				return;
			}
			if (child.isClickable()) {
				child.performClick();
				return;
			}
			// The top view's parent is not a View, so the walk stops here before the cast would
			// fail.
			if (!(child.getParent() instanceof View))
				break;
		}
		throw new IllegalArgumentException("nothing to tap");
	}

	/** Types one key at a time into the field with that id. */
	private static void type(String id, String keys) {
		// The id is resolved by name in the app's package, for example "charge_phone".
		View root = top();
		EditText field = (EditText) root.findViewById(root.getResources().getIdentifier(id, "id",
				"net.ralrovo.market"));
		field.requestFocus();
		// Appending one key at a time makes the field's listeners run after every key, as typing
		// would.
		for (char key : keys.toCharArray())
			field.append(String.valueOf(key));
	}

	private void show(int n, String step) throws Exception {
		System.out.println("== " + n + ": " + step);
		// A toast is printed only when the count has grown since the last snapshot.
		if (toasts < ShadowToast.shownToastCount())
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		View root = top();
		for (View view : all(root)) {
			if (!(view instanceof TextView) || !onScreen(view))
				continue;
			TextView text = (TextView) view;
			String line = text.getText().toString();
			if (view instanceof EditText)
				line = "[" + root.getResources().getResourceEntryName(view.getId()) + "] " + line + " ("
						+ text.getHint() + ")";
			else if (view instanceof CompoundButton)
				line = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + line;
			if (!line.isEmpty())
				System.out.println("  " + line.replace('\n', ' '));
		}
		// The window is drawn at its laid-out size; the target directory must already exist for
		// the file to open.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen-" + n + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
