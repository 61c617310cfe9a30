/*
 * Takes text input on a native full-screen TextBox, configured from the node's ti-* attributes,
 * and then returns to the engine's home screen. init sets up and shows the box, reusing one
 * TextBox across pages, and adds OK and BACK commands labelled with the soft key texts current at
 * their creation. commandAction only sets flags from the UI callback. update, on the engine loop,
 * acts on those flags once. On OK it stores the text under the ti-output property and shows the OK
 * target, and on cancel it shows the cancel target. Either way, state moves to 2, so later updates
 * do nothing.
 */
import app.engine.Engine;
import app.engine.Widget;
import app.xml.Node;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputPage implements Widget, CommandListener {
	private TextBox textBox;
	/**
	 * 0 before init, 1 while waiting for a command, 2 once done.
	 */
	private int state;
	private boolean committed;
	private boolean cancelled;
	private Command okCommand;
	private Command cancelCommand;
	private String outputKey;

	public final void init(int viewId, int transition, Node node,
			boolean focused) {
		this.state = 0;
		this.committed = false;
		this.cancelled = false;
		Engine.setInputEnabled(true);

		String title = null;
		String okText = Engine.getSoftKeyLeft();
		String cancelText = Engine.getSoftKeyRight();

		title = Engine.getAttribute(node, "ti-title");

		if (title == null) {
			title = "";
		}

		String content = Engine.getAttribute(node, "ti-content");

		if (content == null) {
			content = "";
		}

		int maxChars = 255;

		// A missing or non-numeric ti-maxchars makes valueOf throw and leaves 255; zero or a
		// negative value is also replaced with 255.
		try {
			maxChars = Integer.valueOf(Engine.getAttribute(node,
					"ti-maxchars")).intValue();

		} catch (Exception e) {
		}
		if (maxChars <= 0) {
			maxChars = 255;

		}
		// Any other ti-inputmode value stays ANY.
		int inputMode = TextField.ANY;

		String inputModeText = null;

		inputModeText = Engine.getAttribute(node, "ti-inputmode");

		if (inputModeText != null) {
			// Lowercased, so "NUMERIC" also selects numeric input.
			inputModeText = inputModeText.toLowerCase();

			if (inputModeText.compareTo("any") == 0) {
				inputMode = TextField.ANY;

			} else if (inputModeText.compareTo("numeric") == 0) {
				inputMode = TextField.NUMERIC;

			}
		}
		this.outputKey = Engine.getAttribute(node, "ti-output");

		if (this.outputKey == null) {
			this.outputKey = "";

		}
		if (this.textBox == null) {
			// The MIDP constructor rejects a prefill longer than maxChars or one that breaks the
			// constraints.
			this.textBox = new TextBox(title, content,
					maxChars, inputMode);

		} else {
			this.textBox.setTitle(title);

			// Size and constraints first, so that the new prefill is checked against them and
			// not against the previous page's.
			this.textBox.setMaxSize(maxChars);

			this.textBox.setConstraints(inputMode);

			this.textBox.setString(content);

		}
		// Commands are created once and only when the soft key label is non-empty.
		if ((this.okCommand == null) && (okText != null)
				&& (okText.compareTo("") != 0)) {
			this.okCommand = new Command(okText, Command.OK, 0);

		}
		if ((this.cancelCommand == null) && (cancelText != null)
				&& (cancelText.compareTo("") != 0)) {
			this.cancelCommand = new Command(cancelText, Command.BACK, 0);

		}
		if (this.textBox != null) {
			if (this.okCommand != null) {
				// Since the commands are created once, their labels stay those of the first page
				// that created them.
				this.textBox.addCommand(this.okCommand);

			}
			if (this.cancelCommand != null) {
				this.textBox.addCommand(this.cancelCommand);
			}
			this.textBox.setCommandListener(this);

			Display.getDisplay(Engine.midlet).setCurrent(this.textBox);

		}
		this.state = 1;
	}

	/**
	 * Runs on the UI callback thread; update reads the flags on the next engine tick.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			this.committed = true;
		} else if (command == this.cancelCommand) {
			this.cancelled = true;
		}
	}

	public final void update() {
		switch (this.state) {

		case 1:
			if (this.committed) {
				// The flag is cleared before acting, so a single OK is handled only once.
				this.committed = false;

				if (this.textBox != null) {
					Engine.setProperty(this.outputKey, this.textBox.getString(), true);
				}
				Engine.showView(Engine.getOkTarget());

				// After switching the engine view, the display goes back from the TextBox to the
				// home screen.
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

	public final void paint(Graphics g) {
	}

	public final void setBounds(int x, int y, int w, int h) {
	}

	public final void keyPressed(int keyCode, int gameAction) {
	}

	public final void keyReleased(int keyCode, int gameAction) {
	}

	public final void translate(int dx, int dy) {
	}

	public final void setFocused(boolean focused) {
		// Disables engine input whatever the argument.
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
