package unnamed;

/**
 * STAND-IN for the pay screen of the outside billing SDK. It sells nothing: a purchase
 * is declined unless isPaid is already true, which only the "PAY" record or a test's
 * own call sets. A declined purchase sends the game back to the menu (resumeToMenu).
 */
public class GameFlags {

	static boolean isPaid;
	static boolean remoteMode;
	static boolean remoteReturned;
	static boolean resumeToMenu;

	/** the purchase ends a little after it starts, not in the tick that started it */
	private long finishTime;

	GameFlags(GameScreen owner) {
	}

	boolean isActive() {
		return finishTime != 0 && !isFinished();
	}

	boolean isFinished() {
		return finishTime != 0 && System.currentTimeMillis() >= finishTime;
	}

	void start() {
		if (!isPaid) {
			resumeToMenu = true;
		}
		finishTime = System.currentTimeMillis() + 1000;
	}

	static void release() {
	}
}
