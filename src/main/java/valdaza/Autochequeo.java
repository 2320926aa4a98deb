package valdaza;

import valdaza.utiles.AutochequeoException;

/**
 * Comprueba el sistema operativo en el que se ejecuta y que se dispone de la
 * versión mínima de JRE requerida
 */
public class Autochequeo {

	/**
	 * Callers always get true from this method, whatever the environment.
	 */
	public boolean realizarCRC() {
		// No se realiza ninguna comprobación: siempre devuelve true
		return true;
	}

	/**
	 * Comprueba que el sistema operativo es válido
	 * 
	 * @throws AutochequeoException
	 */
	public void comprobarSO() throws AutochequeoException {

		String SO = System.getProperty("os.name").toLowerCase();
		
		if(SO == null)
			throw new AutochequeoException("sistema operativo no soportado");
		
		// Pasan Windows, Linux y Mac OS, los sistemas para los que hay driver PKCS#11
		if(SO.startsWith("windows") || SO.startsWith("linux") || SO.startsWith("mac"))
			return;
		
		throw new AutochequeoException("sistema operativo no soportado");
	}

	/**
	 * Comprueba que la versión del JRE tiene la versión correcta
	 * 
	 * @throws AutochequeoException
	 */
	public void comprobarJava() throws AutochequeoException {
		if(System.getProperty("java.runtime.version")==null)
			throw new AutochequeoException("version de java no actualizada");
		// Pasan la 1.6 y posteriores: 1.6.x, 1.7.x, 1.8.x y de la 9 en adelante ("17.0.15+6")
		if(System.getProperty("java.runtime.version").startsWith("1.")
				&& System.getProperty("java.runtime.version").compareTo("1.6") < 0)
			throw new AutochequeoException("version de java no actualizada");
	}

}
