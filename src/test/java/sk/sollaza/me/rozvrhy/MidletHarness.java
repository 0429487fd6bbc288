/*
 * Boots the ViewingApp MIDlet in a headless MicroEmulator with in-memory record storage and drives
 * it as a user would, by selecting list entries and sending commands and key presses straight to
 * the app. Before each test the "roz" store is emptied and startApp is called again. Every
 * navigation helper first waits for the expected screen, so steps follow the order in which the
 * app shows its screens. The read helpers turn lists, forms and the grid into string lists that
 * tests compare.
 */
package sk.sollaza.me.rozvrhy;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Cell;
import unnamed.TableCanvas;

/** Spustí Rozvrhy v MicroEmulatore (headless) a ovláda ich ako používateľ. */
public abstract class MidletHarness {
	/**
	 * Static so every test reuses the one launched instance instead of booting the emulator again.
	 */
	static ViewingApp app;

	/** Každý test začína čerstvým štartom MIDletu s prázdnym úložiskom "roz". */
	@Before
	public void restart() throws Exception {
		// The emulator is launched only when no ViewingApp is current, as on the first test or
		// after a test has ended the MIDlet with EXIT.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof ViewingApp)) {
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", ViewingApp.class.getName() });
			app = (ViewingApp) MIDletBridge.getCurrentMIDlet();
			waitFor(app.mainMenu);
		}
		// Clearing must come before startApp, because startup reads its settings from this store.
		clearStore();
		restartApp();
	}

	/** Zmaže záznamy z "roz" (úložisko samo ostáva otvorené, keď loadConfig zlyhá). */
	static void clearStore() throws Exception {
		RecordStore store = RecordStore.openRecordStore("roz", true);
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		while (records.hasNextElement()) {
			store.deleteRecord(records.nextRecordId());
		}
		store.closeRecordStore();
	}

	static void restartApp() throws Exception {
		app.startApp();
		waitFor(app.mainMenu);
	}

	static void waitFor(Displayable expected) throws InterruptedException {
		// Screen changes arrive asynchronously, so this polls every 50 ms for up to 100 rounds,
		// about five seconds; assertSame then fails with the screen actually shown.
		for (int i = 0; i < 100 && Display.getDisplay(app).getCurrent() != expected; ++i) {
			Thread.sleep(50);
		}
		assertSame(expected, Display.getDisplay(app).getCurrent());
	}

	static void choose(List list, int index) throws InterruptedException {
		waitFor(list);
		// Selecting and then sending SELECT_COMMAND reproduces what a user's choice on the list
		// delivers to commandAction.
		list.setSelectedIndex(index, true);
		app.commandAction(List.SELECT_COMMAND, list);
	}

	static void choose(List list, String entry) throws InterruptedException {
		int index = entries(list).indexOf(entry);
		// The message lists the real entries, so a renamed item shows up at once.
		assertTrue(entry + " in " + entries(list), index >= 0);
		choose(list, index);
	}

	static void openClassGrid(String name) throws InterruptedException {
		choose(app.mainMenu, "Triedy");
		choose(app.classList, name);
		waitFor(app.timetableCanvas);
	}

	static void command(Displayable screen, int type) {
		// Label and priority are placeholders; the app is expected to react to the command type,
		// such as BACK or SCREEN.
		app.commandAction(new Command("", type, 1), screen);
	}

	static java.util.List<String> entries(List list) {
		java.util.List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.size(); ++i) {
			entries.add(list.getString(i));
		}
		return entries;
	}

	/** Textové riadky formulára (ikony vynechané). */
	static java.util.List<String> lines(Form form) {
		// Item texts are joined and then split on newlines, so one StringItem may yield several
		// lines.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); ++i) {
			if (form.get(i) instanceof StringItem) {
				text.append(((StringItem) form.get(i)).getText());
			}
		}
		java.util.List<String> lines = new ArrayList<String>();
		Collections.addAll(lines, text.toString().split("\n"));
		return lines;
	}

	/** Políčka mriežky: "deň stĺpec+dĺžka popis pruhOd-pruhDo/pruhov", zoradené. */
	static java.util.List<String> cells() throws InterruptedException {
		waitFor(app.timetableCanvas);
		java.util.List<String> cells = new ArrayList<String>();
		for (Object item : app.timetableCanvas.items) {
			Cell c = (Cell) item;
			// A cell reads e.g. "Po 1+1 MAT 0-0/1": the row's day name cut to two characters,
			// start column, span, label, first and last lane, and lane count.
			cells.add(app.schedule.getTruncatedWord(app.schedule.toWordIndex(c.row), 2) + " " + c.column + "+" + c.span + " " + c.label
					+ " " + c.startLane + "-" + c.endLane + "/" + c.laneCount);
		}
		// Sorting makes the result independent of the order of the canvas items.
		Collections.sort(cells);
		return cells;
	}

	static void keys(int gameAction, int times) {
		TableCanvas canvas = app.timetableCanvas;
		for (int i = 0; i < times; ++i) {
			// The game action is mapped to this canvas's key code and delivered directly, once per
			// repetition.
			canvas.keyPressed(canvas.getKeyCode(gameAction));
		}
	}
}
