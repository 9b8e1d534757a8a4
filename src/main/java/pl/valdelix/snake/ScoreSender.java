/*
 * Runs SnakeExtreme.sendScore once on its own thread, off the UI thread.
 */
package pl.valdelix.snake;

final class ScoreSender extends Thread {

    private final SnakeExtreme game;

    ScoreSender(SnakeExtreme game) {
        this.game = game;
    }

    public final void run() {
        game.sendScore();
    }
}
