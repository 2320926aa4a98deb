/*
 * Tests the self-check. On the test machine both the OS check and the Java check must pass, and
 * faked os.name and java.runtime.version system properties show which values are rejected.
 */
package valdaza;

import static org.junit.Assert.*;

import org.junit.Test;

import valdaza.utiles.AutochequeoException;

public class AutochequeoTest {

	final Autochequeo autochequeo = new Autochequeo();

	@Test
	public void pasaEnEstaMaquina() throws Exception {
		autochequeo.comprobarSO();
		autochequeo.comprobarJava();
	}

	@Test
	public void sistemasYVersionesNoSoportados() throws Exception {
		String so = System.getProperty("os.name");
		String version = System.getProperty("java.runtime.version");
		try {
			// Mac OS X is accepted, while SunOS, AIX and a 1.5 runtime are rejected. These
			// properties are JVM-wide, so the finally block restores them for later tests.
			System.setProperty("os.name", "Mac OS X");
			autochequeo.comprobarSO();
			System.setProperty("os.name", "SunOS");
			assertThrows(AutochequeoException.class, () -> autochequeo.comprobarSO());
			System.setProperty("os.name", "AIX");
			assertThrows(AutochequeoException.class, () -> autochequeo.comprobarSO());
			System.setProperty("java.runtime.version", "1.5.0_22");
			assertThrows(AutochequeoException.class, () -> autochequeo.comprobarJava());
		} finally {
			System.setProperty("os.name", so);
			System.setProperty("java.runtime.version", version);
		}
	}
}
