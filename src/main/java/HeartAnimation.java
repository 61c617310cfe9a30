/*
 * Draws a heartbeat-monitor strip along the bottom of its bounds, with a slide image shown above
 * it. update moves a flat line across the strip and, only while the fire key is held (paused is
 * true), counts down to each ten-frame beat and advances through numbered slides that loadCycle
 * reads from engine properties. Each new slide is revealed behind a curtain that grows down and
 * then back up (fillY), and a slide taller than the space above the strip scrolls. paint draws the
 * line or beat frames, the clipped image and the curtain, and blinks the left soft key label.
 * setBounds must come before init, because init derives heartY, imageX and imageY from the bounds.
 */
import app.engine.Engine;
import app.engine.Widget;
import app.xml.Node;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeartAnimation implements Widget {
	private int x;
	private int y;
	private int w;
	private int h;
	/**
	 * -1 when no beat is running; 0 to 9 index bheart during a beat.
	 */
	private int frame;
	/**
	 * x of the right end of the flat line; it moves 3 px per update.
	 */
	private int lineX;
	private int heartY;
	private int beatX;
	private int tickSpeed;
	/**
	 * Updates left before the next beat; it counts down only while paused.
	 */
	private int pause;
	private int cycle;
	private int speeds;
	/**
	 * Held updates left on the current slide before the next slide loads.
	 */
	private int wait;
	/**
	 * Lower edge of the curtain; any value above 0 means a curtain animation is running.
	 */
	private int fillY;
	/**
	 * Vertical draw position of an overflowing image, 0 or negative.
	 */
	private int iy;
	private boolean scrollUp;
	private boolean fillUp;
	private boolean paused;
	private Image[] bheart;
	private Image iheart;
	private Image image;
	private String imageURL;
	private int imageX;
	private int imageY;

	public final void init(int viewId, int transition, Node node, boolean focused) {
		this.beatX = -1;
		this.frame = -1;

		this.lineX = 0;
		this.tickSpeed = 100;
		this.pause = 10;
		this.cycle = 0;
		this.image = null;
		this.fillUp = true;
		this.scrollUp = true;
		this.fillY = this.heartY;
		this.iy = 0;
		this.paused = false;

		this.bheart = new Image[10];

		for (int i = 0; i < 10; i++) {
			this.bheart[i] = Engine.loadImage(
					new StringBuffer().append("/Heartb_").append(i + 1).append(
							".png").toString(), false);

		}
		this.iheart = Engine.loadImage("/Heartb_flat.png", false);

		// Puts the strip flush with the bottom of the bounds, and centres the image in the area
		// above it: y=0, h=320 and a 40 px frame give heartY 280 and imageY 140.
		this.heartY = (this.h + this.y - this.bheart[0].getHeight());
		this.imageY = ((this.heartY - this.y) / 2 + this.y);
		this.imageX = (this.w / 2 + this.x);
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	/**
	 * The 10 px allowance lets slightly tall images stay centred: with a 320 px screen and a 40 px
	 * strip, a 295 px image overflows (285 > 280), but a 290 px image does not.
	 */
	private boolean isImageOverflowing() {
		if (this.image != null) {
			int screenHeight = Engine.screenHeight
					- this.bheart[0].getHeight();

			if (this.image.getHeight() - 10 > screenHeight) {
				return true;
			}
		}
		return false;
	}

	public final void update() {
		this.lineX += 3;

		// The line wraps only between beats, so a beat is never cut off.
		if ((this.lineX > Engine.screenWidth) && (this.frame == -1)) {
			this.lineX = 0;

		}
		this.tickSpeed = this.speeds;

		if (this.tickSpeed > 100) {
			this.tickSpeed = 100;
		}
		if (this.tickSpeed < 0) {
			this.tickSpeed = 0;
		}
		// the faster the heart, the shorter the wait until the next beat
		int lessSpeedScaled = 110 - (this.tickSpeed / 2 + 50);

		if (this.frame >= 0) {
			this.frame += 1;

			if (this.frame >= 10) {
				// The line resumes 6 px past the right edge of the finished beat image.
				this.lineX = (this.beatX + this.bheart[0].getWidth() + 6);
				this.beatX = -1;
				this.frame = -1;
			}
		}

		if (this.pause != 0) {
			if (this.paused) {
				this.pause -= 1;
			}
		} else {
			// The beat starts 2 px left of the line's end, and the countdown reloads.
			this.beatX = (this.lineX - 2);
			this.frame = 0;
			this.pause = lessSpeedScaled;
		}

		// The first update loads slide 1 even when the key is not held; after that, a slide
		// advances after 100 held updates.
		if (this.cycle <= 0) {
			this.cycle = 1;

			loadCycle();

			this.wait = 100;
		} else {
			if (this.paused) {
				this.wait -= 1;

			}
			if (this.wait <= 0) {
				this.cycle += 1;

				loadCycle();

				this.wait = 100;
			}
		}

		if (this.fillY > 0) {
			// With heartY 280 the step is 46, so starting from 1 the curtain reaches full cover on
			// the seventh update.
			int fillSpeed = this.heartY / 6;

			if (this.fillUp) {
				this.fillY += fillSpeed;

				if (this.fillY >= this.heartY) {
					this.fillY = this.heartY;

					this.fillUp = false;

					this.iy = 0;
					this.scrollUp = true;

					// On IOException the previous slide's image stays.
					try {
						this.image = Image.createImage(this.imageURL);
					} catch (IOException e) {
					}
				}
			} else {
				this.fillY -= fillSpeed;

				if (this.fillY <= 0) {
					this.fillY = 0;
					this.fillUp = true;
				}
			}
		} else if ((isImageOverflowing()) && (this.image != null)) {
			int screenHeight = Engine.screenHeight
					- this.bheart[0].getHeight();

			// scroll a tall image up and back down
			if (this.scrollUp) {
				this.iy -= 1;

				if (this.image.getHeight() + this.iy <= screenHeight) {
					this.scrollUp = false;
				}
			} else {
				this.iy += 1;

				if (this.iy == 0) {
					this.scrollUp = true;
				}
			}
		}

		if (this.frame == 1) {
			// Vibrates once per beat, for 10 ms at speed 0 up to 35 ms at speed 100.
			int vibrateLength = this.tickSpeed / 4 + 10;

			Display.getDisplay(Engine.midlet).vibrate(vibrateLength);
		}
	}

	public final void paint(Graphics surface) {
		surface.setColor(0);

		surface.fillRect(this.x, this.y, this.w, this.h);

		if (this.frame != -1) {
			if (this.frame < 5) {
				// For frames 0 to 4 the old flat line stays visible, with its right edge at lineX.
				surface.drawImage(this.iheart,
						this.lineX - this.iheart.getWidth(), this.heartY, Graphics.TOP | Graphics.LEFT);
			}
			surface.drawImage(this.bheart[this.frame], this.beatX, this.heartY, Graphics.TOP | Graphics.LEFT);

			// On the last frame, a short flat segment is drawn to the right of the beat.
			if (this.frame == 9) {
				surface
						.drawImage(this.iheart, this.beatX
								+ this.bheart[0].getWidth()
								- this.iheart.getWidth() + 4, this.heartY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			surface.drawImage(this.iheart, this.lineX - this.iheart.getWidth(),
					this.heartY, Graphics.TOP | Graphics.LEFT);
		}

		if (this.image != null) {
			// Clips to the area above the strip, so the image never covers the heart.
			Engine.pushClip(surface, this.x, this.y, this.w, this.heartY - this.y - 1);

			if (isImageOverflowing()) {
				surface.drawImage(this.image, this.imageX, this.iy, Graphics.HCENTER | Graphics.TOP);
			} else {
				surface.drawImage(this.image, this.imageX, this.imageY, Graphics.HCENTER | Graphics.VCENTER);
			}

			Engine.popClip(surface);
		}

		// The curtain covers from y down to fillY; the early return leaves the soft key unchanged
		// during transitions.
		if (this.fillY > 0) {
			surface.setColor(0);
			surface.fillRect(this.x, this.y, this.w, this.fillY - this.y);
			return;
		}

		if (!this.paused) {
			if (Engine.isFlashOn()) {
				if (Engine.getSoftKeyLeft().length() == 0) {
					Engine.setLeftSoftKey(Engine.getProperty("str.press"));
				}
			} else if (Engine.getSoftKeyLeft().length() > 0) {
				Engine.setLeftSoftKey("");
			}
		}
	}

	public final void translate(int offsetX, int offsetY) {
	}

	public final void keyPressed(int keyCode, int gameAction) {
		// The FIRE game action counts as the fire key too.
		if ((keyCode == Engine.fireKey) || (gameAction == Canvas.FIRE)) {
			Engine.setLeftSoftKey("");
			// pause is set to 1, so the first held update brings it to 0 and the next one starts a
			// beat.
			this.paused = true;
			this.pause = 1;
		}
	}

	public final void keyReleased(int keyCode, int gameAction) {
		if ((keyCode == Engine.fireKey) || (gameAction == Canvas.FIRE)) {
			this.paused = false;
			// Restarting the wait makes each new hold last a full 100 updates before the slide
			// advances.
			this.wait = 100;
		}
	}

	public final void setFocused(boolean focused) {
		Engine.setInputEnabled(false);
	}

	/**
	 * An empty slide.image.N ends the sequence by showing the view.result view; otherwise it
	 * starts the curtain for the new slide.
	 */
	private void loadCycle() {
		this.imageURL = null;

		this.speeds = Engine.getInt(new StringBuffer().append(
				"slide.heart-speed.").append(this.cycle).toString(), 0);

		this.imageURL = Engine.getString(new StringBuffer().append(
				"slide.image.").append(this.cycle).toString(), "");

		if (this.imageURL.length() == 0) {
			Engine.showView(Engine.getInt("view.result", 0));
		} else {
			this.fillY = 1;
			this.fillUp = true;
		}
	}
}
