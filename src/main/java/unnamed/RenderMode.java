/*
 * Named constants for two modes, DISPLAY and FORMAT.
 */
package unnamed;

public enum RenderMode {
	DISPLAY, FORMAT;
}
