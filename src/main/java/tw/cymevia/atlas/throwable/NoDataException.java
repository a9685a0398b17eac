/*
 * Checked exception that carries the Attr that had no data, read back through getNoDataObject.
 */
package tw.cymevia.atlas.throwable;

import tw.cymevia.atlas.bean.Attr;

public class NoDataException extends Exception {
	private Attr noData;

	public NoDataException(Attr noData) {
		this.noData = noData;
	}

	public Attr getNoDataObject() {
		return noData;
	}
}
