/*
 * Drives a result-picking app on the engine's property store. Entering the calc view picks a
 * result number, either from an accumulated score or from a seeded hash of the text inputs.
 * showResult then loads that result's text file and sets three heart speeds and images, choosing
 * between two tables by input.2. initLayout computes layout sizes as properties, rotates a
 * once-per-day result kept in a two-int record, and chooses the start view. Settings adjust the
 * score, sound and language, and the key pair '*' then '#' on the today view advances the daily
 * result; ResultTitleView reuses clearResultFields and showResult to page through results.
 */
import app.engine.Engine;
import app.engine.Widget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends Engine {

	/**
	 * Result number chosen on the last calc view; it is static, so it outlives any one instance,
	 * and it is reset to 1 when the all-results view opens.
	 */
	private static int currentResult = 1;
	/**
	 * Key code of the previous key event, whether down or up, used to detect the '*' then '#' pair
	 * in onKey.
	 */
	private int lastKeyCode;

	protected final void onViewChanged(final int anId, final int param) {
		// Here the group prefix gets a '.', because it qualifies property keys such as
		// <group>.result.items; showResult uses '_' instead when it builds file names.
		if (anId == getInt("view.calc", 0)) {
			clearResultFields();
			String group = getString("result.group", "");
			if (group.length() > 0) {
				group += ".";
			}
			int selection = getInt("result.score", -1);

			// A non-empty score wins over the inputs and is clamped to 1..maxResults, so with 10
			// results a score of 14 shows result 10 and a score of -3 shows result 1.
			if (getString("result.score", "").length() > 0) {
				int maxResults = getInt(group + "result.items", 1);
				if (selection > maxResults) {
					selection = maxResults;
				}
				if (selection <= 0) {
					selection = 1;
				}
				currentResult = selection;
			} else {
				int maxResults = getInt(group + "result.items", 1);
				String input1 = "";
				int i;

				input1 = getString("input.1", "-");

				// Concatenates every input, using '-' for any that is unset, so the same answers
				// always give the same string.
				for (i = 2; i <= getInt("input.items", 1); i++) {
					input1 += getString("input." + i, "-");
				}
				input1 = input1.toLowerCase();

				long sum = 0;
				boolean isEven = true;

				for (i = 0; i < input1.length(); i++) {
					// Each character is weighted by its position, so the first character adds
					// nothing and order matters: "ab" sums 98*1 = 98, while "ba" sums 97.
					sum += input1.charAt(i) * i;
					if (isEven) {
						selection += input1.charAt(i);
					} else {
						selection += input1.charAt(i);
					}
					isEven = !isEven;
				}
				// the inputs seed the random choice, so equal inputs give the same result
				Random random = new Random();
				random.setSeed(sum);
				int randomValue = random.nextInt();
				// Maps the seeded value into 1..maxResults: with 10 results, a value of -37 gives
				// -7, then 7, then result 8.
				selection = randomValue % maxResults;
				if(selection < 0){
					selection = -selection;
				}
				selection ++;
				if(selection == 0){
					selection = 1;
				}
				if(selection > maxResults){
					selection = maxResults;
				}
				currentResult = selection;
			}
			showResult(currentResult);
		} else if (anId == getInt("view.result-all", 0)) {
			// Resets the calc choice when the all-results view opens; paging inside that view is
			// tracked separately by ResultTitleView.
			currentResult = 1;
		} else if (anId == getInt("view.result-today", 0)) {
			// today's result is loaded as the calc view loads its own
			clearResultFields();
			showResult(getInt("result.today", 1));
		} else if (anId == getInt("view.main", 0)) {
			// Leaving to the main view drops the score and group, so the next calc visit falls
			// back to hashing the inputs and to ungrouped keys.
			setProperty("result.score", "", true);
			setProperty("result.group", "", true);
		}
		super.onViewChanged(anId, param);
	}

	/**
	 * Blanks every result field and restores the main header; both callers in this code run it
	 * before showResult, so values from an earlier result do not carry over.
	 */
	public static void clearResultFields() {
		setProperty("result.title", "", true);
		setProperty("result.text", "", true);
		setProperty("result.text-long", "", true);
		setProperty("result.img", "", true);
		setProperty("result.header", getProperty("str.main"), true);
		setProperty("prop.a", "", true);
		setProperty("prop.b", "", true);

	}

	// loads the properties of the given result and sets the slide values
	// (heart speeds and images) for it
	public static void showResult(int id) {
			setProperty( "result.number", id+"", true) ;
			
			String group = getString("result.group", "");
			if (group.length() > 0) {
				group += "_";
			}
			// The file name is built from group, id and language: group "x", id 3 and language
			// "en" give "/x_result3_en.prop", and no group gives "/result3_en.prop".
			loadProperties("/"+group+"result" + id + "_"
					+ getProperty("sys.lang") + ".prop");
			
		String value = getString("input.2", "m");
		// input.2 selects which of the two tables below is used; it counts as "m" when unset, and
		// any other value takes the else branch.
		boolean isM = (value.compareTo("m") == 0);
		
	
		String img1 = "/babe1.png";
		String img2 = "/stud1.png";
		String img3 = "/babe2.png";
		
		// These defaults hold for any id outside 1..10: all three speeds are 50 and the images are
		// the id-1 set.
		int v1 = 50;
		int v2 = 50;
		int v3 = 50;
		
		if (isM) {
			if (id == 1) {
				v1 = 100;
				v2 = 0;
				v3 = 100;
				img1 = "/babe1.png";
				img2 = "/stud1.png";
				img3 = "/babe2.png";
			}
			if (id == 2) {
				v1 = 20;
				v2 = 100;
				v3 = 20;
				img1 = "/stud1.png";
				img2 = "/babe1.png";
				img3 = "/stud2.png";
			}
			if (id == 3) {
				v1 = 90;
				v2 = 40;
				v3 = 100;
				img1 = "/babe3.png";
				img2 = "/stud3.png";
				img3 = "/babe4.png";
			}
			if (id == 4) {
				v1 = 40;
				v2 = 90;
				v3 = 60;
				img1 = "/stud3.png";
				img2 = "/babe2.png";
				img3 = "/stud4.png";
			}
			if (id == 5) {
				v1 = 70;
				v2 = 90;
				v3 = 90;
				img1 = "/babe1.png";
				img2 = "/stud1.png";
				img3 = "/babe2.png";
			}
			if (id == 6) {
				v1 = 70;
				v2 = 50;
				v3 = 90;
				img1 = "/stud1.png";
				img2 = "/babe4.png";
				img3 = "/stud4.png";
			}
			if (id == 7) {
				v1 = 20;
				v2 = 90;
				v3 = 30;
				img1 = "/babe1.png";
				img2 = "/stud1.png";
				img3 = "/babe2.png";
			}
			if (id == 8) {
				v1 = 80;
				v2 = 30;
				v3 = 100;
				img1 = "/stud3.png";
				img2 = "/babe3.png";
				img3 = "/stud2.png";
			}
			if (id == 9) {
				v1 = 30;
				v2 = 100;
				v3 = 0;
				img1 = "/babe3.png";
				img2 = "/stud3.png";
				img3 = "/babe1.png";
			}
			if (id == 10) {
				v1 = 100;
				v2 = 0;
				v3 = 100;
				img1 = "/stud3.png";
				img2 = "/babe4.png";
				img3 = "/stud2.png";
			}
		} else {
			if (id == 1) {
				v1 = 0;
				v2 = 100;
				v3 = 0;
				img1 = "/babe1.png";
				img2 = "/stud1.png";
				img3 = "/babe2.png";
			}
			if (id == 2) {
				v1 = 100;
				v2 = 20;
				v3 = 100;
				img1 = "/stud1.png";
				img2 = "/babe1.png";
				img3 = "/stud2.png";
			}
			if (id == 3) {
				v1 = 30;
				v2 = 100;
				v3 = 400;
				img1 = "/babe3.png";
				img2 = "/stud3.png";
				img3 = "/babe4.png";
			}
			if (id == 4) {
				v1 = 70;
				v2 = 60;
				v3 = 90;
				img1 = "/stud3.png";
				img2 = "/babe2.png";
				img3 = "/stud4.png";
			}
			if (id == 5) {
				v1 = 70;
				v2 = 90;
				v3 = 90;
				img1 = "/babe1.png";
				img2 = "/stud1.png";
				img3 = "/babe2.png";
			}
			if (id == 6) {
				v1 = 60;
				v2 = 90;
				v3 = 50;
				img1 = "/stud1.png";
				img2 = "/babe4.png";
				img3 = "/stud4.png";
			}
			if (id == 7) {
				v1 = 90;
				v2 = 30;
				v3 = 90;
				img1 = "/babe1.png";
				img2 = "/stud3.png";
				img3 = "/babe2.png";
			}
			if (id == 8) {
				v1 = 20;
				v2 = 100;
				v3 = 20;
				img1 = "/stud3.png";
				img2 = "/babe3.png";
				img3 = "/stud2.png";
			}
			if (id == 9) {
				v1 = 80;
				v2 = 10;
				v3 = 100;
				img1 = "/babe3.png";
				img2 = "/stud4.png";
				img3 = "/babe1.png";
			}
			if (id == 10) {
				v1 = 0;
				v2 = 100;
				v3 = 0;
				img1 = "/stud3.png";
				img2 = "/babe4.png";
				img3 = "/stud2.png";
			}
		}	
			
			// Every call ends by writing all six slide values, so the slides never keep the
			// previous result's speeds or images.
			setProperty("slide.heart-speed.1", v1+"", true);
			setProperty("slide.heart-speed.2", v2+"", true);
			setProperty("slide.heart-speed.3", v3+"", true);
			setProperty("slide.image.1", img1, true);
			setProperty("slide.image.2", img2, true);
			setProperty("slide.image.3", img3, true);
			
	}

	/**
	 * Any font name containing "header" gets medium bold, and it is checked first, so
	 * "header-bold" is not made small; names containing only "bold" get small bold, and the rest
	 * fall to the engine.
	 */
	protected final Font getFont(final String font) {
		if (font.indexOf("header") > -1) {
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
		}
		if (font.indexOf("bold") > -1) {
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
		}
		return super.getFont(font);
	}

	/**
	 * Maps three exact screen names to this app's widgets and passes every other name to the
	 * engine.
	 */
	public final Widget createScreen(final String screenName) {
		Widget view = null;
		if (screenName.compareTo("app.calc") == 0) {
			view = new HeartAnimation();
		} else if (screenName.compareTo("app.result-title") == 0) {
			view = new ResultTitleView();
		}else if (screenName.compareTo("pharo.ex.textinput") == 0) {
			view = new TextInputPage();
		} else {
			view = super.createScreen(screenName);
		}
		return view;
	}

	public final void initLayout() {
		super.initLayout();

		loadProperties("/channel.prop");

		// Percent sizes szw-10..szw-100 and szh-10..szh-100: on a 240-pixel-wide screen, szw-50 is
		// 120 and szw-30 is 72.
		for (int i = 10; i <= 100; i += 10) {
			setProperty("szw-" + i, screenWidth * i / 100 + "", false);
		}
		for (int i = 10; i <= 100; i += 10) {
			setProperty("szh-" + i, screenHeight * i / 100 + "", false);
		}

		final Image header = loadImage("/top_header.png", true);
		setProperty("sz-header-w", header.getWidth() + "", false);
		setProperty("sz-header-h", header.getHeight() + "", false);

		setProperty("sz-body-x", "4", false);
		// The body width leaves sz-body-x free on both sides, so a 240-pixel screen gives a
		// 232-pixel body.
		setProperty("sz-body-w", (screenWidth - (getInt("sz-body-x", 0) << 1)) + "", false);
		setProperty("sz-body-y", (header.getHeight() + 1) + "", false);
		setProperty("sz-body-h", (screenHeight - getInt("sz-body-y", 0) - 1) + "", false);

		setProperty("sz-menu-y", (header.getHeight() + getMargin()) + "", false);
		final Image menuBg = loadImage("/menu_bg.png", true);
		// Centres the menu background horizontally: a 240-pixel screen and a 200-pixel image put
		// it at x 20.
		setProperty("sz-menu-x", (screenWidth / 2 - menuBg.getWidth() / 2) + "", false);
		setProperty("sz-menu-w", menuBg.getWidth() + "", false);
		setProperty("sz-menu-h", (menuBg.getHeight() + 1) + "", false);
		setProperty("sz-menubottom", (getInt("sz-menu-h", 0) - 3) + "", false);
		setProperty("sz-menufull-h", (screenHeight - getInt("sz-menu-y", 0) - getMargin()) + "", false);

		final Image lowHeader = getImage("/top_header.png");
		// The low layout splits the space under the header in half. With a 320-pixel screen and a
		// 40-pixel header, the top body is 140-2 = 138 high, and the low menu starts at 180 plus
		// the margin.
		setProperty("sz-lowmenu-y", ((screenHeight - lowHeader.getHeight()) / 2
				+ lowHeader.getHeight() + getMargin()) + "", false);
		setProperty("sz-lowmenufull-h", (screenHeight - getInt("sz-lowmenu-y", 0) - getMargin()) + "", false);
		setProperty("sz-topbody-y", (lowHeader.getHeight() + 1) + "", false);
		setProperty("sz-topbody-h", ((screenHeight - lowHeader.getHeight()) / 2 - 2) + "", false);
		setProperty("sz-topbody-div", ((screenHeight - lowHeader.getHeight()) / 2 + lowHeader.getHeight())
				+ "", false);

		// Side of the square title image and height of the title row, smaller on displays of 142
		// or less; the title text sits right of the image, and the long text fills the rest below.
		int titleH = 64;
		if (displaySize <= 142) {
			titleH = 48;
		}

		setProperty("info.title.x", titleH + "", true);
		setProperty("info.title.y", lowHeader.getHeight() + "", true);
		setProperty("info.title.w", screenWidth - titleH + "", true);
		setProperty("info.title.h", titleH + "", true);
		setProperty("info.text.x", "0", true);
		setProperty("info.text.y", (lowHeader.getHeight() + titleH) + "", true);
		setProperty("info.text.w", screenWidth + "", true);
		setProperty("info.text.h", (screenHeight - getInt("info.text.y", 0)) + "", true);
		setProperty("info.img.x", "0", true);
		setProperty("info.img.y", lowHeader.getHeight() + "", true);
		setProperty("info.img.w", titleH + "", true);
		setProperty("info.img.h", titleH + "", true);
		setProperty("info.header.x", "0", true);
		setProperty("info.header.y", "0", true);
		setProperty("info.header.w", screenWidth + "", true);
		setProperty("info.header.h", lowHeader.getHeight() + "", true);

		String url = getProperty("url.getmore");
		// A url.getmore containing "JAD" is replaced by the More-URL attribute; a missing or empty
		// value in either place ends as an empty string, never null.
		if (url != null && url.length() > 0) {
			// take the URL from the JAD attribute
			if (url.indexOf("JAD") != -1) {
				url = getJadProperty("More-URL");
				if (url == null || url.length() == 0) {
					url = "";
				}
			}
		}else{
			url = "";
		}
		setProperty("url.getmore", url, true);

		// Daily rotation: when the stored day of month differs from today's, the result advances
		// by one and wraps past result.items to 1. With no record both values are 0, and a day of
		// month is never 0, so the first run moves result.today to 1.
		this.loadToday();
		final int maxResults = getInt("result.items", 1);
		int today = getInt("result.today", 0);
		final int savedDay = getInt("_save.day", 0);
		final Calendar rightNow = Calendar.getInstance();
		final int nowDay = rightNow.get(Calendar.DAY_OF_MONTH);
		if (savedDay != nowDay) {
			today++;
			if (today > maxResults) {
				today = 1;
			}
			setProperty("result.today", "" + today, true);
			setProperty("_save.day", "" + nowDay, true);
			this.saveToday();
		}

		// The chosen start view is also stored as view.start.
		if (getString("splash", "-").compareTo("true") == 0) {
			showView(getInt("view.splash", 0));
			setProperty("view.start", getProperty("view.splash"), true);
		} else {
			showView(getInt("view.main", 0));
			setProperty("view.start", getProperty("view.main"), true);
		}
		// show language select page if enabled
		if (this.isFirstLaunch()) {
			// The language view is shown after the start view, only on first launch and only when
			// select-lang is "true".
			if (getString("select-lang", "-").compareTo("true") == 0) {
				showView(getInt("view.lang", 0));
			}
		}
		setProperty("adsoff", "true", true);

	}

	protected final void onSettingChanged(final String settingName,
			final String settingValue) {
		// The score settings add their value to result.score or subtract it; a value that does not
		// parse counts as 0.
		if (settingName.compareTo("result.score-plus") == 0) {
			int value = 0;
			try {
				value = Integer.parseInt(settingValue);
			} catch (final Exception e) {
				// ignore
			}
			value = getInt("result.score", 0) + value;
			setProperty("result.score", "" + value, true);
		} else if (settingName.compareTo("result.score-min") == 0) {
			int value = 0;
			try {
				value = Integer.parseInt(settingValue);
			} catch (final Exception e) {
				// ignore
			}
			value = getInt("result.score", 0) - value;
			setProperty("result.score", "" + value, true);
		}
		if (settingName.compareTo("sys.sound") == 0) {
			if (settingValue.compareTo("on") == 0) {
				// Sound "on" maps item-select to "1", and any other value maps it to "2".
				setProperty("sound.item-select", "1", false);
			} else {
				setProperty("sound.item-select", "2", false);
			}
		}
		super.onSettingChanged(settingName, settingValue);
		// This runs after the engine has handled the setting, so sys.lang is set once more and
		// reload follows from it.
		if (settingName.compareTo("sys.lang") == 0) {
			setProperty("sys.lang", settingValue, false);
			// re-initialise for new language
			reload();
		}
	}

	/**
	 * The record holds two ints, result.today and then the saved day of month, in the order
	 * saveToday writes them. A missing record sets both to "0"; a read failure is swallowed, which
	 * leaves any value already read in place.
	 */
	private static void loadToday() {
		final String fileName = "today_" + recordSuffix;
		final byte[] bytes = readRecord(fileName, 1);
		if (bytes == null) {

			setProperty("result.today", "0", false);
			setProperty("_save.day", "0", false);
			return;
		}
		final ByteArrayInputStream array = new ByteArrayInputStream(bytes);
		final DataInputStream in = new DataInputStream(array);
		try {
			int today = in.readInt();
			setProperty("result.today", "" + today, false);
			int saveDay = in.readInt();
			setProperty("_save.day", "" + saveDay, false);
		} catch (final Exception e) {
		}
	}

	/**
	 * Writes the same pair in the order loadToday reads it; a failure while writing is swallowed.
	 */
	private static void saveToday() {
		final ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		final DataOutputStream outData = new DataOutputStream(byteArrayOS);
		try {
			outData.writeInt(getInt("result.today", 1));
			outData.writeInt(getInt("_save.day", 0));
			final String fileName = "today_" + recordSuffix;
			writeRecord(fileName, byteArrayOS.toByteArray());
		} catch (final Exception e) {
		}
	}

	protected final void onKey(final boolean keydown, final int key) {
		if (getCurrentView() == getInt("view.result-today", 0)) {
			// '*' followed by '#'
			if (lastKeyCode == Canvas.KEY_STAR && key == Canvas.KEY_POUND) {
				// advance to the next result for today
				int today = getInt("result.today", 0);
				// Same wrap as the daily rotation in initLayout, but without a group prefix and
				// with 100 as the fallback count.
				final int maxResults = getInt("result.items", 100);
				today++;
				if (today > maxResults) {
					today = 1;
				}
				setProperty("result.today", "" + today, true);
				this.saveToday();
				refreshView(getCurrentView());
			}
		}
		// Updated on every event, down or up, so releasing '*' leaves it as the previous key and
		// '*' then '#' still matches.
		lastKeyCode = key;
		super.onKey(keydown, key);
	}
}
