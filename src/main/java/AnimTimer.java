import java.util.TimerTask;

public final class AnimTimer extends TimerTask {

	public int frame = 0;
	public static boolean flashOn = true;

	public final void run() {
		try {
			int unreadTotal = 0;
			// frame cycles 0, 1, 0, 1, so the blink pattern and flashOn swap on every tick.
			if (frame == 2) {
				frame = 0;
			}
			if (frame == 0) {
				GameState.unreadBlink[0] = 0;
				GameState.unreadBlink[1] = 1;
				GameState.unreadBlink[2] = 0;
				GameState.unreadBlink[3] = 1;

				if (GameState.featureToggles[8] == 1) {
					flashOn = true;
				}
			} else if (frame == 1) {
				GameState.unreadBlink[0] = 1;
				GameState.unreadBlink[1] = 0;
				GameState.unreadBlink[2] = 1;
				GameState.unreadBlink[3] = 0;

				if (GameState.featureToggles[8] == 1) {
					flashOn = false;
				}
			}

			frame += 1;

			// unreadCounts needs at least as many elements as chatNames, and each
			// element's text must parse as an int; otherwise the catch below shows the error
			// dialog.
			int size = GameState.chatNames.size();

			for (int i = 0; i < size; i++) {
				unreadTotal = unreadTotal
						+ Integer.parseInt(GameState.unreadCounts
								.elementAt(i).toString());
			}

			// On menus 7, 14 and 21 with featureToggles[8] set and no popup, the whole screen repaints
			// and the header-only repaint is skipped.
			if (GameState.getScreen() == 7
					|| GameState.getScreen() == 14
					|| GameState.getScreen() == 21) {
				if ((GameState.featureToggles[8] == 1)
						&& (GameState.popupState == 0)) {
					max99.canv.repaint();
					return;
				}
			}

			// only the header area needs redrawing while counters are pending
			if (unreadTotal > 0 && GameState.popupState == 0) {
				max99.canv.repaint(
						0,
						0,
						GameState.screenWidth,
						GameState.lineHeight + 8);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			CommandDispatcher.showDialog("Error timer class", ex.getMessage(),
					"Back", "", 0);
		}
	}
}
