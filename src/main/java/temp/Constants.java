package temp;

/**
 * Layout spacings shared by the screens.
 */
public final class Constants {
	/** Horizontal spacing around menu text, and the side margin that touches must keep. */
	public static final int screenMargin = 10;
	/** Gap before an option's arrow; also the unit of a drag on the scrolled pages. */
	public static final int gap = 5;
}
