/*
 * Collects a game's record while it is played: growable lists of boxed values plus fixed setup
 * bytes.
 */
package unnamed;

import java.util.Vector;

public final class Replay {
	public Replay() {
		foodCells = new Vector();
		obstacleCells = new Vector();
		moveSteps = new Vector();
		directions = new Vector();
	}

	/**
	 * Unboxes a Vector that must hold only Byte elements into a byte array of the same length.
	 */
	public static final byte[] toByteArray(final Vector vector) {
		final byte byteArray[] = new byte[vector.size()];
		for (int i = 0; i < byteArray.length; i++)
			byteArray[i] = ((Byte) vector.elementAt(i)).byteValue();
		return byteArray;
	}

	/**
	 * Food and obstacle cells are stored as x then y, two elements per cell.
	 */
	public Vector foodCells;
	public Vector obstacleCells;
	public Vector moveSteps;
	public Vector directions;
	public byte width;
	public byte height;
	public byte startX;
	public byte startY;
	public byte initialLength;
	public byte initialSpeed;
	public byte difficulty;
	public byte obstacleMode;
}
