/*
 * Keeps the default grid name given with -grid in static state set by setupDefaultGrid.
 */
package jp.ac.ixteria.db.media;

/**
 * 出力媒体の共通の設定．
 */
public class Media {
	private static String defaultGrid = null;

	/** 既定のグリッドの名前(-grid で与えるもの)を設定する． */
	public static void setupDefaultGrid(String name) {
		defaultGrid = name;
	}
}
