/*
 * Animates rain as short vertical streaks held in a 255-slot pool of parallel static arrays. Each
 * drawDrops call may spawn one drop in the next unused slot, then walks the used slots from newest
 * to oldest. It advances each drop by its timer, jitters and wind-pushes it sideways row by row,
 * stops it on an obstacle rectangle or its stop row, and draws it as a two-pixel line. reset must
 * run before drawDrops, because it creates the per-slot timers that spawning writes to.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class RainEffect {

	/**
	 * Scales fall time: a drop needs 100 * fallSpeedBase / dropSpeed units of Timer.getElapsed to
	 * fall one screen height.
	 */
	public static long fallSpeedBase = 10000L;
	private static Timer rainState = new Timer();
	private static long missCount = 0L;
	public static long dropCount = 0L;
	/**
	 * Each row holds x, y, width, height and a hit counter at indices 0 to 4; it must be set
	 * before any drop moves.
	 */
	public static short[][] obstacles = null;

	private static int maxDrops = 255;
	private static int dropIndex = 0;
	private static byte[] dropFlags = new byte[maxDrops];
	private static Timer[] dropTimers = new Timer[maxDrops];
	private static int[] dropX = new int[maxDrops];
	private static int[] dropY = new int[maxDrops];
	private static int[] dropStartY = new int[maxDrops];
	private static short[] dropStopY = new short[maxDrops];
	private static int[] dropColor = new int[maxDrops];
	private static short[] dropSpeed = new short[maxDrops];

	public static void reset(int rarity, boolean market, boolean expires,
			boolean total) {
		maxDrops = 255;
		dropIndex = maxDrops - 1;
		dropIndex = 0;
		missCount = 0L;
		dropCount = 0L;
		for (int i = 0; i < dropTimers.length; i++) {
			if (dropTimers[i] == null)
				dropTimers[i] = new Timer();
		}
		rainState.reset();
		for (int i = 0; i < dropTimers.length; i++) {
			if (dropTimers[i] != null)
				dropTimers[i].reset();
		}
	}

	public static void drawDrops(Graphics g, Sprite block, int startX,
			int startY, int stopY, int color, int speedPercent, boolean spawn,
			boolean respawn, int speed, int wind) {
		GamePlay.random.setSeed(Midlet.lastFrameTime);
		// Spawns at most one drop per call, into the next unused slot, so only slots 0 to 253 are
		// ever filled.
		if ((!rainState.paused) && (dropIndex + 1 < maxDrops) && (spawn)) {
			dropTimers[dropIndex].startMillis = Midlet.lastFrameTime;
			dropX[dropIndex] = startX;
			dropY[dropIndex] = startY;
			// nextInt() % 100 ranges over -99..99 and only 80..99 passes, so roughly one spawn in
			// ten is drawn white (0xFFFFFF) instead of color.
			dropColor[dropIndex] = (GamePlay.random.nextInt() % 100 >= 80) ? 16777215
					: color;
			dropSpeed[dropIndex] = (short) ((100 + (GamePlay.random.nextInt() >>> 1) % 50)
					* speedPercent / 100);
			dropStartY[dropIndex] = startY;
			dropStopY[dropIndex] = (short) (stopY + GamePlay.random.nextInt() % 2);
			dropIndex++;
			dropCount += 1L;
			rainState.startMillis = Midlet.lastFrameTime;
		}
		short dropsCreated = 0;
		int i = dropIndex;
		while (--i >= 0) {
			if ((!rainState.paused) && (dropY[i] <= Screen.screenHeight)) {
				// With speedPercent 100 and a random part of 20, dropSpeed is 120 and dropTime is
				// 100 * 10000 / 120 = 8333; after 4166 units on a 320-row screen the drop has
				// fallen 159 rows.
				long dropTime = 100L * fallSpeedBase / dropSpeed[i];
				short fallen = (short) (dropTimers[i].getElapsed()
						* Screen.screenHeight / dropTime);
				short targetY = (short) (dropStartY[i] + fallen);
				short maxX = Screen.screenWidth;
				for (int j = dropY[i]; j < targetY; j++) {
					short xStep = (short) (GamePlay.random.nextInt() % 2);
					dropX[i] += xStep;
					short windStep = (short) ((GamePlay.random.nextInt() >>> 1) % 2);
					// sideways push during the first rows of the fall
					if ((wind != 0) && (j - startY <= 20))
						dropX[i] += windStep * wind;
					// Subtracting the step twice turns a move past either edge into one step back
					// inside.
					if (((dropX[i] < 0) && (xStep < 0))
							|| ((dropX[i] > maxX) && (xStep > 0))) {
						dropX[i] -= xStep;
						dropX[i] -= xStep;
					}
					boolean hit = false;
					int k = (byte) obstacles.length;
					while (--k >= 0) {
						if ((dropX[i] >= obstacles[k][0])
								&& (dropX[i] <= obstacles[k][0]
										+ obstacles[k][2])
								&& (j >= obstacles[k][1])
								&& ((j <= obstacles[k][1] + obstacles[k][3]))) {
							// the drop stops just above the obstacle, which counts the hit
							dropStopY[i] = (short) (obstacles[k][1] - 1);
							hit = true;
							obstacles[k][4]++;
						}
					}
					if (hit)
						break;
				}
				dropY[i] = targetY;
			}
			if (dropY[i] >= dropStopY[i]) {
				if (!rainState.paused) {
					// Parked drops sit at screenHeight + 1, so missCount counts only drops that
					// newly reached their stop row.
					if (dropY[i] != (short) (Screen.screenHeight + 1)) {
						missCount += 1L;
					}
					// At most four finished drops are respawned per call; the rest are parked
					// below the screen.
					if ((respawn) && (dropsCreated < 4)) {
						dropsCreated++;
						dropCount += 1L;
						dropTimers[i].startMillis = Midlet.lastFrameTime;
						dropX[i] = startX;
						dropY[i] = startY;
						dropColor[i] = (GamePlay.random.nextInt() % 100 >= 80) ? 16777215
								: color;
						dropSpeed[i] = (short) ((100 + (GamePlay.random
								.nextInt() >>> 1) % 50)
								* speedPercent / 100);
						dropStartY[i] = startY;
						dropStopY[i] = (short) (stopY + GamePlay.random
								.nextInt() % 2);
						g.setColor(dropColor[i]);
						g.drawLine(dropX[i], dropY[i], dropX[i], dropY[i] + 1);
						rainState.startMillis = Midlet.lastFrameTime;
					} else {
						dropY[i] = (short) (Screen.screenHeight + 1);
					}
				}
			} else {
				g.setColor(dropColor[i]);
				g.drawLine(dropX[i], dropY[i], dropX[i], dropY[i] + 1);
			}
		}
	}
}
