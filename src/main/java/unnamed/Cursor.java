/*
 * Keeps a point inside bounds, read as minimum x, minimum y, maximum x and maximum y. drag moves
 * it by touch and update moves it by held direction keys, timed with Midlet.lastFrameTime. Each
 * direction keeps its own press and repeat timers, which are cleared on release.
 */
package unnamed;

import phone.Midlet;

/*
Represents a point on the screen. 
Allows the user to move a point according to input. 
*/


public final class Cursor {

	
	private long leftStart = -1;
	private long leftRepeat = -1;
	
	private long rightStart = -1;
	private long rightRepeat = -1;
	
	private long upStart = -1;
	private long upRepeat = -1;
	
	private long downStart = -1;
	private long downRepeat = -1;
	
	public int posX = 0;
	public int posY = 0;
	
	public int[] bounds;
	
	public Cursor(int[] bounds) {
		
		this.bounds = bounds;
		
	}
	
	public final void drag(int xOffset, int yOffset) {
		
		// Touch states 1 and 3 move the point to the touch plus the offset, clamped to bounds; the
		// move is skipped when the difference is at most one pixel.
		if (KeyInput.touchState == 1 || KeyInput.touchState == 3) {
			int xDiff = KeyInput.touchX - (posX - xOffset);
			int yDiff = KeyInput.touchY - (posY - yOffset);
			if (Trig.abs(xDiff) > 1 || Trig.abs(yDiff) > 1) {
				posX = xOffset + KeyInput.touchX;
				posY = yOffset + KeyInput.touchY;

				
				if (posX < bounds[0]) {					
					posX = bounds[0];
				}
				if (posY < bounds[1]) {
					posY = bounds[1];
				}
				
				if (posX > bounds[2]) {					
					posX = bounds[2];
				}
				if (posY > bounds[3]) {					
					posY = bounds[3];
				}				
				
			}
		}		
		
		// State 2 is consumed here and, if it was a tap, turned into a press of key 53.
		if (KeyInput.touchState == 2) {
			KeyInput.touchState = 0;
			if (KeyInput.tapping) {
				KeyInput.setKey(53, true);
			}
		}
		
	}
	
	/*Move the point while a direction is held; the step grows with the time the key has been held. */
	public final void update() {
		
		// The first frame of a press moves one pixel. After that, a move happens only on frames
		// where a 50 ms tick has passed since the repeat timer started, and its size is 16 pixels
		// per second held, capped at 1000 ms: held 300 ms gives 4, held 2 s gives 16. Several
		// ticks in one frame still give one move, since increment is overwritten.
		if (KeyInput.left) {
			int increment = 0;
			if (leftStart == -1) {
				increment = 1;
				leftStart = Midlet.lastFrameTime;
			}
			else {
				if (Midlet.lastFrameTime - leftStart > 0) {
					// The repeat timer starts on the second frame, so the first repeat step comes
					// more than 50 ms after that.
					if(leftRepeat == -1) {
						leftRepeat = Midlet.lastFrameTime;
					}
					while (Midlet.lastFrameTime - leftRepeat > 50L) {
						leftRepeat += 50L;
						
						long delta = Midlet.lastFrameTime - leftStart;
						if (delta > 1000L) {
							delta = 1000L;
						}
						
						increment = (int)(16L * delta/1000L);
						
					}
				}
			}


			posX -= increment;	

			if (posX < bounds[0]) {					
				posX = bounds[0];
			}

		}
		else {
			// Releasing clears both timers, so the next press again starts with a one-pixel step.
			leftStart = -1;
			leftRepeat = -1;
		}



		// Right, up and down follow the same steps, each clamping only at the bound it moves
		// toward.
		if (KeyInput.right) {
			int increment = 0;
			if (rightStart == -1) {
				increment = 1;
				rightStart = Midlet.lastFrameTime;
			}
			else {
				if (Midlet.lastFrameTime - rightStart > 0) {
					if(rightRepeat == -1) {
						rightRepeat = Midlet.lastFrameTime;
					}
					while (Midlet.lastFrameTime - rightRepeat > 50L) {
						rightRepeat += 50L;
						
						long delta = Midlet.lastFrameTime - rightStart;
						if (delta > 1000L) {
							delta = 1000L;
						}
						
						increment = (int)(16L * delta/1000L);						
						
					}
				}
			}

			posX += increment;


			if (posX > bounds[2]) {					
				posX = bounds[2];
			}

		}
		else {
			rightStart = -1;
			rightRepeat = -1;
		}




		if (KeyInput.up) {
			int increment = 0;
			if (upStart == -1) {
				increment = 1;
				upStart = Midlet.lastFrameTime;
			}
			else {
				if (Midlet.lastFrameTime - upStart > 0) {
					if(upRepeat == -1) {
						upRepeat = Midlet.lastFrameTime;
					}
					while (Midlet.lastFrameTime - upRepeat > 50L) {
						upRepeat += 50L;
						
						long delta = Midlet.lastFrameTime - upStart;
						if (delta > 1000L) {
							delta = 1000L;
						}
						
						increment = (int)(16L * delta/1000L);						
						
					}
				}
			}



			posY -= increment;

			if (posY < bounds[1]) {					
				posY = bounds[1];
			}		

		}		
		else {
			upStart = -1;
			upRepeat = -1;
		}








		if (KeyInput.down) {
			int increment = 0;
			if (downStart == -1) {
				increment = 1;
				downStart = Midlet.lastFrameTime;
			}
			else {
				if (Midlet.lastFrameTime - downStart > 0) {
					if(downRepeat == -1) {
						downRepeat = Midlet.lastFrameTime;
					}
					while (Midlet.lastFrameTime - downRepeat > 50L) {
						downRepeat += 50L;
						
						long delta = Midlet.lastFrameTime - downStart;
						if (delta > 1000L) {
							delta = 1000L;
						}
						
						increment = (int)(16L * delta/1000L);						
						
					}
				}
			}



			posY += increment;

			if (posY > bounds[3]) {					
				posY = bounds[3];
			}	

		}		
		else {
			downStart = -1;
			downRepeat = -1;
		}
		
		
	}

}
