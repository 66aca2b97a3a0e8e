package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class RainEffect {

	public static long fallSpeedBase = 10000L;
	private static Timer rainState = new Timer();
	private static long missCount = 0L;
	public static long dropCount = 0L;
	public static short[][] obstacles = null;

	private static int maxDrops = 255;
	private static int dropIndex = 0;
	private static byte[] dropFlags = new byte[maxDrops];
	private static Timer[] dropSprites = new Timer[maxDrops];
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
		for (int i = 0; i < dropSprites.length; i++) {
			if (dropSprites[i] == null)
				dropSprites[i] = new Timer();
		}
		rainState.reset();
		for (int i = 0; i < dropSprites.length; i++) {
			if (dropSprites[i] != null)
				dropSprites[i].reset();
		}
	}

	public static void drawDrops(Graphics g, Sprite block, int countFact,
			int day, int hour, int diff, int refreshY, boolean wholesaler,
			boolean sign, int speed, int millis) {
		GamePlay.random.setSeed(Midlet.lastFrameTime);
		if ((!rainState.paused) && (dropIndex + 1 < maxDrops) && (wholesaler)) {
			dropSprites[dropIndex].startMillis = Midlet.lastFrameTime;
			dropX[dropIndex] = countFact;
			dropY[dropIndex] = day;
			dropColor[dropIndex] = (GamePlay.random.nextInt() % 100 >= 80) ? 16777215
					: diff;
			dropSpeed[dropIndex] = (short) ((100 + (GamePlay.random.nextInt() >>> 1) % 50)
					* refreshY / 100);
			dropStartY[dropIndex] = day;
			dropStopY[dropIndex] = (short) (hour + GamePlay.random.nextInt() % 2);
			dropIndex++;
			dropCount += 1L;
			rainState.startMillis = Midlet.lastFrameTime;
		}
		short dropsCreated = 0;
		int i = dropIndex;
		while (--i >= 0) {
			if ((!rainState.paused) && (dropY[i] <= Screen.screenHeight)) {
				long dropTime = 100L * fallSpeedBase / dropSpeed[i];
				short dropDuration = (short) (int) (dropSprites[i].getElapsed()
						* Screen.screenHeight / dropTime);
				short dropWidth = (short) (dropStartY[i] + dropDuration);
				short dropY2 = Screen.screenWidth;
				for (int j = dropY[i]; j < dropWidth; j++) {
					short dropX2 = (short) (GamePlay.random.nextInt() % 2);
					dropX[i] += dropX2;
					short windStep = (short) ((GamePlay.random.nextInt() >>> 1) % 2);
					// sideways push during the first rows of the fall
					if ((millis != 0) && (j - day <= 20))
						dropX[i] += windStep * millis;
					if (((dropX[i] < 0) && (dropX2 < 0))
							|| ((dropX[i] > dropY2) && (dropX2 > 0))) {
						dropX[i] -= dropX2;
						dropX[i] -= dropX2;
					}
					boolean dropOffset = false;
					int k = (byte) obstacles.length;
					while (--k >= 0) {
						if ((dropX[i] >= obstacles[k][0])
								&& (dropX[i] <= obstacles[k][0]
										+ obstacles[k][2])
								&& (j >= obstacles[k][1])
								&& ((j <= obstacles[k][1] + obstacles[k][3]))) {
							// the drop stops just above the obstacle, which counts the hit
							dropStopY[i] = (short) (obstacles[k][1] - 1);
							dropOffset = true;
							obstacles[k][4]++;
						}
					}
					if (dropOffset)
						break;
				}
				dropY[i] = dropWidth;
			}
			if (dropY[i] >= dropStopY[i]) {
				if (!rainState.paused) {
					if (dropY[i] != (short) (Screen.screenHeight + 1)) {
						missCount += 1L;
					}
					if ((sign) && (dropsCreated < 4)) {
						dropsCreated++;
						dropCount += 1L;
						dropSprites[i].startMillis = Midlet.lastFrameTime;
						dropX[i] = countFact;
						dropY[i] = day;
						dropColor[i] = (GamePlay.random.nextInt() % 100 >= 80) ? 16777215
								: diff;
						dropSpeed[i] = (short) ((100 + (GamePlay.random
								.nextInt() >>> 1) % 50)
								* refreshY / 100);
						dropStartY[i] = day;
						dropStopY[i] = (short) (hour + GamePlay.random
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
