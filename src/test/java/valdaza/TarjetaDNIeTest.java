/*
 * Tests the card operations against the card that the system property "tarjeta.atr" makes present.
 * It covers holder data, certificate retrieval by alias, challenge authentication and signature,
 * and the errors for bad PINs, unknown aliases and an empty reader. Expected certificates are read
 * from PEM files under stubs/generado/, and OCSPTest reuses them through certificadoGenerado.
 */
package valdaza;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

import valdaza.utiles.DNIeCardNotFoundException;
import valdaza.utiles.DNIeKeyStoreException;

/** Trabajos con la tarjeta, sobre el lector, el DNIe y el token de stubs/ (stubs/preparar.sh). */
public class TarjetaDNIeTest {

	/**
	 * Shared as the card PIN by FirmaETest and OCSPTest.
	 */
	static final String PIN = "12345678";
	static final byte[] RETO = { 1, 2, 3, 4, 5, 6, 7, 8 };

	final ValdaZa valdaza = new ValdaZa();

	/** Certificado generado por stubs/preparar.sh en stubs/generado/. */
	static X509Certificate certificadoGenerado(String nombre) throws Exception {
		// The path is relative to the working directory, and try-with-resources closes the stream
		// once the certificate is parsed.
		try (InputStream is = new FileInputStream("stubs/generado/" + nombre + ".pem")) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
		}
	}

	@Test
	public void cargarDatosDNIeDaLosDatosDelTitular() throws Exception {
		X509Certificate autenticacion = certificadoGenerado("autenticacion");
		valdaza.cargarDatosDNIe(PIN);
		assertEquals("JUAN", valdaza.obtenerNombre());
		assertEquals("GARCIA LOPEZ", valdaza.obtenerApellidos());
		assertEquals("12345678Z", valdaza.obtenerNIF());
		// Serial number, validity dates and issuer must match the authentication certificate, and
		// the dates are compared in their toString form.
		assertEquals(autenticacion.getSerialNumber(), valdaza.obtenerSerialNumber());
		assertEquals(autenticacion.getNotBefore().toString(), valdaza.obtenerNotBefore());
		assertEquals(autenticacion.getNotAfter().toString(), valdaza.obtenerNotAfter());
		assertEquals(autenticacion.getIssuerDN(), valdaza.obtenerIssuerDN());
	}

	@Test
	public void obtenerCertificadoDaElDeCadaTipo() throws Exception {
		assertEquals(certificadoGenerado("autenticacion"), valdaza.obtenerCertificado("CertAutenticacion", PIN));
		assertEquals(certificadoGenerado("firma"), valdaza.obtenerCertificado("CertFirmaDigital", PIN));
	}

	@Test
	public void autenticarConElPINCorrecto() throws Exception {
		assertTrue(valdaza.autenticar(RETO, PIN));
	}

	@Test
	public void retoFirmadoSeComprueba() throws Exception {
		byte[] firma = valdaza.firmarReto(RETO, PIN);
		X509Certificate certificado = valdaza.obtenerCertificado("CertAutenticacion", PIN);
		assertTrue(valdaza.comprobarRetoFirmado(firma, RETO, certificado));
		assertFalse(valdaza.comprobarRetoFirmado(firma, new byte[] { 1, 2, 3, 4, 5, 6, 7, 9 }, certificado));
	}

	@Test
	public void erroresDePINyDeDatos() throws Exception {
		// Before cargarDatosDNIe nothing is loaded, so reading the name throws
		// NullPointerException, and a four-digit PIN is rejected with IllegalArgumentException.
		assertThrows(NullPointerException.class, () -> valdaza.obtenerNombre());
		assertThrows(IllegalArgumentException.class, () -> valdaza.cargarDatosDNIe("1234"));
		// Un PIN erróneo se rechaza también tras un acceso con el correcto
		assertTrue(valdaza.autenticar(RETO, PIN));
		assertThrows(DNIeKeyStoreException.class, () -> valdaza.cargarDatosDNIe("87654321"));
		// An unknown alias is reported as a keystore error, not as a null result.
		assertThrows(DNIeKeyStoreException.class, () -> valdaza.obtenerCertificado("CertDesconocido", PIN));
	}

	@Test
	public void sinTarjetaEnElLector() {
		// Clearing the property empties the reader. The finally block restores it, and this
		// requires the property to have been set, because System.setProperty rejects null.
		String atr = System.clearProperty("tarjeta.atr");
		try {
			assertThrows(DNIeCardNotFoundException.class, () -> valdaza.cargarDatosDNIe(PIN));
		} finally {
			System.setProperty("tarjeta.atr", atr);
		}
	}
}
