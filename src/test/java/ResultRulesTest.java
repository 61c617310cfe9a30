/*
 * German is chosen at start (DOWN, FIRE), and then `calculate` sets the inputs straight into the
 * engine and reopens view.calc to read the picked result. The tests compare results for a missing
 * input and for changed letter case, and check the title against the German file. The last test
 * reads a text-input page's attributes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.Engine;
import app.engine.Widget;
import app.xml.Node;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * How the inputs pick a result, in German, and how a text page reads its attributes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startChoosing(Phone.DOWN, Phone.FIRE);
	}

	/** Shows view.calc for the inputs and gives the result it picked, which stays in 1..10. */
	private static int calculate(final String... inputs) throws Exception {
		// `waitFor` only compares the current view id, so going to view.main first keeps the wait
		// on view.calc below from passing on the calc view that a previous call left current.
		Engine.showView(Engine.getInt("view.main", 0));
		Phone.waitFor("view.main");
		for (int i = 0; i < inputs.length; i++) {
			// Inputs are numbered from 1: input.1 is the name, input.2 the sex and input.3 the
			// partner.
			Engine.setProperty("input." + (i + 1), inputs[i], true);
		}
		Engine.showView(Engine.getInt("view.calc", 0));
		Phone.waitFor("view.calc");
		final int result = Engine.getInt("result.number", 0);
		assertTrue(result >= 1 && result <= 10);
		return result;
	}

	@Test
	public void a_aMissingInputCountsAsADash() throws Exception {
		// This test runs first, so input.3 has never been set here.
		final int missing = calculate("Anna", "f");
		assertEquals(missing, calculate("Anna", "f", "-"));
	}

	@Test
	public void b_namesInAnotherCaseGiveTheSameResultInTheLanguage() throws Exception {
		final int result = calculate("Anna", "f", "Ben");
		// Mixed case must pick the same result, and its title must come from the `_de` file.
		assertEquals(result, calculate("ANNA", "F", "bEN"));
		Phone.assertTitleFrom("result" + result + "_de.prop");
	}

	@Test
	public void c_aTextPageFallsBackOnBadAttributes() throws Exception {
		final Node node = new Node("pharo.ex.textinput");
		node.attributes.put("ti-maxchars", "many");
		node.attributes.put("ti-inputmode", "numeric");
		// The page comes from the midlet's factory by node name, not from a direct constructor
		// call.
		final Widget page = Engine.midlet.createScreen(node.name);
		page.init(0, 0, node, true);
		// The pause lets the display switch to the box before `getCurrent` reads it.
		Thread.sleep(200);
		// "many" is not a number, so the maximum size falls back to 255, while "numeric" still
		// applies.
		assertEquals(255, ((TextBox) Phone.display().getCurrent()).getMaxSize());
		assertEquals(TextField.NUMERIC, ((TextBox) Phone.display().getCurrent()).getConstraints());
		node.attributes.put("ti-maxchars", "0");
		node.attributes.put("ti-inputmode", "phone");
		// The same page and node are reused, so nothing from the first `init` may carry over: 0
		// also gives 255, and "phone" gives `ANY`.
		page.init(0, 0, node, true);
		Thread.sleep(200);
		assertEquals(255, ((TextBox) Phone.display().getCurrent()).getMaxSize());
		assertEquals(TextField.ANY, ((TextBox) Phone.display().getCurrent()).getConstraints());
	}
}
