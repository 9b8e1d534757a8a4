/*
 * Holds the array form of a game record, written field by field to a data stream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {
	/**
	 * Each array goes out as an int length, then its contents, with move steps four bytes each and
	 * the other arrays one byte each. Eight single setup bytes follow, and a reader must take
	 * everything in this same order.
	 */
	public final void write(final DataOutputStream stream) throws IOException {
		stream.writeInt(foodCells.length);
		stream.write(foodCells);
		stream.writeInt(obstacleCells.length);
		stream.write(obstacleCells);
		stream.writeInt(moveSteps.length);
		for (int i = 0; i < moveSteps.length; i++)
			stream.writeInt(moveSteps[i]);
		stream.writeInt(directions.length);
		stream.write(directions);
		stream.writeByte(width);
		stream.writeByte(height);
		stream.writeByte(startX);
		stream.writeByte(startY);
		stream.writeByte(initialLength);
		stream.writeByte(initialSpeed);
		stream.writeByte(difficulty);
		stream.writeByte(obstacleMode);
	}

	public byte foodCells[];
	public byte obstacleCells[];
	public int moveSteps[];
	public byte directions[];
	public byte width;
	public byte height;
	public byte startX;
	public byte startY;
	public byte initialLength;
	public byte initialSpeed;
	public byte difficulty;
	public byte obstacleMode;

}
