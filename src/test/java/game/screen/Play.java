package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import ui.Phone;

/**
 * Test helper: a player's moves in the game, made of Phone's key presses. The location moves
 * start and end on the location's list of people with the first entry selected.
 */
class Play {

	/** The texts of the pop-ups dismissed so far. */
	static final List<String> popups = new ArrayList<String>();

	static GameController game() {
		return Phone.game;
	}

	static OptionsMenu menu() {
		return Phone.game.menu;
	}

	/** From the prompt: opens the main menu and waits for its frame to grow. */
	static void openMainMenu() {
		Phone.press(Phone.FIRE);
		Phone.ticks(40);
	}

	/** Starts the phone and a new game, past the first location's intro to its people. */
	static void newGame() throws Exception {
		Phone.start();
		openMainMenu();
		selectMainMenuItem("New game");
		Phone.press(Phone.FIRE);
	}

	/** Selects an item of the main menu, which is open with its first item selected. */
	static void selectMainMenuItem(String item) {
		int index = java.util.Arrays.asList(game().menuItems).indexOf(item);
		assertTrue(item + " in the main menu", index >= 0);
		Phone.move(Phone.DOWN, index);
		Phone.press(Phone.FIRE);
	}

	/** A record of the saved game. */
	static byte[] record(int id) throws Exception {
		java.io.DataInputStream in = Phone.game.resources.readRecord(id);
		byte[] data = new byte[in.available()];
		in.readFully(data);
		return data;
	}

	static String text(String[] lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; lines != null && i < lines.length; i++)
			sb.append(i > 0 ? " " : "").append(lines[i]);
		return sb.toString();
	}

	/** Dismisses the pop-ups now showing, one after another, and keeps their texts. */
	static void popups() {
		while (Phone.screen() == ScreenController.STATE_POPUP) {
			popups.add(text(game().textLines));
			Phone.press(Phone.FIRE);
		}
	}

	/** The position of a person in the current location's list. */
	static int person(String name) {
		SlotGroup group = menu().currentStep();
		for (int i = 0; i < group.activeCount(); i++)
			if (group.getSlot(i).name.equals(name))
				return i;
		throw new AssertionError(name + " is not at " + group.name);
	}

	/** Asks a person the question with this action number; returns the answer shown. */
	static String ask(String name, int action) {
		int p = person(name);
		Slot slot = menu().currentStep().getSlot(p);
		Phone.move(Phone.DOWN, p);
		Phone.press(Phone.FIRE); // the person: Ask is selected
		Phone.press(Phone.FIRE); // Ask: the questions
		int q = 0;
		while (slot.pickIndex(q) != action) {
			assertTrue(name + " has question " + action + " now", ++q < slot.pickCount());
		}
		Phone.move(Phone.DOWN, q);
		Phone.press(Phone.FIRE);
		popups(); // the answer shows again after them
		String answer = text(game().textLines);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.move(Phone.UP, p);
		return answer;
	}

	/** Shows a person the clue (element) with this number; returns the response shown. */
	static String show(String name, int element) {
		int p = person(name);
		Phone.move(Phone.DOWN, p);
		Phone.press(Phone.FIRE);
		Phone.move(Phone.DOWN, 1); // Show a clue
		Phone.press(Phone.FIRE);
		int c = java.util.Arrays.asList(menu().getNames()).indexOf(game().resources.elementNames[element]);
		assertTrue("clue " + element + " reached", c >= 0);
		Phone.move(Phone.DOWN, c);
		Phone.press(Phone.FIRE);
		popups();
		String response = text(game().textLines);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.move(Phone.UP, p);
		return response;
	}

	/** At the warehouse: the seven questions whose items open the lab when it is left. */
	static void warehouse() {
		ask("Officer Reyes", 2);
		ask("Nora Crane", 2);
		ask("Nora Crane", 3);
		ask("Nora Crane", 4);
		ask("Dr. Lim", 0);
		ask("Dr. Lim", 1);
		ask("Dr. Lim", 2);
	}

	/** Reports at the current location; returns the pop-ups that follow. */
	static List<String> report() {
		int n = menu().currentStep().activeCount();
		int seen = popups.size();
		Phone.move(Phone.DOWN, n);
		Phone.press(Phone.FIRE);
		popups();
		Phone.move(Phone.UP, n);
		return new ArrayList<String>(popups.subList(seen, popups.size()));
	}

	/** Leaves the location with Back, to the map. */
	static void toMap() {
		Phone.press(Phone.LEFT_SOFT);
		popups();
		assertEquals(ScreenController.STATE_MAP, Phone.screen());
	}

	/** On the map: moves the cursor to the step's spot. */
	static void goTo(int step) {
		// the map is 4 rows (mode / 4) of 4 cells (mode % 4, counted from the right); a move
		// skips empty cells, and where one way finds none, the other is tried
		for (int i = 0; i < 16 && menu().stage != step; i++) {
			int from = menu().currentStep().mode, to = menu().steps[step].mode, stage = menu().stage;
			int across = to % 4 > from % 4 ? Phone.LEFT : Phone.RIGHT;
			if (to / 4 != from / 4)
				Phone.move(to / 4 < from / 4 ? Phone.UP : Phone.DOWN, 1);
			if (menu().stage == stage && to % 4 != from % 4)
				Phone.move(across, 1);
		}
		assertEquals("the map cursor on step " + step, step, menu().stage);
	}

	/** From the map: goes to a step and enters it, past its intro on the first visit. */
	static void visit(int step) {
		goTo(step);
		Phone.press(Phone.FIRE);
		if (Phone.screen() == ScreenController.STATE_INTRO)
			Phone.press(Phone.FIRE);
		popups();
		assertEquals(ScreenController.STATE_GROUP_MENU, Phone.screen());
	}

	/** From the map: opens the lab in the notebook, then one of its entries. */
	static void lab(int entry) {
		goTo(1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.move(Phone.DOWN, 4);
		Phone.press(Phone.FIRE);
		assertEquals(ScreenController.STATE_LAB, Phone.screen());
		Phone.move(Phone.DOWN, entry);
		Phone.press(Phone.FIRE);
	}

	/** From a lab entry back to the map. */
	static void labToMap() {
		popups();
		Phone.press(Phone.LEFT_SOFT);
		popups();
		Phone.press(Phone.LEFT_SOFT);
		Phone.move(Phone.DOWN, 1); // from Lab round to Map
		Phone.press(Phone.FIRE);
		popups();
		assertEquals(ScreenController.STATE_MAP, Phone.screen());
	}
}
