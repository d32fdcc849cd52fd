package soldadex.roboTX;

/**
 * Motoren M1 bis M4, in nativer Reihenfolge.
 */
public enum Mot {
	M1, M2, M3, M4
}
