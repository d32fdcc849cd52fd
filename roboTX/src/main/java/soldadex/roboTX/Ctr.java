package soldadex.roboTX;

/**
 * Controller; die Reihenfolge ist die native Nummerierung: Main, dann die Erweiterungen.
 */
public enum Ctr {
	Main, Ext1, Ext2, Ext3, Ext4, Ext5, Ext6, Ext7, Ext8
}
