/*
 * Runs the game on its own thread. It polls the screen's running flag and moves the board once
 * each step interval has passed. After a move it flushes the drawing, and it skips moves while the
 * screen is paused.
 */
package pl.valdelix.snake;

final class GameLoop extends Thread {

    private final GameScreen canvas;

    GameLoop(GameScreen canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        while (GameScreen.checkRunning(canvas)) {
            long now = System.currentTimeMillis();
            long delta = now - GameScreen.getLastFrameTime(canvas);

            // Elapsed time counts from the previous step. The timestamp advances even while
            // paused, so resuming brings no burst of catch-up moves.
            if (delta >= GameScreen.getBoard(canvas).getStepInterval()) {
                if (!GameScreen.isPaused(canvas)) {
                    GameScreen.getBoard(canvas).move();
                    canvas.flushGraphics();
                }

                GameScreen.setLastFrameTime(canvas, now);
            } else {
                // Wait half of the time left until the next step is due
                try {
                    // With a 200 ms interval and 120 ms elapsed, this sleeps 40 ms and then checks
                    // again, so the step lands near its due time.
                    sleep((GameScreen.getBoard(canvas).getStepInterval() - delta) / 2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
