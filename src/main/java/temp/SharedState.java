package temp;

/**
 * Game state shared by all screens: the level being played, how it was started, timed mode and
 * the language.
 */
public final class SharedState {
	/** Current level, 1 to 7; level 6 is the picture in two halves. */
	public static int level = 1;
	/** 0 for the story, 1 for a level chosen in level select. */
	public static int playMode = 0;
	/** Timed mode: five minutes per level. */
	public static boolean timedMode = false;
	/** 0 English, 1 French, 2 German, 3 Spanish, 4 Italian. */
	public static int language = 0;
}
