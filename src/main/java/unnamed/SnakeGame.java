/*
 * Runs one snake game on a grid of int cell codes. The constructor picks the grid shape and step
 * interval and builds a walled board. Each call to move advances the snake one cell, updating the
 * board, the snake queue and the listener's drawing together. Input sets nextDirection, which move
 * applies at its start, logging it into recording along with every food and obstacle placed.
 * setListener must come before any move that changes a cell, since move, spawnFood and
 * spawnObstacle call the listener.
 */
package unnamed;

import java.util.Random;

import pl.valdelix.snake.GameScreen;

public final class SnakeGame {

	public SnakeGame(final int _obstacleMode, final int _difficultyIndex,
			final int _screenWidth, final int _screenHeight) {
		random = new Random();
		direction = NONE;
		nextDirection = NONE;
		// Portrait screens get more rows than columns, landscape screens the reverse.
		if (_screenWidth < _screenHeight) {
			_cols = 20;
			_rows = 26;
		} else {
			_cols = 26;
			_rows = 20;
		}
		this._screenHeight = _screenHeight;
		this._screenWidth = _screenWidth;
		_gameOver = false;
		// An index outside 0 to 3 leaves the step interval at zero.
		switch (_difficultyIndex) {
		case 0:
			_stepInterval = 50;
			break;

		case 1:
			_stepInterval = 100;
			break;

		case 2:
			_stepInterval = 200;
			break;

		case 3:
			_stepInterval = 800;
			break;
		}
		this._obstacleMode = _obstacleMode;
		this._difficultyIndex = _difficultyIndex;
		initBoard();
	}

	public final void setListener(final GameScreen _gameScreen) {
		_gameScreenListener = _gameScreen;
	}

	public final int getStepInterval() {
		return _stepInterval;
	}

	public final int getFoodEaten() {
		return _foodEaten;
	}

	public final void move() {
		if (_gameOver)
			return;
		// Each change is logged as the move count where it takes effect, plus a code 0 to 3 for
		// up, right, down or left.
		if (direction != nextDirection) {
			direction = nextDirection;
			recording.moveSteps.addElement(new Integer(_moveCount));
			if (direction == UP)
				recording.directions.addElement(new Byte((byte) 0));
			else if (direction == RIGHT)
				recording.directions.addElement(new Byte((byte) 1));
			else if (direction == DOWN)
				recording.directions.addElement(new Byte((byte) 2));
			else if (direction == LEFT)
				recording.directions.addElement(new Byte((byte) 3));
		}
		if (direction == NONE)
			return;
		// The queue's last element is the head and its first is the tail.
		final Cell head = (Cell) snake.getLast();
		final Cell tail = (Cell) snake.getFirst();
		final Cell newHead = new Cell(head.x + direction.dx, head.y
				+ direction.dy);
		// An empty cell drops the tail so the length stays the same, and food keeps it, growing
		// the snake by one. Body or wall sets the game over, and the new head is still added
		// below.
		switch (getCell(newHead.x, newHead.y)) {
		default:
			break;

		case 2:
		case 3:
			nextDirection = NONE;
			_gameScreenListener.endGame();
			_gameOver = true;
			break;

		case 4:
			_foodEaten++;
			// Obstacle mode 0 adds one obstacle for each food eaten.
			if (_obstacleMode == 0)
				spawnObstacle();
			spawnFood();
			break;

		case 0:
			snake.removeFirst();
			break;
		}
		snake.addLast(newHead);
		// The old tail is cleared only when it left the snake; after growth or a hit it is
		// still the first cell.
		final boolean tailKept = snake.getFirst() == tail;
		if (!tailKept) {
			setCell(tail.x, tail.y, 0);
			_gameScreenListener.drawCell(tail.x, tail.y);
		}
		// For a one-cell snake that moved on, the head and tail are the same cell, so it must
		// not be repainted as body.
		final boolean headCleared = !tailKept && tail.x == head.x && tail.y == head.y;
		if (!headCleared) {
			setCell(head.x, head.y, 2);
			_gameScreenListener.drawCell(head.x, head.y);
		}
		setCell(newHead.x, newHead.y, 1);
		_gameScreenListener.drawCell(newHead.x, newHead.y);
		_moveCount++;
	}

	/**
	 * Walls fill the outer ring, the snake starts as one cell at the centre and the first food
	 * sits at the fixed cell (3, 3).
	 */
	private void initBoard() {
		_gameOver = false;
		_board = new int[_rows][_cols];
		for (int i = 0; i < _cols; i++) {
			setCell(i, 0, 3);
			setCell(i, _rows - 1, 3);
		}

		for (int j = 1; j < _rows - 1; j++) {
			setCell(0, j, 3);
			setCell(_cols - 1, j, 3);
		}

		snake = new NodeQueue();
		final Cell cell = new Cell(_cols / 2, _rows / 2);
		setCell(cell.x, cell.y, 1);
		snake.addLast(cell);
		setCell(3, 3, 4);
		direction = NONE;
		nextDirection = NONE;
		_foodEaten = 0;
		_moveCount = 0;
		recording = new Replay();
		recording.width = (byte) _cols;
		recording.height = (byte) _rows;
		recording.difficulty = (byte) _difficultyIndex;
		recording.obstacleMode = (byte) _obstacleMode;
		recording.startX = (byte) cell.x;
		recording.startY = (byte) cell.y;
		recording.initialLength = 3;
		recording.initialSpeed = 3;
	}

	/**
	 * Draws random cells until an empty one turns up; with no empty cell left the loop never ends.
	 */
	private void spawnObstacle() {
		int x;
		int y;
		do {
			x = random.nextInt(_cols);
			y = random.nextInt(_rows);
		} while (getCell(x, y) != 0);
		setCell(x, y, 3);
		recording.obstacleCells.addElement(new Byte((byte) x));
		recording.obstacleCells.addElement(new Byte((byte) y));
		_gameScreenListener.drawCell(x, y);
	}

	/**
	 * Works like spawnObstacle but places code 4 and logs the cell to foodCells.
	 */
	private void spawnFood() {
		int x;
		int y;
		do {
			x = random.nextInt(_cols);
			y = random.nextInt(_rows);
		} while (getCell(x, y) != 0);
		setCell(x, y, 4);
		recording.foodCells.addElement(new Byte((byte) x));
		recording.foodCells.addElement(new Byte((byte) y));
		_gameScreenListener.drawCell(x, y);
	}

	public final int getScreenHeight() {
		return _screenHeight;
	}

	public final int getScreenWidth() {
		return _screenWidth;
	}

	public final int getColumns() {
		return _cols;
	}

	public final int getRows() {
		return _rows;
	}

	/**
	 * The board is indexed row first, so x picks the column within row y.
	 */
	private void setCell(final int _x, final int _y, final int _cellCode) {
		_board[_y][_x] = _cellCode;
	}

	public final int getCell(final int _x, final int _y) {
		return _board[_y][_x];
	}

	/**
	 * Rows grow downward, so UP has a negative row delta.
	 */
	public static final Direction LEFT = new Direction(-1, 0);
	public static final Direction RIGHT = new Direction(1, 0);
	public static final Direction DOWN = new Direction(0, 1);
	public static final Direction UP = new Direction(0, -1);
	/**
	 * NONE means standing still; move compares directions by identity, so only these shared
	 * instances are recognised.
	 */
	private static Direction NONE = new Direction(0, 0);

	private NodeQueue snake;
	/**
	 * Set from outside to steer; move copies it into direction on its next call.
	 */
	public transient Direction nextDirection;
	private transient Direction direction;
	private transient GameScreen _gameScreenListener;
	private int _cols;
	private int _rows;
	private int _foodEaten;
	private boolean _gameOver;
	private int _obstacleMode;
	private int _difficultyIndex;
	private int _screenWidth;
	private int _screenHeight;
	private int _stepInterval;
	private int _moveCount;
	// cell codes: 0 empty, 1 head, 2 body, 3 wall or obstacle, 4 food
	private int _board[][];
	private Random random;
	/**
	 * Replaced with a fresh record each time initBoard runs.
	 */
	public Replay recording;
}
