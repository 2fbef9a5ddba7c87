import java.util.TimerTask;

public final class AnimTimer extends TimerTask {

	public int frame = 0;
	public static boolean flashOn = true;

	public final void run() {
		try {
			int cl = 0;
			// frame cycles 0, 1, 0, 1, so the blink pattern and flashOn swap on every tick.
			if (frame == 2) {
				frame = 0;
			}
			if (frame == 0) {
				AppState.blinkFrames[0] = 0;
				AppState.blinkFrames[1] = 1;
				AppState.blinkFrames[2] = 0;
				AppState.blinkFrames[3] = 1;

				if (AppState.options[8] == 1) {
					flashOn = true;
				}
			} else if (frame == 1) {
				AppState.blinkFrames[0] = 1;
				AppState.blinkFrames[1] = 0;
				AppState.blinkFrames[2] = 1;
				AppState.blinkFrames[3] = 0;

				if (AppState.options[8] == 1) {
					flashOn = false;
				}
			}

			frame += 1;

			// notificationCounts needs at least as many elements as notifications, and each
			// element's text must parse as an int; otherwise the catch below shows the error
			// dialog.
			int size = AppState.notifications.size();

			for (int i = 0; i < size; i++) {
				cl = cl
						+ Integer.parseInt(AppState.notificationCounts
								.elementAt(i).toString());
			}

			// On menus 7, 14 and 21 with options[8] set and no popup, the whole screen repaints
			// and the header-only repaint is skipped.
			if (AppState.getMenu() == 7
					|| AppState.getMenu() == 14
					|| AppState.getMenu() == 21) {
				if ((AppState.options[8] == 1)
						&& (AppState.popupState == 0)) {
					max99.canv.repaint();
					return;
				}
			}

			// only the header area needs redrawing while counters are pending
			if (cl > 0 && AppState.popupState == 0) {
				max99.canv.repaint(
						0,
						0,
						AppState.screenWidth,
						AppState.headerHeight + 8);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			MessageDialog.showDialog(new StringBuffer().append("Error timer class").toString(), ex.getMessage(),
					"Back", "", 0);
		}
	}
}
