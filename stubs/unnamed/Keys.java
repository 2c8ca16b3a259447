package unnamed;

import javax.microedition.lcdui.Graphics;

import legend.MyMIDlet;

/**
 * Stand-in for the billing helper: paid extras bought by SMS, with its offer page, confirm page
 * and alert. Billing is on, so the mall opens, but every purchase answers "not paid" and nothing
 * is ever granted. The bought flags stay false whatever is pressed.
 */
final class Keys {
	/**
	 * A page is up (the offer, or with confirmMode the confirm step). It takes every key.
	 */
	static boolean showing;
	/**
	 * An alert is up. Any key closes it.
	 */
	static boolean alerting;
	static boolean confirmMode;
	/**
	 * Id of the extra on the page.
	 */
	static int page;
	static String alert;
	static boolean blessingBought;
	static boolean magnetBought;
	/**
	 * Door 34 is paid for.
	 */
	static boolean muted;
	/**
	 * Battle option 5 opens offer 0 when this is set; it stays false, so the option sends event 8.
	 */
	static boolean soundOn;
	/**
	 * Billing is on: the right soft key opens the mall and '*' asks for the airship.
	 */
	static boolean active = true;
	static boolean busy;
	static boolean fromGame;

	Keys(MyMIDlet midlet) {}

	/**
	 * Asks to buy extra id: straight to the confirm step.
	 */
	static void purchase(int id, int price) {
		page = id;
		confirmMode = true;
		showing = true;
	}

	/**
	 * Offers extra id on a page first.
	 */
	void request(int id, int mode) {
		page = id;
		confirmMode = false;
		showing = true;
	}

	// page keys: 5 goes on to the confirm step, 6 leaves
	void handleKey(int key) {
		if (key == 5)
			confirmMode = true;
		else if (key == 6)
			showing = false;
	}

	// confirm keys: 5 sends the request, which always answers unpaid; 6 leaves
	void handleConfirmKey(int key) {
		if (key == 5) {
			showing = false;
			confirmMode = false;
			alert = "\u8d2d\u4e70\u672a\u6210\u529f"; // 购买未成功
			alerting = true;
		} else if (key == 6) {
			showing = false;
			confirmMode = false;
		}
	}

	static void handlePopupKey(int key) {
		if (key != 0)
			alerting = false;
	}

	static void drawPage(Graphics g, int id) {
		drawBox(g, "\u6b64\u9879\u9700\u8981\u4ed8\u8d39\u5f00\u901a", "\u786e\u5b9a", "\u8fd4\u56de"); // 此项需要付费开通 确定 返回
	}

	static void drawConfirm(Graphics g) {
		drawBox(g, "\u786e\u8ba4\u8d2d\u4e70\uff1f", "\u786e\u5b9a", "\u8fd4\u56de"); // 确认购买？ 确定 返回
	}

	static void drawAlert(Graphics g, String text) {
		drawBox(g, text, null, null);
	}

	// Pages and alerts cover the whole screen: a plain box with the text and the soft key labels.
	private static void drawBox(Graphics g, String text, String left, String right) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.drawRect(20, 120, 199, 80);
		if (text != null)
			g.drawString(text, 120, 150, Graphics.TOP | Graphics.HCENTER);
		if (left != null)
			g.drawString(left, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
		if (right != null)
			g.drawString(right, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
