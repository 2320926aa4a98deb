/*
 * Checked exception that carries an optional message and adds no state or behaviour of its own.
 */
package valdaza.utiles;

public class DNIeCardNotFoundException extends Exception {

	public DNIeCardNotFoundException() {
		super();
	}
	
	public DNIeCardNotFoundException(String msg) {
		super(msg);
	}
}
