/*
 * MIDlet that leads the player from a name prompt through the main menu, game mode and speed forms
 * into a GameScreen. When the game ends, it shows a form offering score upload, another game, the
 * high-score web page or exit. startApp builds every form once, keyed on nameForm being null, and
 * on later calls returns to a running game if there is one. The two commandAction methods are the
 * listener for all forms and buttons, matching them by identity. Choosing a speed creates a new
 * SnakeGame and starts it; GameScreen.endGame calls gameOver, and the upload runs on a ScoreSender
 * thread.
 */
package pl.valdelix.snake;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.Replay;
import unnamed.SaveData;
import unnamed.SnakeGame;

public class SnakeExtreme extends MIDlet implements CommandListener, ItemCommandListener {

    /**
     * Endpoint that the score record is POSTed to in sendScore.
     */
    private String scoreUrl = "http://www.highscores.example/snake/nokia/SS";
    /**
     * 0 for Extreme and 1 for Classic; passed to SnakeGame and written first in the upload.
     */
    private int gameMode;
    /**
     * 0 is Crazy Fast through 3 for Slow, as set by the speed buttons.
     */
    private int speedLevel;
    /**
     * Board of the latest game, replaced on each speed choice and read by gameOver and sendScore.
     */
    private SnakeGame board;
    private GameScreen gameScreen;
    private Display display;

    private Form nameForm;
    private TextField nameField;

    private Form mainMenu;
    private Item playItem;
    private Item highScoresItem;
    private Item exitItem;
    private Command okCommand;

    private Form gameModeForm;
    private Form speedForm;

    private Form gameOverForm;
    private Item submitScoreItem;
    private Item playAgainItem;
    private Item gameOverExitItem;
    private Item gameOverHighScoreItem;
    private Item scoreItem;

    private Item extremeModeItem;
    private Item classicModeItem;

    private Item crazyFastItem;
    private Item fastItem;
    private Item mediumItem;
    private Item slowItem;
    /**
     * Name taken from the store or the name form; an empty name means sendScore uploads nothing.
     */
    private String playerName;
    private PlayerNameStore nameStore;


    public void startApp() {
        display = Display.getDisplay(this);

        // startApp can run again after a pause, so the forms, screen and name store are created
        // only on the first call.
        if (nameForm == null) {
            nameStore = new PlayerNameStore();

            nameForm = new Form("Snake Extreme");
            // Input is limited to 30 characters, which keeps the stored name short.
            nameField = new TextField("What is your name?", "", 30, TextField.ANY);
            nameForm.append(nameField);
            nameForm.append("Your score will only be send if you have entered a name");
            okCommand = new Command("OK", Command.OK, 0);
            nameForm.addCommand(okCommand);
            nameForm.setCommandListener(this);

            mainMenu = new Form("Main Menu");
            playItem = new StringItem(null, "\nPlay", Item.BUTTON);
            playItem.setItemCommandListener(this);
            // Pressing the button delivers List.SELECT_COMMAND to commandAction(Command, Item),
            // the only command that method acts on.
            playItem.setDefaultCommand(List.SELECT_COMMAND);
            playItem.setLayout(Item.LAYOUT_EXPAND);
            highScoresItem = new StringItem(null, "\nHigh Scores", Item.BUTTON);
            highScoresItem.setItemCommandListener(this);
            highScoresItem.setDefaultCommand(List.SELECT_COMMAND);
            highScoresItem.setLayout(Item.LAYOUT_EXPAND);
            exitItem = new StringItem(null, "\nExit", Item.BUTTON);
            exitItem.setItemCommandListener(this);
            exitItem.setDefaultCommand(List.SELECT_COMMAND);
            exitItem.setLayout(Item.LAYOUT_EXPAND);
            mainMenu.append(playItem);
            mainMenu.append(highScoresItem);
            mainMenu.append(exitItem);

            gameModeForm = new Form("Game Mode");
            extremeModeItem = new StringItem(null, "\nExtreme", Item.BUTTON);
            extremeModeItem.setItemCommandListener(this);
            extremeModeItem.setDefaultCommand(List.SELECT_COMMAND);
            extremeModeItem.setLayout(Item.LAYOUT_EXPAND);
            classicModeItem = new StringItem(null, "\nClassic", Item.BUTTON);
            classicModeItem.setItemCommandListener(this);
            classicModeItem.setDefaultCommand(List.SELECT_COMMAND);
            classicModeItem.setLayout(Item.LAYOUT_EXPAND);
            gameModeForm.append(extremeModeItem);
            gameModeForm.append(classicModeItem);

            speedForm = new Form("Speed Level");
            crazyFastItem = new StringItem(null, "\nCrazy Fast", Item.BUTTON);
            crazyFastItem.setItemCommandListener(this);
            crazyFastItem.setDefaultCommand(List.SELECT_COMMAND);
            crazyFastItem.setLayout(Item.LAYOUT_EXPAND);
            fastItem = new StringItem(null, "\nFast", Item.BUTTON);
            fastItem.setItemCommandListener(this);
            fastItem.setDefaultCommand(List.SELECT_COMMAND);
            fastItem.setLayout(Item.LAYOUT_EXPAND);
            mediumItem = new StringItem(null, "\nMedium", Item.BUTTON);
            mediumItem.setItemCommandListener(this);
            mediumItem.setDefaultCommand(List.SELECT_COMMAND);
            mediumItem.setLayout(Item.LAYOUT_EXPAND);
            slowItem = new StringItem(null, "\nSlow", Item.BUTTON);
            slowItem.setItemCommandListener(this);
            slowItem.setDefaultCommand(List.SELECT_COMMAND);
            slowItem.setLayout(Item.LAYOUT_EXPAND);
            // Buttons are listed from slowest to fastest, the reverse of the speedLevel numbering.
            speedForm.append(slowItem);
            speedForm.append(mediumItem);
            speedForm.append(fastItem);
            speedForm.append(crazyFastItem);

            gameScreen = new GameScreen(this);
            gameScreen.setFullScreenMode(true);

            gameOverForm = new Form("Game Over");
            submitScoreItem = new StringItem(null, "\nSubmit Score", Item.BUTTON);
            playAgainItem = new StringItem(null, "\nPlay Again", Item.BUTTON);
            gameOverExitItem = new StringItem(null, "\nExit", Item.BUTTON);
            gameOverHighScoreItem = new StringItem(null, "\nHigh Score", Item.BUTTON);
            scoreItem = new StringItem("", null);
            // This first layout is short-lived; gameOver clears and rebuilds the form each time it
            // is shown.
            gameOverForm.append(submitScoreItem);
            gameOverForm.append(scoreItem);
            gameOverForm.append(playAgainItem);
            gameOverForm.append(gameOverHighScoreItem);
            gameOverForm.append(gameOverExitItem);

            submitScoreItem.setItemCommandListener(this);
            playAgainItem.setItemCommandListener(this);
            gameOverHighScoreItem.setItemCommandListener(this);
            gameOverExitItem.setItemCommandListener(this);
            submitScoreItem.setDefaultCommand(List.SELECT_COMMAND);
            playAgainItem.setDefaultCommand(List.SELECT_COMMAND);
            gameOverHighScoreItem.setDefaultCommand(List.SELECT_COMMAND);
            gameOverExitItem.setDefaultCommand(List.SELECT_COMMAND);
            submitScoreItem.setLayout(Item.LAYOUT_EXPAND);
            playAgainItem.setLayout(Item.LAYOUT_EXPAND);
            gameOverHighScoreItem.setLayout(Item.LAYOUT_EXPAND);
            gameOverExitItem.setLayout(Item.LAYOUT_EXPAND);
        }

        // A resume during a game goes straight back to the game screen and unpauses it, skipping
        // the name prompt.
        if (gameScreen != null && gameScreen.isRunning()) {
            display.setCurrent(gameScreen);
            gameScreen.resume();
            return;
        }

        // Otherwise the name prompt opens prefilled with the stored name.
        playerName = nameStore.getPlayerName();
        nameField.setString(playerName);
        display.setCurrent(nameForm);
    }

    /**
     * Called on the ScoreSender thread. It first switches to the main menu, then uploads only when
     * a name exists and at least one food was eaten. For example, an empty name or a score of 0
     * sends nothing.
     */
    public void sendScore() {

        display.setCurrent(mainMenu);

        if (playerName != null && playerName.length() > 0 && board.getFoodEaten() > 0) {

            HttpConnection httpConnection = null;
            OutputStream os = null;
            DataOutputStream dos = null;

            try {
                // The POST body is, in order: gameMode, speedLevel, the name as UTF, the food
                // count, then the serialized SaveData.
                httpConnection = (HttpConnection) Connector.open(scoreUrl);
                httpConnection.setRequestMethod(HttpConnection.POST);
                os = httpConnection.openOutputStream();
                dos = new DataOutputStream(os);
                dos.writeInt(gameMode);
                dos.writeInt(speedLevel);
                dos.writeUTF(playerName);
                dos.writeInt(board.getFoodEaten());

                // Copy the game's recording into the transfer record that is sent
                Replay recording = board.recording;
                SaveData data = new SaveData();
                // The three recorded collections are converted to byte arrays through
                // Replay.toByteArray before being stored.
                data.foodCells = Replay.toByteArray(recording.foodCells);
                data.obstacleCells = Replay.toByteArray(recording.obstacleCells);
                data.directions = Replay.toByteArray(recording.directions);
                data.width = recording.width;
                data.height = recording.height;
                data.startX = recording.startX;
                data.startY = recording.startY;
                data.initialLength = recording.initialLength;
                data.initialSpeed = recording.initialSpeed;
                data.difficulty = recording.difficulty;
                data.obstacleMode = recording.obstacleMode;
                // moveSteps holds Integer objects, so it is unboxed by hand into an int array.
                Vector moveSteps = recording.moveSteps;
                int[] moveStepValues = new int[moveSteps.size()];
                for (int i = 0; i < moveStepValues.length; i++) {
                    moveStepValues[i] = ((Integer) moveSteps.elementAt(i)).intValue();
                }
                data.moveSteps = moveStepValues;
                data.write(dos);

                // Reading the response code sends the request and waits for the server's reply;
                // the code itself is ignored.
                httpConnection.getResponseCode();
            } catch (IOException | SecurityException e) {
                Alert a = new Alert("Error", "Score not sent !", null, AlertType.WARNING);
                // FOREVER keeps the alert up until the user dismisses it, after which the main
                // menu shows.
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a, mainMenu);
            } finally {
                if (httpConnection != null) {
                    try {
                        httpConnection.close();
                    } catch (IOException ioe) {
                    }
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ioe) {
                    }
                }

                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }


    private void showGameModes() {
        display.setCurrent(gameModeForm);
    }


    /**
     * setBoard must run first, because setListener, redraw and start all rely on the screen's
     * board and renderer. Redraw paints the full board before the loop's first step.
     */
    private void startGame() {
        gameScreen.setBoard(board);
        board.setListener(gameScreen);
        gameScreen.redraw();
        display.setCurrent(gameScreen);
        gameScreen.start();
    }

    public void gameOver() {
        // The form is rebuilt on each game over, so the submit button appears only with a positive
        // score. With a score of 0 it holds just the text, Play Again, High Score and Exit.
        gameOverForm.deleteAll();
        gameOverForm.append("Congratulations " + playerName + "\nyour score " + board.getFoodEaten());
        if (board.getFoodEaten() > 0) {
            gameOverForm.append(submitScoreItem);            
        }
        gameOverForm.append(playAgainItem);
        gameOverForm.append(gameOverHighScoreItem);
        gameOverForm.append(gameOverExitItem);
        display.setCurrent(gameOverForm);
    }

    private void showSpeedMenu() {
        display.setCurrent(speedForm);
    }    

    private void openWebsite() {
        try {
            // A true result means the platform needs the MIDlet to exit before it can open the
            // page, so the MIDlet ends itself.
            if (platformRequest("http://www.highscores.example/snake/nokia"))
                notifyDestroyed();
        } catch (ConnectionNotFoundException e) {
        }
    }



    /**
     * Only OK on the name form is handled. A null name becomes empty, is stored at once, and the
     * main menu follows.
     */
    public void commandAction(Command c, Displayable d) {
        if(d == nameForm){
            if(c == okCommand){
                playerName = nameField.getString();
                if(playerName == null)
                    playerName = "";
                nameStore.setPlayerName(playerName);
                display.setCurrent(mainMenu);
            }
        }
    }


    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // Closing the store writes the name one last time before the MIDlet ends.
        nameStore.close();            
    }

    public void commandAction(Command command, Item item) {
        System.out.println("XX " + command + " " + item);

        // Every button uses SELECT_COMMAND as its default, so this is the only command that needs
        // checking.
        if (command == List.SELECT_COMMAND) {

            if (item == playAgainItem) {
                showGameModes();
            } else if (item == gameOverHighScoreItem) {
                openWebsite();
            } else if (item == gameOverExitItem) {
                // Clears the running flag so the game loop thread ends along with the MIDlet.
                if (gameScreen != null) {
                    gameScreen.stop();
                }
                notifyDestroyed();
            } else if (item == playItem) {
                showGameModes();
            } else if (item == highScoresItem) {
                openWebsite();
            } else if (item == exitItem) {
                notifyDestroyed();
            } else if (item == extremeModeItem) {
                // The mode is kept until a speed is chosen, when both values go into the new
                // board.
                gameMode = 0;
                showSpeedMenu();
            } else if (item == classicModeItem) {
                gameMode = 1;
                showSpeedMenu();
            } else if (item == crazyFastItem) {
                speedLevel = 0;
                // Each speed button builds a fresh board from the mode, the speed and the screen's
                // width and height, replacing the previous game's board.
                board = new SnakeGame(gameMode, speedLevel, gameScreen.getWidth(), gameScreen.getHeight());
                startGame();
            } else if (item == fastItem) {
                speedLevel = 1;
                board = new SnakeGame(gameMode, speedLevel, gameScreen.getWidth(), gameScreen.getHeight());
                startGame();
            } else if (item == mediumItem) {
                speedLevel = 2;
                board = new SnakeGame(gameMode, speedLevel, gameScreen.getWidth(), gameScreen.getHeight());
                startGame();
            } else if (item == slowItem) {
                speedLevel = 3;
                board = new SnakeGame(gameMode, speedLevel, gameScreen.getWidth(), gameScreen.getHeight());
                startGame();
            } else if (item == submitScoreItem) {
                // A new thread per press keeps the blocking HTTP exchange off the UI thread that
                // delivered this command.
                ScoreSender ss = new ScoreSender(this);
                ss.start();
            }
        }
    }
}
