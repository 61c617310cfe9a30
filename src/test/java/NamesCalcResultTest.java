/*
 * After choosing the first language with FIRE, the class drives the program through `Phone` from
 * the main menu's Start and runs its tests in name order on one shared emulator. Each test
 * continues from the view the previous one left behind: b needs view.calc, which a reaches, and c
 * reads the result that b has just shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.Engine;
import app.xml.Node;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the main menu's Start: the names, the heart animation and the result, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NamesCalcResultTest {
	@BeforeClass
	public static void start() throws Exception {
		// Test c checks the `_en` result file, so this FIRE on the language view has to leave
		// English chosen.
		Phone.startChoosing(Phone.FIRE);
	}

	@Test
	public void a_namesAreKeptAndBackKeepsNothing() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitFor("view.name");
		assertEquals("Your name", ((TextBox) Phone.display().getCurrent()).getTitle());
		assertEquals(20, ((TextBox) Phone.display().getCurrent()).getMaxSize());
		Phone.type("Anna", "OK");
		Phone.waitFor("view.sex");
		assertEquals("Anna", Engine.getProperty("input.1"));
		// DOWN then FIRE picks the second sex entry, which the engine stores as "f" in input.2.
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("view.partner");
		assertEquals("f", Engine.getProperty("input.2"));
		// Back on the partner box must drop "Tom": the test returns to the sex view, and input.3
		// is still null.
		Phone.type("Tom", "Back");
		Phone.waitFor("view.sex");
		assertNull(Engine.getProperty("input.3"));
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("view.partner");
		Phone.type("Ben", "OK");
		Phone.waitFor("view.calc");
		assertEquals("Ben", Engine.getProperty("input.3"));
	}

	@Test
	public void b_holdingFirePlaysTheSlidesThenShowsTheResult() throws Exception {
		// result.number is already set once view.calc is shown, before any key is held; the
		// default of 0 would fail the range check.
		final int result = Engine.getInt("result.number", 0);
		assertTrue(result >= 1 && result <= 10);
		// The key is held rather than sent through `press`, so it stays down while `waitFor` polls
		// and is released only after the result view appears.
		Phone.display().keyPressed(Phone.FIRE);
		Phone.waitFor("view.result");
		Phone.display().keyReleased(Phone.FIRE);
	}

	@Test
	public void c_theResultComesFromItsFile() throws Exception {
		final int result = Engine.getInt("result.number", 0);
		// For example, a result of 7 must name "/result7.png".
		assertEquals("/result" + result + ".png", Engine.getProperty("result.img"));
		Phone.assertTitleFrom("result" + result + "_en.prop");
		assertEquals("Love Calculator", Engine.getProperty("result.header"));
	}

	@Test
	public void d_aReusedNamePageSetsItsSizeAndModeBeforeItsText() throws Exception {
		final TextInputPage page = new TextInputPage();
		final Node digits = new Node("pharo.ex.textinput");
		digits.attributes.put("ti-maxchars", "3");
		digits.attributes.put("ti-inputmode", "numeric");
		page.init(0, 0, digits, true);
		final Node name = new Node("pharo.ex.textinput");
		name.attributes.put("ti-content", "Anna-Lena");
		// This node has no size or mode, so the second `init` must reset the 3-character numeric
		// limits before setting this 9-character text; a MIDP `TextBox` refuses text that breaks
		// its limits.
		page.init(0, 0, name, true);
		assertEquals("Anna-Lena", ((TextBox) Phone.display().getCurrent()).getString());
	}
}
