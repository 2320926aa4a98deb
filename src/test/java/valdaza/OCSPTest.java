/*
 * Tests the OCSP status query, with AC as the directory of CA certificates passed as the second
 * argument. The expected results are the strings "valido", "revocado" and "desconocido". A
 * response not signed by the certificate's CA raises OCSPException, and a directory lacking that
 * CA's certificate raises DNIeACDNIeNotFoundException.
 */
package valdaza;

import static org.junit.Assert.*;
import static valdaza.TarjetaDNIeTest.certificadoGenerado;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.bouncycastle.ocsp.OCSPException;

import valdaza.utiles.DNIeACDNIeNotFoundException;

/** Estado por OCSP frente al respondedor openssl de stubs/preparar.sh (ocsp.dnie.es en 127.0.0.1). */
public class OCSPTest {

	/**
	 * Resolved against the working directory when the class loads, so the tests must run from the
	 * project root.
	 */
	static final String AC = new File("stubs/generado").getAbsolutePath();

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	final ValdaZa valdaza = new ValdaZa();

	@Test
	public void certificadoDeLaTarjetaEsValido() throws Exception {
		assertEquals("valido", valdaza.validacionCertificadoOCSP(
				valdaza.obtenerCertificado("CertAutenticacion", TarjetaDNIeTest.PIN), AC));
	}

	@Test
	public void respuestaNoFirmadaPorLaACDelCertificado() {
		// El respondedor de AC DNIE 001 contesta también por un certificado de AC DNIE 002
		assertThrows(OCSPException.class, () -> valdaza.validacionCertificadoOCSP(certificadoGenerado("otra_ac"), AC));
	}

	@Test
	public void revocadoDesconocidoYSinCertificadoDeLaAC() throws Exception {
		// Here the CA directory is null and a status is still expected.
		assertEquals("revocado", valdaza.validacionCertificadoOCSP(certificadoGenerado("revocado"), null));
		assertEquals("desconocido", valdaza.validacionCertificadoOCSP(certificadoGenerado("desconocido"), AC));
		// The empty temporary folder serves as a CA directory that holds no CA certificate.
		String sinAC = carpeta.getRoot().getPath();
		assertThrows(DNIeACDNIeNotFoundException.class,
				() -> valdaza.validacionCertificadoOCSP(certificadoGenerado("autenticacion"), sinAC));
	}
}
