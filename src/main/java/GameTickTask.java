import java.util.TimerTask;

/**
 * Periodic timer task: sends keepalive pings, clears timed status text and
 * hint flags, scrolls the marquee text and sends an idle message.
 */
public final class GameTickTask extends TimerTask {

    /**
     * Counts every run of this task and drives all tick-based periods below.
     */
    public static int tickCount = 0;

    public final void run() {
        try {
            tickCount++;

            // Keepalive goes out every 60th tick, only while flag 6 is set and a socket exists.
            if (GameState.featureToggles[6] == 1 && CommandDispatcher.session.socket != null
                    && tickCount % 60 == 0) {
                CommandDispatcher.session.send(MessageText.keepAlive());
            }

            // Runs once, on the second tick.
            if (tickCount == 2) {
                GameState.loadResources();
            }

            // -1 means no banner is up. Resetting it makes the 4000 ms clear fire only once per
            // banner.
            if (CommandDispatcher.statusBannerTime != -1L
                    && System.currentTimeMillis() > CommandDispatcher.statusBannerTime + 4000L) {
                CommandDispatcher.statusBannerTime = -1L;
                GameState.topBannerText = "";
            }

            if (CommandDispatcher.snapshotRequestTime != -1L
                    && System.currentTimeMillis() > CommandDispatcher.snapshotRequestTime + 2000L) {
                CommandDispatcher.snapshotRequestTime = -1L;
                GameState.pictureSavePending = true;
                max99.canv.repaint();
            }

            if (GameState.screenChangeTime != -1L
                    && System.currentTimeMillis() > GameState.screenChangeTime + 3000L) {
                GameState.screenChangeTime = -1L;
                GameState.cacheClearPending = true;
                max99.canv.repaint();
            }

            // Marquee: after more than 3 ticks past the right edge, each tick drops the first 6
            // characters.
            if (GameState.getScreen() == 5
                    && GameState.hoveredTextWidth > GameState.screenWidth - 20
                    && GameState.popupState == 0) {
                GameState.marqueeTicks++;
                if (GameState.marqueeTicks > 3 && GameState.marqueeText.length() > 6) {
                    GameState.marqueeText = GameState.marqueeText.substring(6);
                    max99.canv.repaint();
                }
            }

            // Once the shortened text is narrower than half the area plus 20, the full text is
            // restored and the delay restarts.
            if (GameState.getScreen() == 5
                    && GameState.normalFont.stringWidth(GameState.marqueeText) + 17
                    < GameState.screenWidth / 2 + 20
                    && GameState.popupState == 0) {
                GameState.marqueeTicks = 0;
                GameState.marqueeText = GameState.hoveredText;
                max99.canv.repaint();
            }

            // 0 means the bar is stopped. It advances 10 px per tick and wraps to 1, not 0, so it
            // keeps moving. With screenWidth 240 it wraps when it reaches 212.
            if (GameState.progressWidth != 0) {
                GameState.progressWidth += 10;
                if (GameState.progressWidth >= GameState.screenWidth - 28) {
                    GameState.progressWidth = 1;
                }
                max99.canv.repaint(13, GameState.screenHeight / 2 + 5,
                                   GameState.screenWidth - 26, GameState.lineHeight);
            }

            // Sent once, exactly 120 ticks after SocketThread.lastSendTick, and never in states 0,
            // 2, 3 or 4.
            if (CommandDispatcher.session.socket != null
                    && tickCount == SocketThread.lastSendTick + 120
                    && GameState.getScreen() != 0
                    && GameState.getScreen() != 2
                    && GameState.getScreen() != 3
                    && GameState.getScreen() != 4) {
                CommandDispatcher.session.send(MessageText.idleMessage());
            }
        } catch (Exception e) {
            // An exception only ends this tick. If it escaped, it would kill the Timer thread and
            // stop all later ticks.
            return;
        }
    }
}
