/*
 * Checked exception whose message names the missing field, e.g. "Missing Required Parameter -
 * userId".
 */
package tw.cymevia.atlas.throwable;

public class MissingParameterException extends Exception {
	private String paramField;
	
	public MissingParameterException(String paramField) {
		this.paramField = paramField;
	}
	
	@Override
	public String getMessage() {
		return "Missing Required Parameter - " + paramField;
	}
	
	@Override public String toString() {
		return getMessage();
	}
}
