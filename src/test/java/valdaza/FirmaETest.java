/*
 * Tests basic and PAdES signing end to end. Each signing call opens a consent dialog, which
 * RespuestaDialogo answers from a background thread started just before the call, so a display is
 * needed and the answer must come before the sign call. Files live in a JUnit temporary folder,
 * and PDFs to sign are built with iText. Each signature must verify against what was signed and
 * fail against other data or an unsigned PDF.
 */
package valdaza;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import valdaza.utiles.DNIeException;
import valdaza.utiles.ModuloCriptografico;

/** Firma básica y PAdES tras el diálogo de consentimiento (bajo Xvfb), sobre los stand-ins de stubs/. */
public class FirmaETest {

	/**
	 * Reuses the card PIN from TarjetaDNIeTest so both classes use the same token.
	 */
	static final String PIN = TarjetaDNIeTest.PIN;

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	final ValdaZa valdaza = new ValdaZa();

	@Test
	public void firmaBasicaDeUnFicheroSeVerifica() throws Exception {
		File fichero = carpeta.newFile("datos.txt");
		Files.write(fichero.toPath(), "datos a firmar".getBytes("UTF-8"));
		byte[] datos = ModuloCriptografico.fileToByteArray(fichero.getPath());
		assertArrayEquals("datos a firmar".getBytes("UTF-8"), datos);

		// Called before firmar because firmar blocks on the dialog while the clicking thread polls
		// for it.
		RespuestaDialogo.aceptar();
		byte[] firma = valdaza.firmar(datos, PIN);
		X509Certificate certificado = valdaza.obtenerCertificado("CertFirmaDigital", PIN);
		assertTrue(valdaza.verificarFirma(firma, datos, certificado));
		// The same signature checked against different bytes must fail, so the signature is bound
		// to the content.
		assertFalse(valdaza.verificarFirma(firma, "otros datos".getBytes("UTF-8"), certificado));
	}

	@Test
	public void firmaCanceladaOSinFichero() throws Exception {
		RespuestaDialogo.cancelar();
		// A cancelled dialog makes firmar return null rather than throw, and reading a missing
		// file gives an empty array, not an exception.
		assertNull(valdaza.firmar(new byte[] { 1, 2, 3 }, PIN));
		assertEquals(0, ModuloCriptografico.fileToByteArray(carpeta.getRoot() + "/no-existe.txt").length);
	}

	@Test
	public void firmaPAdESSeVerifica() throws Exception {
		File origen = pdf();
		File destino = new File(carpeta.getRoot(), "firmado.pdf");
		RespuestaDialogo.aceptar();
		valdaza.firmarPAdES(origen.getPath(), destino.getPath(), PIN, "Prueba", "Madrid", "contacto", 220, 185, 570, 225);
		// The signed copy must be larger, and the untouched source must not verify, since it
		// carries no signature.
		assertTrue(destino.length() > origen.length());
		assertTrue(valdaza.verificarFirmaPAdES(destino.getPath()));
		assertFalse(valdaza.verificarFirmaPAdES(origen.getPath()));
	}

	@Test
	public void firmaPAdESAnteriorInvalidaNoSeVerifica() throws Exception {
		File firmado = new File(carpeta.getRoot(), "firmado.pdf");
		File reescrito = new File(carpeta.getRoot(), "reescrito.pdf");
		File refirmado = new File(carpeta.getRoot(), "refirmado.pdf");
		RespuestaDialogo.aceptar();
		valdaza.firmarPAdES(pdf().getPath(), firmado.getPath(), PIN, null, null, null, 220, 185, 570, 225);
		// Reescrito entero, el PDF deja sin validez su primera firma; la segunda sí es válida
		PdfStamper stamper = new PdfStamper(new PdfReader(firmado.getPath()), new FileOutputStream(reescrito));
		// The test asserts that verificarFirmaPAdES fails when any earlier signature in the file
		// is broken, even though the newest one is valid.
		stamper.getAcroFields().renameField("Firma", "Anterior");
		stamper.close();
		// Each signing opens its own dialog, so another answer thread is started.
		RespuestaDialogo.aceptar();
		valdaza.firmarPAdES(reescrito.getPath(), refirmado.getPath(), PIN, null, null, null, 220, 185, 570, 225);
		assertFalse(valdaza.verificarFirmaPAdES(refirmado.getPath()));
	}

	@Test
	public void firmaPAdESSinPDFDeOrigen() {
		String destino = new File(carpeta.getRoot(), "firmado.pdf").getPath();
		RespuestaDialogo.aceptar();
		// A missing source PDF must be reported as a DNIeException.
		assertThrows(DNIeException.class, () -> valdaza.firmarPAdES(carpeta.getRoot() + "/no-existe.pdf", destino,
				PIN, null, null, null, 220, 185, 570, 225));
	}

	/**
	 * Writes a one-page PDF with a single paragraph. The file is always named origen.pdf, and
	 * TemporaryFolder.newFile fails on an existing name, so this may run only once per test.
	 */
	private File pdf() throws Exception {
		File fichero = carpeta.newFile("origen.pdf");
		Document documento = new Document();
		PdfWriter.getInstance(documento, new FileOutputStream(fichero));
		documento.open();
		documento.add(new Paragraph("Documento de prueba"));
		documento.close();
		return fichero;
	}
}
