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
		
		// Only names whose first seven characters are "windows" pass; for example, "windows 7" is
		// accepted, while "mac os x" is rejected.
		if(SO.substring(0, 7).compareTo("windows") == 0 && SO.substring(0, 7).compareTo("linux") != 0
				&& SO.substring(0, 7).compareTo("mac") != 0)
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
		// Only runtimes starting with "1.6" pass, so "1.6.0_45" is accepted, while "1.7.0" and
		// "11.0.2" are rejected.
		if(!System.getProperty("java.runtime.version").startsWith("1.6"))
			throw new AutochequeoException("version de java no actualizada");
	}

}
