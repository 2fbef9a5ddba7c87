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
            if (GameState.flags[6] == 1 && CommandDispatcher.session.socket != null
                    && tickCount % 60 == 0) {
                CommandDispatcher.session.send(MessageText.keepAlive());
            }

            // Runs once, on the second tick.
            if (tickCount == 2) {
                GameState.reset();
            }

            // -1 means no pending status. Resetting it makes the 4000 ms clear fire only once per
            // send.
            if (CommandDispatcher.lastSendTime != -1L
                    && System.currentTimeMillis() > CommandDispatcher.lastSendTime + 4000L) {
                CommandDispatcher.lastSendTime = -1L;
                GameState.statusText = "";
            }

            if (CommandDispatcher.lastActivityTime != -1L
                    && System.currentTimeMillis() > CommandDispatcher.lastActivityTime + 2000L) {
                CommandDispatcher.lastActivityTime = -1L;
                GameState.showHint = true;
                max99.canv.repaint();
            }

            if (GameState.hintTime != -1L
                    && System.currentTimeMillis() > GameState.hintTime + 3000L) {
                GameState.hintTime = -1L;
                GameState.hideHint = true;
                max99.canv.repaint();
            }

            // Marquee: after more than 3 ticks past the right edge, each tick drops the first 6
            // characters.
            if (GameState.getState() == 5
                    && GameState.posX > GameState.areaWidth - 20
                    && GameState.paused == 0) {
                GameState.scrollCount++;
                if (GameState.scrollCount > 3 && GameState.scrollText.length() > 6) {
                    GameState.scrollText = GameState.scrollText.substring(6);
                    max99.canv.repaint();
                }
            }

            // Once the shortened text is narrower than half the area plus 20, the full text is
            // restored and the delay restarts.
            if (GameState.getState() == 5
                    && GameState.font.stringWidth(GameState.scrollText) + 17
                    < GameState.areaWidth / 2 + 20
                    && GameState.paused == 0) {
                GameState.scrollCount = 0;
                GameState.scrollText = GameState.fullText;
                max99.canv.repaint();
            }

            // 0 means the bar is stopped. It advances 10 px per tick and wraps to 1, not 0, so it
            // keeps moving. With areaWidth 240 it wraps when it reaches 212.
            if (GameState.scrollPos != 0) {
                GameState.scrollPos += 10;
                if (GameState.scrollPos >= GameState.areaWidth - 28) {
                    GameState.scrollPos = 1;
                }
                max99.canv.repaint(13, GameState.height / 2 + 5,
                                   GameState.height - 26, GameState.barY);
            }

            // Sent once, exactly 120 ticks after SocketThread.lastStatus, and never in states 0,
            // 2, 3 or 4.
            if (CommandDispatcher.session.socket != null
                    && tickCount == SocketThread.lastStatus + 120
                    && GameState.getState() != 0
                    && GameState.getState() != 2
                    && GameState.getState() != 3
                    && GameState.getState() != 4) {
                CommandDispatcher.session.send(MessageText.idleMessage());
            }
        } catch (Exception e) {
            // An exception only ends this tick. If it escaped, it would kill the Timer thread and
            // stop all later ticks.
            return;
        }
    }
}
