/*
 * Checked exception that carries an optional message; OCSP throws it when the intermediate
 * certificate file cannot be opened or parsed.
 */
package valdaza.utiles;

public class DNIeACDNIeNotFoundException extends Exception {
	
	
	public DNIeACDNIeNotFoundException() {
		super();
	}
	
	public DNIeACDNIeNotFoundException(String msg) {
		super(msg);
	}

}
