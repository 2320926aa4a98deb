/*
 * Exercises ValdaZa's card operations in sequence as a command-line demonstration. It configures
 * log4j in code and runs the self-check, then loads and prints the holder's data. It next
 * authenticates with a fixed challenge and signs it, then signs and verifies a data file. Finally
 * it signs a PDF in PAdES form, verifies it, and queries the authentication certificate's status
 * by OCSP. The same PIN goes to each call that takes one, and any exception inside the try stops
 * the sequence, is printed and ends the process with status 1.
 */
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

import valdaza.Autochequeo;
import valdaza.ValdaZa;
import valdaza.utiles.ModuloCriptografico;

/**
 * Ejemplo de uso de ValdaZa: ejecuta todos sus trabajos con el DNIe del lector.
 * Uso: Ejemplo PIN fichero_de_datos pdf_a_firmar pdf_firmado
 */
public class Ejemplo {

	/**
	 * Expects four arguments: the PIN, a file whose bytes are signed, the PDF to sign and the path
	 * for the signed PDF. args[0] is read outside the try, so with no arguments its index
	 * exception is not caught by the handler below.
	 */
	public static void main(String[] args) {
		// log4j is configured from properties built here, so no configuration file is read: INFO
		// and above go to the console as level, last part of the logger name and message.
		Properties prop = new Properties();
		prop.setProperty("log4j.rootLogger", "INFO, consola");
		prop.setProperty("log4j.appender.consola", "org.apache.log4j.ConsoleAppender");
		prop.setProperty("log4j.appender.consola.layout", "org.apache.log4j.PatternLayout");
		prop.setProperty("log4j.appender.consola.layout.ConversionPattern", "%-5p %c{1} - %m%n");
		PropertyConfigurator.configure(prop);
		String PIN = args[0];
		// The same eight bytes are signed and then checked against that signature below.
		byte[] reto = { 1, 2, 3, 4, 5, 6, 7, 8 };
		try {
			Autochequeo autochequeo = new Autochequeo();
			autochequeo.comprobarSO();
			autochequeo.comprobarJava();
			System.out.println("Autochequeo correcto");

			ValdaZa framework = new ValdaZa();
			framework.cargarDatosDNIe(PIN);
			System.out.println("Nombre: " + framework.obtenerNombre());
			System.out.println("Apellidos: " + framework.obtenerApellidos());
			System.out.println("NIF: " + framework.obtenerNIF());
			System.out.println("Serial Number: " + framework.obtenerSerialNumber());
			System.out.println("Validez: " + framework.obtenerNotBefore() + " - " + framework.obtenerNotAfter());
			System.out.println("IssuerDN: " + framework.obtenerIssuerDN());

			System.out.println("Autenticación: " + framework.autenticar(reto, PIN));
			byte[] retoFirmado = framework.firmarReto(reto, PIN);
			// The challenge signature is checked with the authentication certificate, while the
			// file signature below is checked with the digital-signature certificate.
			X509Certificate autenticacion = framework.obtenerCertificado("CertAutenticacion", PIN);
			System.out.println("Reto firmado comprobado: " + framework.comprobarRetoFirmado(retoFirmado, reto, autenticacion));

			byte[] datos = ModuloCriptografico.fileToByteArray(args[1]);
			byte[] firma = framework.firmar(datos, PIN);
			X509Certificate firmaDigital = framework.obtenerCertificado("CertFirmaDigital", PIN);
			System.out.println("Firma básica verificada: " + framework.verificarFirma(firma, datos, firmaDigital));

			framework.firmarPAdES(args[2], args[3], PIN, "Prueba de firma", "Madrid", "contacto", 220, 185, 570, 225);
			System.out.println("PDF firmado en " + args[3] + ", verificado: " + framework.verificarFirmaPAdES(args[3]));

			System.out.println("Estado OCSP: " + framework.validacionCertificadoOCSP(autenticacion, null));
		} catch (Exception e) {
			// Only the exception's toString is printed, with no stack trace, before exiting with
			// status 1.
			System.out.println("Error: " + e);
			System.exit(1);
		}
	}
}
