/*
 * Checked exception that carries an optional message and adds no state or behaviour of its own.
 */
package valdaza.utiles;

public class DNIeException extends Exception {

	
	public DNIeException() {
		super();
	}
	
	public DNIeException(String msg) {
		super(msg);
	}
}
