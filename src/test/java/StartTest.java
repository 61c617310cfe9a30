/*
 * A fresh start is worked through as a user would, each test continuing from the screen the
 * previous one left: the language view, choosing German, switching sound off and on in options,
 * Get more, and exit. `Phone.requests` collects the URLs handed to the phone, plus "exit" once the
 * program ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.Engine;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A first launch, worked through in order: start, language, sound, get more and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void a_startSetsSizesAndAsksForTheLanguage() throws Exception {
		Phone.waitFor("view.lang");
		assertTrue(Engine.isFirstLaunch());
		// the phone's screen is 176x220, top_header.png 176x24 and menu_bg.png 120x20
		assertEquals("52", Engine.getProperty("szw-30"));
		// On the 176x220 screen, 176*30/100 gives 52 when truncated, and 220*90/100 gives 198.
		assertEquals("198", Engine.getProperty("szh-90"));
		assertEquals("25", Engine.getProperty("sz-body-y"));
		// (176-120)/2 = 28 centres the 120-wide menu background; the body's y of 25 and the menu
		// height of 21 are each one more than 24 and 20.
		assertEquals("28", Engine.getProperty("sz-menu-x"));
		assertEquals("21", Engine.getProperty("sz-menu-h"));
		assertEquals("64", Engine.getProperty("info.title.x"));
		// The start view is the splash, which test b waits for after the language is chosen.
		assertEquals(Engine.getProperty("view.splash"), Engine.getProperty("view.start"));
		assertEquals("http://localhost:8080/more", Engine.getProperty("url.getmore"));
	}

	@Test
	public void b_choosingALanguageSavesItAndShowsItsTexts() throws Exception {
		// DOWN then FIRE picks the second language, German, as the strings asserted below show.
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("view.splash");
		Phone.waitFor("view.main");
		assertEquals("Liebesrechner", Engine.getProperty("str.main"));
		assertEquals("Ende", Engine.getSoftKeyRight());
		assertFalse(Engine.isFirstLaunch());
		// The language is saved in the settings record, which `savedSettings` reads back.
		assertTrue(Phone.savedSettings().contains("sys.lang=de"));
	}

	@Test
	public void c_soundOffAndOnSetTheItemSound() throws Exception {
		Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		Phone.waitFor("view.options");
		// Switching sound off sets the item-select sound to "2" and saves sys.sound=off.
		Phone.press(Phone.UP, Phone.FIRE);
		assertEquals("2", Engine.getProperty("sound.item-select"));
		assertTrue(Phone.savedSettings().contains("sys.sound=off"));
		Phone.press(Phone.UP, Phone.FIRE);
		assertEquals("1", Engine.getProperty("sound.item-select"));
		// The right soft key leaves options and returns to the main menu for the next test.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("view.main");
	}

	@Test
	public void d_getMoreOpensTheJadUrl() throws Exception {
		Phone.press(Phone.UP, Phone.FIRE);
		// The list must hold only this URL, so nothing before it made a request.
		assertEquals("[http://localhost:8080/more]", Phone.requests.toString());
	}

	@Test
	public void e_theRightSoftKeyEndsTheProgram() throws Exception {
		Phone.press(Phone.SOFT_RIGHT);
		// The pause lets the exit reach `notifyDestroyed`, which the proxy records as "exit".
		Thread.sleep(300);
		assertTrue(Phone.requests.contains("exit"));
	}
}
