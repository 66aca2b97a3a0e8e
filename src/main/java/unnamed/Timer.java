/*
 * Measures time against Midlet.lastFrameTime, so it only advances as frames advance. rebase
 * converts startMillis between a start timestamp and a duration by subtracting it from the frame
 * time, so pause and resume each switch its meaning.
 */
package unnamed;

import phone.Midlet;

public final class Timer {
	public long startMillis;
	public boolean paused;
	
	public Timer() {
		this.startMillis = Midlet.lastFrameTime;
		this.paused = false;
	}
	
	public Timer(long time) {
		this.startMillis = time;
		this.paused = false;
	}
	
	public final void addOffset(long value) {
		this.startMillis += value;
	}
	
	public final long getElapsed() {
		if(this.paused) {
			return this.startMillis;
		} else {
			return Midlet.lastFrameTime - this.startMillis;
		}
	}
	
	public final void pause() {
		if(!this.paused) {
			this.paused = true;
			this.rebase();
		}
	}
	
	public final void resume() {
		if(this.paused) {
			this.paused = false;
			this.rebase();
		}
	}
	
	public final void reset() {
		this.startMillis = Midlet.lastFrameTime;
		this.paused = false;
	}
	
	private void rebase() {
		// Done twice within one frame, this gives back the original value.
		this.startMillis = Midlet.lastFrameTime - this.startMillis;
	}
	
	/**
	 * Formats as zero-padded HH:MM:SS with no upper limit on hours. Example: 3725000 ms gives 62
	 * minutes and 5 seconds, which prints as "01:02:05".
	 */
	public final String toString() {
		String digits = "";
		
		long rawTime = this.getElapsed();
		
		long millisecs = rawTime % 60000L;
		long totalMins = (rawTime - millisecs) / 60000L;
		long secs = millisecs / 1000L;
		long mins = totalMins % 60L;
		long hours = (totalMins - mins) / 60;
		
		digits += hours >= 10 ? ("" + hours) : "0" + hours;
		digits += ":";
		digits += mins >= 10 ? ("" + mins) : "0" + mins;
		digits += ":";
		digits += secs >= 10 ? ("" + secs) : "0" + secs;
		
		return digits;
	}
}
