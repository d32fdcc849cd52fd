package soldadex.roboTX;

/**
 * Zaehler C1 bis C4, in nativer Reihenfolge.
 */
public enum Cnt {
	C1, C2, C3, C4
}
