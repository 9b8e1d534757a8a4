/*
 * Full-screen canvas that holds the current board and its renderer, turns key presses into a
 * requested direction, and paints cells into its off-screen buffer. start sets the running flag
 * and launches a GameLoop thread, which reads running, paused, board and lastFrameTime through the
 * static accessors. stop and endGame clear running, so that loop exits. setBoard must come before
 * start, redraw or any key press, because they all use board or renderer.
 */
package pl.valdelix.snake;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.BoardRenderer;
import unnamed.SnakeGame;

public final class GameScreen extends GameCanvas {

    private SnakeGame board;
    private BoardRenderer renderer;
    private Graphics graphics;
    /**
     * Volatile because the GameLoop thread reads these flags while the UI thread writes them.
     */
    private volatile boolean running;
    private volatile boolean paused;

    /**
     * Time of the last step in milliseconds, set by start and afterwards by the loop thread.
     */
    private long lastFrameTime;

    private SnakeExtreme owner;


    public GameScreen(SnakeExtreme owner) {
        // Passing false keeps key events for game keys, so keyPressed receives them.
        super(false);
        setFullScreenMode(true);
        // This Graphics draws into the off-screen buffer; nothing appears until flushGraphics.
        graphics = getGraphics();
        this.owner = owner;
    }

    protected final void showNotify() {
        super.showNotify();
        setFullScreenMode(true);
        paused = false;
    }

    protected final void hideNotify() {
        super.hideNotify();
        // The loop thread keeps running while hidden but skips moves until showNotify or resume
        // clears this flag.
        paused = true;
    }


    public final boolean isRunning() {
        return running;
    }


    public final void resume() {
        paused = false;
    }


    public final void stop() {
        running = false;
    }

    public final void start() {
        running = true;
        // Without this reset, the old or zero timestamp would make the first step fire at once
        // instead of after one interval.
        lastFrameTime = System.currentTimeMillis();
        Thread t = new GameLoop(this);
        t.start();
    }


    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        // Game actions are checked first; a key that maps to none reaches the numeric keypad
        // switch below. Either way, only nextDirection is set here.
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                board.nextDirection = SnakeGame.LEFT;
                return;
            case Canvas.UP:
                board.nextDirection = SnakeGame.UP;
                return;
            case Canvas.RIGHT:
                board.nextDirection = SnakeGame.RIGHT;
                return;
            case Canvas.DOWN:
                board.nextDirection = SnakeGame.DOWN;
                return;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM2:
                board.nextDirection = SnakeGame.UP;
                return;
            case Canvas.KEY_NUM8:
                board.nextDirection = SnakeGame.DOWN;
                return;
            case Canvas.KEY_NUM4:
                board.nextDirection = SnakeGame.LEFT;
                return;
            case Canvas.KEY_NUM6:
                board.nextDirection = SnakeGame.RIGHT;
                return;
        }
    }


    public final void setBoard(SnakeGame board) {
        // Clears the whole buffer to black, so cells from a previous game do not remain visible.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        this.board = board;
        this.renderer = new BoardRenderer(board);
    }


    /**
     * Draws only into the buffer; the result shows after the next flushGraphics, which the loop
     * calls after each move.
     */
    public final void drawCell(int cx, int cy) {
        renderer.drawCell(cx, cy, board.getCell(cx, cy), graphics);
    }

    public final void endGame() {
        // Clearing running lets the loop thread finish its current pass and exit before the
        // game-over form appears.
        running = false;
        owner.gameOver();
    }

    public final void redraw() {
        int columns = board.getColumns();
        int rows = board.getRows();

        // Cells are addressed as (column, row), so the loops pass col first.
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                renderer.drawCell(col, row, board.getCell(col, row), graphics);
            }
        }

        flushGraphics();
    }

    /**
     * Static accessors through which GameLoop reads and writes this screen's private state.
     */
    static boolean checkRunning(GameScreen screen) {
        return screen.running;
    }

    static long getLastFrameTime(GameScreen screen) {
        return screen.lastFrameTime;
    }

    static SnakeGame getBoard(GameScreen screen) {
        return screen.board;
    }

    static boolean isPaused(GameScreen screen) {
        return screen.paused;
    }

    static long setLastFrameTime(GameScreen screen, long time) {
        return screen.lastFrameTime = time;
    }
}
