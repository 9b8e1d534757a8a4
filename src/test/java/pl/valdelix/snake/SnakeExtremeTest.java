/*
 * Runs the whole MIDlet end to end. A class-wide setup starts a local HTTP endpoint that records
 * upload bodies and collects platform messages, then launches the headless host once. Each test
 * reaches the name form through launch(), walks the menus by pressing labelled form items, and
 * sends key codes. It waits by polling the current screen's title or the board's cells. Several
 * tests stop the game loop thread and call move() on the board directly, so positions do not
 * depend on timing. quit() stops any running loop and destroys the MIDlet, so the next launch()
 * starts over.
 */
package pl.valdelix.snake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

import unnamed.Direction;
import unnamed.Replay;
import unnamed.SnakeGame;

/**
 * Runs the MIDlet in MicroEmulator's headless host in this JVM, as the host starts it: buttons go
 * through the MIDlet's item listener with the current Form's items, keys through the host's key
 * handling of the canvas. Submit Score reaches a server on 127.0.0.1 through Java's HTTP proxy
 * setting, which is how the upload is pointed at this machine.
 */
public class SnakeExtremeTest {

    /**
     * Bodies received by the endpoint. The server thread adds to this list while the test thread
     * reads it, hence a concurrent list. It is static and shared across tests, so a test clears it
     * before counting.
     */
    private static final List<byte[]> uploads = new CopyOnWriteArrayList<byte[]>();
    /**
     * Text of each message the host reports through Message. The listener is added once, before
     * the host starts.
     */
    private static final List<String> platformMessages = new CopyOnWriteArrayList<String>();

    /**
     * The MIDlet instance of the current test, set by launch().
     */
    private SnakeExtreme midlet;

    @BeforeClass
    public static void startHost() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the bound address when
        // the proxy port is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole request body in 4096-byte chunks until read returns -1 at the end of the
        // stream. It stores the body, then answers 200 with a length of -1, which sends no
        // response body.
        server.createContext("/snake/nokia/SS", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            uploads.add(body.toByteArray());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Message.addListener((level, title, text, throwable) -> platformMessages.add(text));
        // The system class loader makes the MIDlet's classes the same ones this test sees; the
        // casts to SnakeExtreme and GameScreen depend on that. With in-memory record stores, the
        // stored name does not outlive this JVM.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "pl.valdelix.snake.SnakeExtreme"});
    }

    @Before
    public void launch() throws InterruptedException {
        // The first test uses the instance Headless.main started. After quit() destroyed it, the
        // current MIDlet is no longer a SnakeExtreme (the instanceof also covers null), so
        // initMIDlet starts a new one.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof SnakeExtreme)) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (SnakeExtreme) MIDletBridge.getCurrentMIDlet();
        // The name form carries the MIDlet's title, so this waits until the name form is shown.
        waitFor("Snake Extreme");
    }

    @After
    public void quit() throws InterruptedException {
        // This is skipped when the test has already ended this MIDlet, as the exit test does. A
        // test that calls quit() and then launch() gets here with the newer instance.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            // The loop is stopped and joined first, so no loop thread from this test keeps
            // stepping into the next one.
            if (current() instanceof GameScreen) {
                stopLoop((GameScreen) current());
            }
            midlet.notifyDestroyed();
        }
    }

    @Test
    public void nameFormShowsStoredNameAndSavesTypedOne() throws Exception {
        // quit() comes first so the name is written before the name form reads it on the next
        // launch. writeStoredName relies on store cfg3 and its record 1 already existing, left
        // there by the earlier launch.
        quit();
        writeStoredName("zoe");
        launch();
        assertEquals("zoe", nameField().getString());

        enterName("ann");
        assertEquals("ann", storedName());

        quit();
        launch();
        // An empty name is still saved over the stored one, not skipped.
        enterName("");
        assertEquals("", storedName());
    }

    @Test
    public void playShowsBoardAndStepsAtSpeedInterval() throws Exception {
        enterName("ann");
        GameScreen screen = play("Classic", "Medium");
        // On the emulated screen the board is 20 columns by 26 rows. Walls (value 3) fill the
        // border, the head (1) starts at 10,13, and the first food (4) sits at 3,3.
        SnakeGame board = GameScreen.getBoard(screen);
        for (int x = 0; x < 20; x++) {
            assertEquals(3, board.getCell(x, 0));
            assertEquals(3, board.getCell(x, 25));
        }
        for (int y = 0; y < 26; y++) {
            assertEquals(3, board.getCell(0, y));
            assertEquals(3, board.getCell(19, y));
        }
        assertArrayEquals(new int[] {10, 13}, head(board));
        assertEquals(4, board.getCell(3, 3));

        key(screen.getKeyCode(Canvas.LEFT));
        waitUntil(() -> head(board)[0] == 9);
        // After the first step to x=9, three more steps reach x=6. At Medium's 200 ms interval
        // that must take at least 580 ms and under 1200 ms.
        long start = System.currentTimeMillis();
        waitUntil(() -> head(board)[0] == 6);
        long took = System.currentTimeMillis() - start;
        assertTrue("3 steps took " + took, took >= 3 * 200 - 20 && took < 3 * 200 * 2);
    }

    @Test
    public void keysSteerToFoodAndEatingPlacesFoodAndObstacles() throws Exception {
        enterName("ann");
        for (String mode : new String[] {"Extreme", "Classic"}) {
            GameScreen screen = play(mode, "Medium");
            SnakeGame board = GameScreen.getBoard(screen);
            // LEFT takes the head from x=10 to x=3 in 7 steps. Number key 2 is then expected to
            // steer up, along x=3 from y=13 to the food at 3,3.
            key(screen.getKeyCode(Canvas.LEFT));
            waitUntil(() -> head(board)[0] == 3);
            key(Canvas.KEY_NUM2);
            waitUntil(() -> board.getFoodEaten() == 1);
            stopLoop(screen);

            int food = 0;
            int obstacles = 0;
            // Counting only the interior, 1..18 by 1..24, leaves the border walls out. After
            // eating, exactly one food remains. Extreme places one obstacle per food eaten;
            // Classic places none.
            for (int x = 1; x < 19; x++) {
                for (int y = 1; y < 25; y++) {
                    food += board.getCell(x, y) == 4 ? 1 : 0;
                    obstacles += board.getCell(x, y) == 3 ? 1 : 0;
                }
            }
            assertEquals(1, food);
            assertEquals(mode.equals("Extreme") ? board.getFoodEaten() : 0, obstacles);
            // Each mode gets a fresh MIDlet and name form.
            quit();
            launch();
            enterName("ann");
        }
    }

    @Test
    public void gameOverShowsNameAndScoreWithoutSubmitAtZero() throws Exception {
        enterName("ann");
        GameScreen screen = play("Classic", "Crazy Fast");
        // With no further keys, the snake runs on until it hits a wall, ending the game at score
        // 0, where no Submit Score button is offered.
        key(screen.getKeyCode(Canvas.RIGHT));
        waitFor("Game Over");
        assertEquals("Congratulations ann\nyour score 0", ((StringItem) ((Form) current()).get(0)).getText());
        assertEquals(null, button("Submit Score"));
    }

    @Test
    public void submitScoreUploadsTheGameOnlyWithAName() throws Exception {
        enterName("ann");
        SnakeGame board = playToScore("Extreme", "Slow");
        // Cleared after game over and before the press, so only this submission is counted.
        uploads.clear();
        press("Submit Score");
        // Waits for the upload thread to finish before the body is read.
        joinAll(ScoreSender.class);
        waitFor("Main Menu");
        assertEquals(1, uploads.size());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(uploads.get(0)));
        // Layout traced: ints 0 and 3 for this run's Extreme and Slow selections, the name, the
        // score, then the food cells and obstacle cells, each as an int length followed by bytes.
        assertEquals(0, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals("ann", in.readUTF());
        assertEquals(board.getFoodEaten(), in.readInt());
        Replay recording = board.recording;
        assertArrayEquals(Replay.toByteArray(recording.foodCells), readBytes(in));
        assertArrayEquals(Replay.toByteArray(recording.obstacleCells), readBytes(in));
        // Two turns were recorded. LEFT happened at move 0 and UP after 7 moves (playUntilEaten
        // drives 7 left, then up), and their direction bytes are 3 and 0.
        assertEquals(2, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(7, in.readInt());
        assertArrayEquals(new byte[] {3, 0}, readBytes(in));
        byte[] tail = new byte[8];
        in.readFully(tail);
        // The board size 20 by 26 and the start 10,13 are followed by four more bytes. A final
        // read of -1 shows nothing trails them.
        assertArrayEquals(new byte[] {20, 26, 10, 13, 3, 3, 3, 0}, tail);
        assertEquals(-1, in.read());

        quit();
        launch();
        // With an empty name the game still returns to Main Menu, but nothing is uploaded, so the
        // count stays at 1.
        enterName("");
        playToScore("Classic", "Fast");
        press("Submit Score");
        joinAll(ScoreSender.class);
        waitFor("Main Menu");
        assertEquals(1, uploads.size());
    }

    @Test
    public void highScoresAsksPlatformForSiteAndStays() throws Exception {
        enterName("ann");
        platformMessages.clear();
        press("High Scores");
        // Opening the site goes through the platform, which the host reports as a message. The
        // MIDlet must stay current with its menu still shown.
        waitUntil(() -> !platformMessages.isEmpty());
        assertTrue(platformMessages.get(0).endsWith("http://www.highscores.example/snake/nokia"));
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals("Main Menu", current().getTitle());
    }

    @Test
    public void playAgainStartsNewGame() throws Exception {
        enterName("ann");
        GameScreen screen = play("Classic", "Crazy Fast");
        SnakeGame first = GameScreen.getBoard(screen);
        key(screen.getKeyCode(Canvas.UP));
        waitFor("Game Over");
        press("Play Again");
        waitFor("Game Mode");
        press("Extreme");
        waitFor("Speed Level");
        press("Fast");
        // Play Again reuses the same GameScreen object with a new board, so the screen's identity
        // and the board's replacement are both checked.
        waitUntil(() -> current() == screen && GameScreen.getBoard(screen) != first);
        assertTrue(screen.isRunning());
        assertArrayEquals(new int[] {10, 13}, head(GameScreen.getBoard(screen)));
    }

    @Test
    public void exitStopsLoopSavesNameAndEnds() throws Exception {
        enterName("bob");
        GameScreen screen = play("Classic", "Crazy Fast");
        key(screen.getKeyCode(Canvas.DOWN));
        waitFor("Game Over");
        press("Exit");
        // Exit must end every loop thread, destroy the MIDlet and save the typed name.
        joinAll(GameLoop.class);
        assertFalse(screen.isRunning());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals("bob", storedName());
    }

    @Test
    public void hiddenBoardDoesNotStepAndStartAppReturnsToIt() throws Exception {
        enterName("ann");
        GameScreen screen = play("Classic", "Medium");
        SnakeGame board = GameScreen.getBoard(screen);
        key(screen.getKeyCode(Canvas.LEFT));
        waitUntil(() -> head(board)[0] == 9);
        // Showing another screen hides the canvas, as an incoming call would. The board should
        // then pause and not move during two Medium intervals (400 ms).
        Display.getDisplay(midlet).setCurrent(new Form("Incoming call"));
        waitUntil(() -> GameScreen.isPaused(screen));
        int x = head(board)[0];
        Thread.sleep(2 * 200);
        assertEquals(x, head(board)[0]);

        // Calling startApp as the host does on resume should bring the board back and resume
        // stepping left.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitUntil(() -> current() == screen && head(board)[0] < x);
    }

    @Test
    public void runningIntoOwnBodyEndsGame() throws Exception {
        enterName("ann");
        SnakeGame board = playUntilEaten("Classic", "Crazy Fast");
        // After eating at 3,3 the snake has grown, so 3,4 holds body (2). Moving up to 3,2 and
        // then down sends the head back onto 3,3, its own body. Setting nextDirection directly
        // bypasses key handling.
        assertEquals(2, board.getCell(3, 4));
        drive(board, SnakeGame.UP, 1);
        drive(board, SnakeGame.DOWN, 1);
        waitFor("Game Over");
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().endsWith("your score " + board.getFoodEaten()));
    }

    @Test
    public void recordingKeepsEachTurnWithItsMoveCount() throws Exception {
        enterName("ann");
        GameScreen screen = play("Classic", "Crazy Fast");
        stopLoop(screen);
        SnakeGame board = GameScreen.getBoard(screen);
        // From 10,13 the snake moves LEFT twice, then UP, RIGHT and DOWN once each. Each turn is
        // kept with the count of moves made before it: 0, 2, 3, 4. The direction bytes show
        // LEFT=3, UP=0, RIGHT=1, DOWN=2.
        drive(board, SnakeGame.LEFT, 2);
        drive(board, SnakeGame.UP, 1);
        drive(board, SnakeGame.RIGHT, 1);
        drive(board, SnakeGame.DOWN, 1);
        assertArrayEquals(new Object[] {0, 2, 3, 4}, board.recording.moveSteps.toArray());
        assertArrayEquals(new byte[] {3, 0, 1, 2}, Replay.toByteArray(board.recording.directions));
    }

    // Helpers

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Polls every 2 ms and fails the test after 5 seconds.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 5 s");
            }
            Thread.sleep(2);
        }
    }

    private void waitFor(String title) throws InterruptedException {
        // The null check covers the moment between screens when no Displayable is current.
        waitUntil(() -> current() != null && title.equals(current().getTitle()));
    }

    private TextField nameField() {
        // The name form's first item is its text field.
        return (TextField) ((Form) current()).get(0);
    }

    /** Types the name and presses the name form's OK soft key. */
    private void enterName(String name) throws InterruptedException {
        nameField().setString(name);
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The first command of the current UI is taken as OK. It is dispatched through the display
        // access, as the host does for a soft key.
        Command ok = ((CommandUI) access.getCurrentUI().getCommandsUI().get(0)).getCommand();
        access.commandAction(ok, current());
        waitFor("Main Menu");
    }

    /**
     * Buttons are StringItems whose text is the label after a newline. Returns null when the
     * current form has none, which the game-over test checks.
     */
    private Item button(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem && ("\n" + label).equals(((StringItem) item).getText())) {
                return item;
            }
        }
        return null;
    }

    private void press(String label) {
        Item item = button(label);
        if (item == null) {
            fail("no button " + label + " on " + current().getTitle());
        }
        midlet.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, item);
    }

    private GameScreen play(String mode, String speed) throws InterruptedException {
        press("Play");
        waitFor("Game Mode");
        press(mode);
        waitFor("Speed Level");
        press(speed);
        waitUntil(() -> current() instanceof GameScreen);
        return (GameScreen) current();
    }

    /**
     * Goes through the host's key handling, so the canvas maps the code as it would on a device.
     */
    private void key(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    /** Stops the game loop and moves the snake by hand to the food at 3,3. */
    private SnakeGame playUntilEaten(String mode, String speed) throws InterruptedException {
        GameScreen screen = play(mode, speed);
        stopLoop(screen);
        SnakeGame board = GameScreen.getBoard(screen);
        // 7 moves left take x from 10 to 3, then 10 moves up take y from 13 to 3, onto the food.
        drive(board, SnakeGame.LEFT, 7);
        drive(board, SnakeGame.UP, 10);
        assertEquals(1, board.getFoodEaten());
        return board;
    }

    /** Eats the first food, then runs up into the top wall. */
    private SnakeGame playToScore(String mode, String speed) throws InterruptedException {
        SnakeGame board = playUntilEaten(mode, speed);
        // From 3,3, three moves up reach 3,0, the top wall row.
        drive(board, SnakeGame.UP, 3);
        waitFor("Game Over");
        return board;
    }

    /**
     * Every caller stops the loop first, so the test thread is the only one moving the board.
     */
    private static void drive(SnakeGame board, Direction direction, int moves) {
        board.nextDirection = direction;
        for (int i = 0; i < moves; i++) {
            board.move();
        }
    }

    private static void stopLoop(GameScreen screen) throws InterruptedException {
        // Stopping alone does not end the thread. The join makes sure no step lands after this
        // returns.
        screen.stop();
        joinAll(GameLoop.class);
    }

    private static void joinAll(Class<? extends Thread> type) throws InterruptedException {
        // Takes a snapshot of live threads and joins each one of the given type, with no timeout.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread)) {
                thread.join();
            }
        }
    }

    /**
     * Scans columns, then rows, for the first cell holding 1. Returns -1,-1 when no cell does.
     */
    private static int[] head(SnakeGame board) {
        for (int x = 0; x < board.getColumns(); x++) {
            for (int y = 0; y < board.getRows(); y++) {
                if (board.getCell(x, y) == 1) {
                    return new int[] {x, y};
                }
            }
        }
        return new int[] {-1, -1};
    }

    /**
     * Reads an int length, then exactly that many bytes.
     */
    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static String storedName() throws Exception {
        // Record 1 of cfg3 holds the name as written by writeUTF. The store is opened without
        // creating it.
        RecordStore store = RecordStore.openRecordStore("cfg3", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
        } finally {
            store.closeRecordStore();
        }
    }

    private static void writeStoredName(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(name);
        RecordStore store = RecordStore.openRecordStore("cfg3", false);
        // Overwrites record 1, which must already exist.
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }
}
