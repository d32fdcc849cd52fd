package soldadex.roboTX;

/**
 * Universaleingaenge I1 bis I8, in nativer Reihenfolge.
 */
public enum Unv {
	I1, I2, I3, I4, I5, I6, I7, I8
}
