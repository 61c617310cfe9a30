/*
 * Header widget for the result views. It shows result.header, or on the all-results view an
 * index/total label, and left and right keys page through results. Paging calls
 * MIDletEntry.clearResultFields and showResult for the new index, then asks the engine to refresh
 * this view. The index and the last seen group are static, so they persist across instances and
 * reset to 1 only when result.group changes.
 */
import app.engine.Engine;
import app.engine.Widget;
import app.ui.Binding;
import app.xml.Node;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ResultTitleView implements Widget {
	private int posX;

	private int width;

	private int height;

	private Widget headerView;

	/**
	 * Current page in the all-results view, kept between instances.
	 */
	private static int currentIndex = 1;

	private boolean showsAll;

	private int viewId;

	/**
	 * Group seen at the last init. A change in either direction resets the page to 1, and so does
	 * the first non-empty group after none.
	 */
	private static String lastGroup = "";

	public final void setFocused(final boolean isActive) {
		// ignore
	}

	public final void update() {
		if (this.headerView != null) {
			this.headerView.update();
		}
	}

	public final void init(final int aViewId, final int aTransition,
			final Node node, final boolean focused) {
		// check if result group has changed:
		final String group = Engine.getString("result.group", "");
		if (lastGroup.length() == 0) {
			if (group.length() > 0) {
				currentIndex = 1;
				lastGroup = group;
			}
		} else if (lastGroup.compareTo(group) != 0) {
			currentIndex = 1;
			lastGroup = group;
		}

		this.showsAll = false;
		if (aViewId == Engine.getInt("view.result-all", 0)) {
			this.showsAll = true;
			// Loads the current page's result before the label is built.
			refreshResults();
		}
		this.viewId = aViewId;

		String title = Engine.getProperty("result.header");
		if (this.showsAll) {
			String grp = Engine.getString("result.group", "");
			if (grp.length() > 0) {
				grp = grp + ".";
			}
			// The label reads index over group total, for example "3/10".
			title = currentIndex + "/"
					+ Engine.getProperty(grp + "result.items");
		}

		// The label spans the widget width minus a margin on each side, sits at the top and is
		// sz-header-h high.
		this.headerView = Binding.createLabel(title, this.posX + Engine.getMargin(), 0, this.width - (Engine.getMargin() << 1), Engine
				.getInt("sz-header-h", 0), true, false, "header", Engine.getInt("color.font-header", 0),
				"center", "center");

	}

	public final void setBounds(final int x, final int y, final int w,
			final int h) {
		this.posX = x;
		this.width = w;
		this.height = h;
	}

	public final void keyPressed(final int keyCode, final int gameAction) {
		// previous result
		if (gameAction == Canvas.LEFT) {
			if (this.showsAll) {
				String group = Engine.getString("result.group", "");
				if (group.length() > 0) {
					group = group + ".";
				}
				final int maxResults = Engine.getInt(group
						+ "result.items", 0);
				// Left wraps from 1 to the group's last result; right wraps past the last result
				// back to 1.
				currentIndex--;
				if (currentIndex <= 0) {
					currentIndex = maxResults;
				}
				refreshResults();
				Engine.refreshView(this.viewId);
			}
		}
		// next result
		if (gameAction == Canvas.RIGHT) {
			if (this.showsAll) {
				String group = Engine.getString("result.group", "");
				if (group.length() > 0) {
					group = group + ".";
				}
				final int maxResults = Engine.getInt(group
						+ "result.items", 0);
				currentIndex++;
				if (currentIndex > maxResults) {
					currentIndex = 1;
				}
				refreshResults();
				Engine.refreshView(this.viewId);
			}
		}
	}

	public final void keyReleased(final int keyCode, final int gameAction) {
		// ignore
	}

	public final void paint(final Graphics g) {
		if (this.headerView != null) {
			this.headerView.paint(g);
		}
		// Arrows are drawn only on pointer devices, at the widget's left and right edges, centred
		// on half its height.
		if (this.showsAll && Engine.hasPointer()) {
			Engine.drawLeftArrow(g, this.posX, this.height / 2, Graphics.LEFT | Graphics.VCENTER);
			Engine.drawRightArrow(g, this.posX + this.width, this.height / 2, Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	private static void refreshResults() {
		MIDletEntry.clearResultFields();
		MIDletEntry.showResult(currentIndex);
	}
}
