/*
 * Drives the app's result views by key presses and checks the result number and title each one
 * shows. The methods run in name order and share the engine, its properties and the today record,
 * so a later test starts from what an earlier one left; f expects the place that a left. open asks
 * for the main view, moves the menu down and chooses with FIRE.
 */
import static org.junit.Assert.assertEquals;

import app.engine.Engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * All results, today's result and the love test from the main menu, then the rules under them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreResultsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startChoosing(Phone.FIRE);
	}

	/** Asserts that the shown result is that number, with the title of its file. */
	private static void assertResult(final String file, final int number) throws Exception {
		assertEquals(number, Engine.getInt("result.number", 0));
		Phone.assertTitleFrom(file + number + "_en.prop");
	}

	/**
	 * The menu's selection goes back to 0 whenever its view is entered, so downs is the index of
	 * the item chosen.
	 */
	private static void open(final int downs, final String view) throws Exception {
		Engine.showView(Engine.getInt("view.main", 0));
		Phone.waitFor("view.main");
		for (int i = 0; i < downs; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor(view);
	}

	@Test
	public void a_allResultsGoRoundWithLeftAndRight() throws Exception {
		open(1, "view.result-all");
		assertResult("result", 1);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("view.result-all");
		assertResult("result", 2);
		// Two lefts from result 2 pass 1 and land on 10, so browsing wraps round.
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertResult("result", 10);
	}

	@Test
	public void b_todaysResultMovesOnWithStarHash() throws Exception {
		open(2, "view.result-today");
		// no record yet: the first start moved today's result from 0 to 1
		assertResult("result", 1);
		// '*' then '#' moves today's result on by one, which is saved as an int in the first
		// record of today_MIDletEntry.
		Phone.press('*', '#');
		assertResult("result", 2);
		final DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Engine.readRecord("today_MIDletEntry", 1)));
		assertEquals(2, saved.readInt());
	}

	@Test
	public void c_theTestScoresTheAnswersAndShowsItsResult() throws Exception {
		open(3, "view.test1");
		assertEquals("test", Engine.getProperty("result.group"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("view.test2");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("view.calc");
		assertEquals("1", Engine.getProperty("result.score"));
		assertResult("test_result", 1);
		// The right soft key goes to the view's cancel target, here the main view; after that, the
		// score and group are expected to be empty.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("view.main");
		assertEquals("", Engine.getProperty("result.score"));
		assertEquals("", Engine.getProperty("result.group"));
	}

	@Test
	public void d_theScoreIsHeldToTheGroupsResults() throws Exception {
		Engine.setProperty("result.group", "test", true);
		Engine.setProperty("result.score", "12", true);
		Engine.showView(Engine.getInt("view.calc", 0));
		Phone.waitFor("view.calc");
		// Scores outside the range are held to it: 12 gives result 3 and -5 gives 1.
		assertResult("test_result", 3);
		Engine.showView(Engine.getInt("view.test1", 0));
		Phone.waitFor("view.test1");
		Engine.setProperty("result.score", "-5", true);
		Engine.showView(Engine.getInt("view.calc", 0));
		Phone.waitFor("view.calc");
		assertResult("test_result", 1);
	}

	@Test
	public void e_todayWrapsAfterTheLastResult() throws Exception {
		open(2, "view.result-today");
		Engine.setProperty("result.today", "10", true);
		Phone.press('*', '#');
		// Moving on from today's result 10 starts again at 1.
		assertResult("result", 1);
	}

	@Test
	public void f_browsingKeepsItsPlaceUntilTheGroupChanges() throws Exception {
		open(1, "view.result-all");
		// Still 10, the place where test a left it.
		assertResult("result", 10);
		Engine.setProperty("result.group", "test", true);
		Engine.refreshView(Engine.getCurrentView());
		// refreshView only marks the view; the tick, every 50 ms, rebuilds it, so the sleep waits
		// a few ticks before the check.
		Thread.sleep(200);
		assertResult("test_result", 1);
	}
}
