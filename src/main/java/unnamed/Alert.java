/*
 * Keeps a shared queue of alerts and paints them as 25-pixel sprite frames stacked up from the
 * bottom-left corner, with each frame looked up in GameData by the alert's byte kind and cached.
 * enqueue stamps the frame time, which makes paintAlerts slide the newest alert down into place.
 * When the stack would reach y 50, the count is drawn instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/*
Alerts are stacked at the bottom left of the game screen to notify the user of significant events. 
Each alert is drawn as a sprite frame chosen by the kind of the alert. 
*/


public final class Alert {
	
	/**
	 * Kinds are numbered in declaration order, so itemKind9 is 9; reordering lines shifts every
	 * later value.
	 */
	private static byte nextKind = 0;
	public static final byte itemKind0 = nextKind++;
	public static final byte itemKind1 = nextKind++;
	public static final byte itemKind2 = nextKind++;
	public static final byte itemKind3 = nextKind++;
	public static final byte itemKind4 = nextKind++;
	public static final byte itemKind5 = nextKind++;
	public static final byte itemKind6 = nextKind++;
	public static final byte itemKind7 = nextKind++;
	public static final byte itemKind8 = nextKind++;
	public static final byte itemKind9 = nextKind++;
	/*Two kind values are left unused here. */
	static {
		// Initialisers run in textual order, so itemKind10 is 12 and itemKind41 is 43.
		nextKind += 2;
	}
	public static final byte itemKind10 = nextKind++;
	public static final byte itemKind11 = nextKind++;
	public static final byte itemKind12 = nextKind++;
	public static final byte itemKind13 = nextKind++;
	public static final byte itemKind14 = nextKind++;
	public static final byte itemKind15 = nextKind++;
	public static final byte itemKind16 = nextKind++;
	public static final byte itemKind17 = nextKind++;
	public static final byte itemKind18 = nextKind++;
	public static final byte itemKind19 = nextKind++;
	public static final byte itemKind20 = nextKind++;
	public static final byte itemKind21 = nextKind++;
	public static final byte itemKind22 = nextKind++;
	public static final byte itemKind23 = nextKind++;
	public static final byte itemKind24 = nextKind++;
	public static final byte itemKind25 = nextKind++;
	public static final byte itemKind26 = nextKind++;
	public static final byte itemKind27 = nextKind++;
	public static final byte itemKind28 = nextKind++;
	public static final byte itemKind29 = nextKind++;
	public static final byte itemKind30 = nextKind++;
	public static final byte itemKind31 = nextKind++;
	public static final byte itemKind32 = nextKind++;
	public static final byte itemKind33 = nextKind++;
	public static final byte itemKind34 = nextKind++;
	public static final byte itemKind35 = nextKind++;
	public static final byte itemKind36 = nextKind++;
	public static final byte itemKind37 = nextKind++;
	public static final byte itemKind38 = nextKind++;	
	public static final byte itemKind39 = nextKind++;
	public static final byte itemKind40 = nextKind++;
	public static final byte itemKind41 = nextKind++;	

	
	private byte kind;	

	/**
	 * -1 means not looked up yet, so a table value of -1 is looked up again on each call.
	 */
	private byte slot = -1;
	
	private FontText label = null;
	
	private static Sprite alertSprite = null;
	
	/**
	 * Time of the last enqueue, or -1 when no slide-in is running.
	 */
	private static long lastAlertTime = -1;
	public static MultiTypeMap queue = new MultiTypeMap((byte)1, (byte)5, 10);
	
	/*Resolve and cache the sprite slot for the kind of this alert. */
	private byte resolveSlot() {
		
		if(slot == -1) {
			slot = GameData.plantSpriteIds.getValueByte(kind);
		}
		
		return slot;
		
	}
	
	/**
	 * Builds the icon label once, then appends f on every call, so repeated calls keep growing it.
	 */
	public final FontText getOrCreateLabel(FontText f) {
		if (label == null) {	
			label = new FontText("");
			label.append(GameController.getSprite(GameData.plantProperties.getValueInt(kind)));
		}
		
		label.append(f);		
		return label;
	}

	
	public Alert(byte k) {
		kind = k;
	}
	
	public static void enqueue(Alert alert) {		
		
		if (queue == null) {
			queue = new MultiTypeMap((byte)1, (byte)5, 10);
		}
		
		lastAlertTime = Midlet.lastFrameTime;
		
		queue.put(queue.getFreeKey(), alert);	
		
	}
	
	/**
	 * Removes and returns the alert at the first byte key, so alerts leave in key order.
	 */
	public static Alert dequeue() {		
		
		if (queue == null) {
			queue = new MultiTypeMap((byte)1, (byte)5, 10);
		}
		
		Alert alert = (Alert)queue.getValueObject(queue.getByteKeys()[0]);
		queue.removeValue(alert);
		return alert;
		
	}
	
	
	/**
	 * Builds the same icon label without appended text, shows it with the kind's frame, then
	 * switches to mode 1 and requests a redraw.
	 */
	public static void showDialog(Alert alert) {
		
		if (alert.label == null) {		

			alert.label = new FontText("");
			alert.label.append(GameController.getSprite(GameData.plantProperties.getValueInt(alert.kind)));
			
		}
		
		
		SoftKeyMenu.showDialog(alert.label, SoftKeyMenu.ACTION_DEFAULT, (byte)-1, 13, -1, GamePlay.MODE_DIALOG, false, true, alertSprite, alert.resolveSlot(), null);
		
		GamePlay.changeMode((byte)1);	
		
		GameController.needsRedraw = true;
		
	}
	
	
	public static void paintAlerts(Graphics g) {
		
		if (alertSprite == null) {
			alertSprite = new Sprite((Image)AssetCache.getCached("alerts.png"), 25, 25);
		}	
		
		if (queue.size != 0) {
		
			short y, x;
			for (short i = 0; i < queue.size; i++) {
				
				Alert alert = (Alert)queue.getValueObject(queue.getByteKeys()[i]);
				
				// On a 320-pixel screen slot 0 is at y 293 and slot 1 at 268; slots at y 50 or
				// less are skipped.
				y = (short)(Screen.screenHeight - 2 - (25 * (i+1)));
				x = 2;				
				
				if (y > 50) {
					
					// During the slide-in the last alert is drawn by the block below instead.
					if(lastAlertTime != -1 && i == queue.size-1) {
						break;
					}
					
					alertSprite.frame = alert.resolveSlot();	
					alertSprite.offsetX = x;
					alertSprite.offsetY = y;
				
					alertSprite.draw(g);
				}
				
				
			}
			
			/*The newest alert slides in from the top while the animation runs. */
			if(lastAlertTime != -1) {
				
				// The alert slides from y 0 to its slot over 700 ms per queued alert: with 2
				// alerts on a 320-pixel screen, after 700 of 1400 ms it is at 134 of 268.
				// Afterwards it is drawn in its slot by the loop and redraw requests stop.
				long delta = Midlet.lastFrameTime - lastAlertTime;
				long duration = 700L * queue.size;
				if (delta > duration) {
					lastAlertTime = -1;
					delta = duration;
					GameController.needsRedraw = false;
				}			
				
				Alert alert = (Alert)queue.getValueObject(queue.getByteKeys()[queue.size-1]);
				
				if (Screen.screenHeight - 2 - (25 * (queue.size)) > 50) {
					
					alertSprite.frame = alert.resolveSlot();
					alertSprite.offsetX = 2;
					alertSprite.offsetY = (int)((Screen.screenHeight - 2 - (25 * (queue.size))) * delta / duration);			
				
					alertSprite.draw(g);
				}			
			}
			
			/*Too many alerts to stack: show their count instead. */
			if (Screen.screenHeight - 2 - (25 * (queue.size)) <= 50) {		
				
				FontText ft;
				ft = new FontText(queue.size+"");
				
				// The count is centred in the 25-pixel column; on a 200-pixel screen this starts
				// at 6 alerts, as 200-2-150 is 48.
				x = (short)((25 - ft.getWidth()) >> 1);
				ft.draw(g, 2+x, 50);
				
			}
		
		}
		else {
			GameController.needsRedraw = false;
		}
		
		// A touch in the bottom-left 25-pixel square presses soft key 1 at touchState 2; states 1
		// and 3 there are reset to 0.
		if(Screen.useSoftkeys) { 
			if (KeyInput.touchX < 25 && KeyInput.touchY > Screen.screenHeight-25) {
				if (KeyInput.touchState == 2) {
					KeyInput.setKey(Screen.softKey1Code, true);
				}
				else if (KeyInput.touchState == 1 || KeyInput.touchState == 3) {
					KeyInput.touchState = 0;				
				}						
			}
		}
		
	}

}
