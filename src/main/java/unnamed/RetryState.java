package unnamed;

/** Set when the player continues after a game over (event 82). */
class RetryState {
	static boolean retrying;
}
