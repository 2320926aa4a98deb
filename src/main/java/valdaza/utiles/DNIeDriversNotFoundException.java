/*
 * Checked exception that carries an optional message and adds no state or behaviour of its own.
 */
package valdaza.utiles;

public class DNIeDriversNotFoundException extends Exception {
	
	public DNIeDriversNotFoundException() {
		super();
	}
	
	public DNIeDriversNotFoundException(String msg) {
		super(msg);
	}

}
