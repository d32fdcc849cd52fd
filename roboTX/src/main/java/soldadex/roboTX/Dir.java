package soldadex.roboTX;

/**
 * Drehrichtung; Off zuerst, damit 0 Stillstand heisst.
 */
public enum Dir {
	Off, Left, Right
}
