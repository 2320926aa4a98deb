/*
 * Checked exception that carries an optional message; obtenerCertificadoDNIe throws it when
 * reading the key store fails.
 */
package valdaza.utiles;

public class DNIeKeyStoreException  extends Exception{
	
	public DNIeKeyStoreException() {
		super();
	}
	
	public DNIeKeyStoreException(String msg) {
		super(msg);
	}
	
}
