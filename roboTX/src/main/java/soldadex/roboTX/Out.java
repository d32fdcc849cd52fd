package soldadex.roboTX;

/**
 * Ausgaenge O1 bis O8, in nativer Reihenfolge.
 */
public enum Out {
	O1, O2, O3, O4, O5, O6, O7, O8
}
