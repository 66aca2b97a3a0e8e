package unnamed;

/* Control of the third mini-game (mode 15): its paid flag and its timer, as SnakeGame and MemoryGame
 * keep theirs. No class in the tree plays that game. */
public final class Cleanup {
    public static boolean pendingFlag = false;
    private static final Timer gameTimer = new Timer();

    /* Lets the timer run. */
    public static void start() {
        gameTimer.resume();
    }

    /* Freezes the timer. */
    public static void stop() {
        gameTimer.pause();
    }

    public static void run() {
        stop();
    }
}
