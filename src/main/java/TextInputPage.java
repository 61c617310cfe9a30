import app.engine.Engine;
import app.engine.Widget;
import app.xml.Node;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Full-screen text entry page that stores the typed text under the ti-output key and then
 * navigates to the OK or cancel target.
 */
public final class TextInputPage implements Widget, CommandListener {
	private TextBox textBox;
	private int state;
	private boolean committed;
	private boolean cancelled;
	private Command okCommand;
	private Command cancelCommand;
	private String outputKey;

	public final void init(int breite, int hoehe, Node knoten,
			boolean fokussiert) {
		this.state = 0;
		this.committed = false;
		this.cancelled = false;
		Engine.setInputEnabled(true);

		String titel = null;
		String vorbelegungText = Engine.getSoftKeyLeft();
		String abbrechenText = Engine.getSoftKeyRight();

		titel = Engine.getAttribute(knoten, "ti-title");

		if (titel == null) {
			titel = "";
		}

		String vorbelegungInhalt = Engine.getAttribute(knoten, "ti-content");

		if (vorbelegungInhalt == null) {
			vorbelegungInhalt = "";
		}

		// Used when ti-maxchars is absent, unparsable or not positive; a missing attribute makes
		// valueOf throw, which is swallowed.
		int eingebeneMaxAnzahl = 255;

		try {
			eingebeneMaxAnzahl = Integer.valueOf(Engine.getAttribute(knoten,
					"ti-maxchars")).intValue();

		} catch (Exception e) {
		}
		if (eingebeneMaxAnzahl <= 0) {
			eingebeneMaxAnzahl = 255;

		}
		// TextField constraints: 0 is ANY, 2 is NUMERIC; any other ti-inputmode value stays ANY.
		int anzeigemodus = 0;

		String anzeigemodusText = null;

		anzeigemodusText = Engine.getAttribute(knoten, "ti-inputmode");

		if (anzeigemodusText != null) {
			anzeigemodusText = anzeigemodusText.toLowerCase();

			if (anzeigemodusText.compareTo("any") == 0) {
				anzeigemodus = 0;

			} else if (anzeigemodusText.compareTo("numeric") == 0) {
				anzeigemodus = 2;

			}
		}
		this.outputKey = Engine.getAttribute(knoten, "ti-output");

		if (this.outputKey == null) {
			this.outputKey = "";

		}
		// The TextBox is reused across init calls, so every property is reset here rather than
		// left from the previous page.
		if (this.textBox == null) {
			this.textBox = new TextBox(titel, vorbelegungInhalt,
					eingebeneMaxAnzahl, anzeigemodus);

		} else {
			this.textBox.setTitle(titel);

			// Size and constraints first, so that the new prefill is checked against them and
			// not against the previous page's.
			this.textBox.setMaxSize(eingebeneMaxAnzahl);

			this.textBox.setConstraints(anzeigemodus);

			this.textBox.setString(vorbelegungInhalt);

		}
		// Commands are created once and only when the soft key label is non-empty; type 4 is OK
		// and type 2 is BACK in MIDP.
		if ((this.okCommand == null) && (vorbelegungText != null)
				&& (vorbelegungText.compareTo("") != 0)) {
			this.okCommand = new Command(vorbelegungText, 4, 0);

		}
		if ((this.cancelCommand == null) && (abbrechenText != null)
				&& (abbrechenText.compareTo("") != 0)) {
			this.cancelCommand = new Command(abbrechenText, 2, 0);

		}
		if (this.textBox != null) {
			if (this.okCommand != null) {
				this.textBox.addCommand(this.okCommand);

			}
			if (this.cancelCommand != null) {
				this.textBox.addCommand(this.cancelCommand);
			}
			this.textBox.setCommandListener(this);

			// Replaces the engine canvas with the native TextBox until update hands the display
			// back to the home screen.
			Display.getDisplay(Engine.midlet).setCurrent(this.textBox);

		}
		this.state = 1;
	}

	/**
	 * Runs on the LCDUI event thread; it only sets flags so that navigation happens later inside
	 * update on the engine loop.
	 */
	public final void commandAction(Command befehl, Displayable anzeigeGegenstand) {
		if (befehl == this.okCommand) {
			this.committed = true;
		} else if (befehl == this.cancelCommand) {
			this.cancelled = true;
		}
	}

	/**
	 * State 1 waits for a command; state 2 is final, so later commands are ignored.
	 */
	public final void update() {
		switch (this.state) {

		case 1:
			// OK takes priority over cancel if both flags are set before one update.
			if (this.committed) {
				this.committed = false;

				if (this.textBox != null) {
					String schluesselFuerDenTextdatenspeicher;

					String wert;
					schluesselFuerDenTextdatenspeicher = this.outputKey;
					wert = this.textBox.getString();
					// An empty output key still stores the value, under the key "".
					Engine.setProperty(schluesselFuerDenTextdatenspeicher, wert,
							true);
				}
				Engine.showView(Engine.getOkTarget());

				Display.getDisplay(Engine.midlet).setCurrent(
						Engine.midlet.getHomeScreen());

				state = 2;
				return;
			}

			if (this.cancelled) {
				this.cancelled = false;
				Engine.showView(Engine.getCancelTarget());

				Display.getDisplay(Engine.midlet).setCurrent(
						Engine.midlet.getHomeScreen());

				this.state = 2;
			}

			break;
		}
	}

	public final void paint(Graphics stift) {
	}

	public final void setBounds(int breite, int hoehe, int laenge,
			int taeglicheBetriebsstunden) {
	}

	public final void keyPressed(int keyCode, int gameAction) {
	}

	public final void keyReleased(int keyCode, int gameAction) {
	}

	public final void translate(int breite, int hoehe) {
	}

	public final void setFocused(boolean fokusseiert) {
		Engine.setInputEnabled(false);
	}

	public TextInputPage() {
		this.textBox = null;
		this.okCommand = null;
		this.cancelCommand = null;
		this.outputKey = null;

		this.committed = false;
		this.cancelled = false;
		this.state = 0;
	}
}
