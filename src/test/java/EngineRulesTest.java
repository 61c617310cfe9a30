/*
 * Checks the engine's static helpers against the running app: number parsing with defaults, $
 * attributes, record reading, and saved settings read back through initLayout. Each test relies on
 * the properties the app loaded when it started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.engine.Engine;
import app.xml.Node;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's rules: numbers, the views' attributes, records and saved settings.
 */
public class EngineRulesTest {
	/**
	 * Runs once, before any test, so every test shares the same started engine.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.waitFor("view.lang");
	}

	@Test
	public void aMissingOrBadNumberFallsBackToTheDefault() {
		// With false, no listeners run; "x12" fails parseInt, so the default comes back, as it
		// does for a name that has no property.
		Engine.setProperty("rule.number", "x12", false);
		assertEquals(7, Engine.getInt("rule.number", 7));
		assertEquals(7, Engine.getInt("rule.missing", 7));
		Engine.setProperty("rule.number", "12", false);
		assertEquals(12, Engine.getInt("rule.number", 7));
	}

	@Test
	public void aDollarAttributeStandsForTheProperty() {
		final Node node = new Node("label");
		node.attributes.put("text", "$str.ok");
		node.attributes.put("font", "header");
		assertEquals("OK", Engine.getAttribute(node, "text"));
		assertEquals("header", Engine.getAttribute(node, "font"));
		assertNull(Engine.getAttribute(node, "color"));
	}

	@Test
	public void aMissingRecordIsNullAndTodayStartsAtOne() {
		// The store is opened without create, so a missing store throws inside readRecord, which
		// returns null.
		assertNull(Engine.readRecord("missing", 1));
		assertEquals("1", Engine.getProperty("result.today"));
	}

	@Test
	public void savedSettingsAreReadBack() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("sys.sound");
		out.writeUTF("off");
		out.writeUTF("sys.lang");
		out.writeUTF("de");
		// The store name must match recordSuffix, the running MIDlet's class name; initLayout then
		// replays both settings, and reload reads the lang_de texts.
		Engine.writeRecord("settings_MIDletEntry", bytes.toByteArray());
		Engine.midlet.initLayout();
		assertEquals("2", Engine.getProperty("sound.item-select"));
		assertEquals("Liebesrechner", Engine.getProperty("str.main"));
	}
}
