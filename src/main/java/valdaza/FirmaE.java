package valdaza;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import valdaza.utiles.DNIeCardNotFoundException;
import valdaza.utiles.DNIeDriversNotFoundException;
import valdaza.utiles.DNIeException;
import valdaza.utiles.DNIeKeyStoreException;
import valdaza.utiles.ModuloCriptografico;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.smartcardio.Card;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Clase que se utiliza para la firma electrónica. Algunos métodos pueden tardar un poco en
 * realizar el proceso de firmado o verificación de la firmar, por lo que es recomendable utilizar el
 * método en un hilo.<br/>
 * <br/>
 * El proceso de firmado utilizando DNIe implica lo siguiente:<br/>
 * <ul>
 * <li>El usuario solicita la firma de datos a traves de la aplicación.</li>
 * <li>Se verifica que haya seleccionado que sea conocedor de lo que implica la firma.</li>
 * <li>El usuario realiza el proceso de firmado.</li>
 * <li>La aplicación obtiene y verifica el certificado del usuario.</li>
 * <li>Se obtiene la clave privada del certificado.</li>
 * <li>Se calcula el hash sobre los datos a firmar.</li>
 * <li>Se cifra el hash con la clave privada.</li>
 * </ul>
 */
public class FirmaE {

	static Logger logger = Logger.getLogger(FirmaE.class);

	/**
	 * Método para generar la firma utilizando el DNIe.
	 * 
	 * @param datos
	 *            son los datos sobre los que se desea realizar la firma.
	 * @return byte[] son los datos firmados.
	 * @throws DNIeCardNotFoundException
	 *             si existen problemas al conectar con el DNIe.
	 * @throws DNIeDriversNotFoundException
	 *             si los drivers del DNIe no están debidamente instalados.
	 * @throws DNIeKeyStoreException
	 *             si no se pudo obtener el certificado.
	 * @throws DNIeException
	 *             si ocurre algún error con el cifrado de los datos o en la carga del KeyStore.
	 */
	public byte[] firmar(byte[] datos, String PIN) throws DNIeCardNotFoundException, DNIeDriversNotFoundException,
			DNIeKeyStoreException, DNIeException {
		String tipoCertificado = "CertFirmaDigital";
		char[] pin = PIN.toCharArray();
		X509Certificate certificado = null;
		byte[] firma = null;
		Card tarjeta = null;
		logger.info("Iniciando firma");

		String mensaje = "La realización de una firma electrónica implica el"
				+ "\ntratamiento de los datos de carácter personal contenidos"
				+ "\nen los certificados, y serán comunicados a todas las"
				+ "\nentidades con acceso a este documento firmado, ante las"
				+ "\nque podrá ejercitar sus derechos de acceso, rectificación,"
				+ "\ncancelación y oposición conforme lo estipulado en la"
				+ "\nLey Orgánica de Protección de datos.";
		// Seleccion de opciones
		int result = JOptionPane.showOptionDialog(null, mensaje, "Firma electrónica", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, null, null);

		if (result != JOptionPane.YES_OPTION) {
			logger.info("Firma cancelada");
			return null;
		} else {
			tarjeta = ModuloCriptografico.conectarTarjetaDNIe(); // Intento conectar con la tarjeta
			if (tarjeta == null) {
				logger.error("Error de conexión con el DNIe");
				throw new DNIeCardNotFoundException("Error de conexión con el DNIe");
			}
		}
		try {
			KeyStore keyStore = ModuloCriptografico.obtenerKeyStorePKCS11();

			if (keyStore == null) {
				logger.error("Error al obtener el keyStore");
				throw new DNIeDriversNotFoundException("KeyStore no se pudo obtener");
			}
			keyStore.load(null, pin);
			logger.info("KeyStore cargado");
			certificado = ModuloCriptografico.obtenerCertificadoDNIe(keyStore, tipoCertificado);
			if (certificado == null) {
				throw new DNIeKeyStoreException();
			}
			logger.info("Certificado obtenido");
			Key key = keyStore.getKey(tipoCertificado, null);

			if (key instanceof PrivateKey) {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(datos);
				byte[] hashDatos = md.digest();
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initSign((PrivateKey) key);
				signature.update(hashDatos);
				firma = signature.sign();
				logger.info("Firma realizada");
			}
		} catch (DNIeKeyStoreException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException("Problema con el almacén de certificados");
		} catch (KeyStoreException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException("Problema con el almacén de certificados");
		} catch (NoSuchAlgorithmException e) {
			logger.error("Algoritmo no soportado al cargar el almacén de certificados");
			throw new DNIeException("Algoritmo no soportado al cargar el almacén de certificados");
		} catch (UnrecoverableKeyException e) {
			logger.error("Problema al obtener clave del almacén de certificados");
			throw new DNIeKeyStoreException("Problema al obtener clave del almacén de certificados");
		} catch (InvalidKeyException e) {
			logger.error("Clave del certificado no válida");
			throw new DNIeKeyStoreException("Clave del certificado no válida");
		} catch (SignatureException e) {
			logger.error("Problemas al realizar el cifrado");
			throw new DNIeException("Problemas al realizar el cifrado");
		} catch (IOException e) {
			logger.error("KeyStore no se pudo cargar");
			throw new DNIeKeyStoreException("KeyStore no se pudo cargar");
		} catch (CertificateException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException("Problema con el almacén de certificados");
		} finally {
			try {
				// Desconecto la tarjeta
				tarjeta.disconnect(true);
			} catch (Exception e) {
			}

		}
		logger.info("Finalizando firma");
		return firma;
	}

	/**
	 * Método que permite verificar una firma.
	 * 
	 * @param datosFirmados
	 *            El texto firmado.
	 * @param datos
	 *            El texto sin firmar.
	 * @return true si la firma es válida.
	 * @throws DNIeKeyStoreException
	 *             Si no se pudo obtener el certificado del DNIe.
	 * @throws DNIeException
	 *             Si hay error en el algoritmo de cifrado.
	 */
	public boolean verificarFirma(byte[] datosFirmados, byte[] datos, X509Certificate certificado)
			throws DNIeKeyStoreException, DNIeException {
		logger.info("Iniciando verificación de firma");
		boolean firmaVerificada = false;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(datos);
			byte[] hashDatos = md.digest();
			Signature signatureVer = Signature.getInstance("SHA1withRSA"); // Algoritmo SHA con RSA
			signatureVer.initVerify(certificado.getPublicKey());
			signatureVer.update(hashDatos);
			firmaVerificada = signatureVer.verify(datosFirmados);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Algoritmo no soportado al cargar el almacén de certificados");
			throw new DNIeException("Algoritmo no soportado al cargar el almacén de certificados");
		} catch (SignatureException e) {
			logger.error("Problemas al realizar el cifrado");
			throw new DNIeException("Problemas al realizar el cifrado");
		} catch (InvalidKeyException e) {
			logger.error("Clave del certificado no válida");
			throw new DNIeKeyStoreException("Clave del certificado no válida");
		}
		logger.info("Finalizando verificación de firma");
		return firmaVerificada;
	}

	/**
	 * Método para generar la firma utilizando el DNIe bajo el formato estándar PAdES.
	 * 
	 * @param ficheroPDF
	 *            es un String que contiene la información sobre la ruta del fichero PDF sin firma.
	 * @param ficheroPDFfirmado
	 *            es un String que contiene la información sobre la ruta del fichero PDF firmado.
	 * @throws DNIeCardNotFoundException
	 *             si existen problemas al conectar con el DNIe.
	 * @throws DNIeDriversNotFoundException
	 *             si los drivers del DNIe no están debidamente instalados.
	 * @throws DNIeKeyStoreException
	 *             si no se pudo obtener el certificado.
	 * @throws DNIeException
	 *             si ocurre algún error con el cifrado de los datos o en la carga del KeyStore.
	 * @throws FileNotFoundException
	 *             si no existe la ruta del fichero dicha
	 */
	public void firmarPAdES(String ficheroPDF, String ficheroPDFfirmado, String PIN, String motivo, String localizacion,
			String contacto, float llx, float lly, float urx, float ury) throws DNIeKeyStoreException,
			DNIeCardNotFoundException, DNIeException, DNIeDriversNotFoundException, FileNotFoundException {
		String tipoCertificado = "CertFirmaDigital";
		char[] pin = PIN.toCharArray();
		X509Certificate certificado = null;
		Card tarjeta = null;

		// Abro el documento a firmar con la aplicación asociada

		File file = new File(ficheroPDF);
		if (file.exists()) {
			try {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + file);
			} catch (Exception e) {
				logger.error("No se pudo abrir el documento");
				throw new DNIeException("No se pudo abrir el documento");
			}
		}

		String mensaje = "La realización de una firma electrónica implica el"
				+ "\ntratamiento de los datos de carácter personal contenidos"
				+ "\nen los certificados, y serán comunicados a todas las"
				+ "\nentidades con acceso a este documento firmado, ante las"
				+ "\nque podrá ejercitar sus derechos de acceso, rectificación,"
				+ "\ncancelación y oposición conforme lo estipulado en la"
				+ "\nLey Orgánica de Protección de datos.";
		// Seleccion de opciones
		int result = JOptionPane.showOptionDialog(null, mensaje, "Firma electrónica", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, null, null);

		if (result != JOptionPane.YES_OPTION) {
			logger.info("Firma cancelada");
			return;
		}

		logger.info("Iniciando firma PAdES");
		tarjeta = ModuloCriptografico.conectarTarjetaDNIe(); // Intento conectar con la tarjeta
		if (tarjeta == null) {
			logger.error("Error de conexión con el DNIe");
			throw new DNIeCardNotFoundException("Error de conexión con el DNIe");
		}

		try {
			KeyStore keyStore = ModuloCriptografico.obtenerKeyStorePKCS11();

			if (keyStore == null) {
				logger.error("Error al obtener el keyStore");
				throw new DNIeDriversNotFoundException("KeyStore no se pudo obtener");
			}
			keyStore.load(null, pin);
			logger.info("KeyStore cargado");
			certificado = ModuloCriptografico.obtenerCertificadoDNIe(keyStore, tipoCertificado);
			if (certificado == null) {
				throw new DNIeKeyStoreException();
			}
			logger.info("Certificado obtenido");
			PrivateKey key = (PrivateKey) keyStore.getKey(tipoCertificado, null);

			if (key instanceof PrivateKey) {
				PdfReader reader = new PdfReader(ficheroPDF);
				FileOutputStream os = new FileOutputStream(ficheroPDFfirmado);
				PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
				PdfSignatureAppearance sap = stamper.getSignatureAppearance();
				Certificate[] cadenaCerts = keyStore.getCertificateChain(tipoCertificado);

				sap.setVisibleSignature(new Rectangle(llx, lly, urx, ury), 1, "Firma");
				sap.setCrypto(key, cadenaCerts, null, PdfSignatureAppearance.WINCER_SIGNED);

				PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKMS, new PdfName("adbe.pkcs7.detached"));

				if (motivo != null) {
					dic.setReason(motivo);
				}
				if (localizacion != null) {
					dic.setLocation(localizacion);
				}
				if (contacto != null) {
					dic.setContact(contacto);
				}
				dic.setDate(new PdfDate(sap.getSignDate()));
				sap.setCryptoDictionary(dic);

				int contentEstimated = 15000;
				HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
				exc.put(PdfName.CONTENTS, contentEstimated * 2 + 2);
				sap.preClose(exc);

				InputStream data = sap.getRangeStream();
				MessageDigest messageDigest = MessageDigest.getInstance("SHA1");

				byte buf[] = new byte[8192];
				int n;
				while ((n = data.read(buf)) > 0) {
					messageDigest.update(buf, 0, n);
				}
				byte[] hash = messageDigest.digest();
				Calendar cal = Calendar.getInstance();

				PdfPKCS7 sgn = new PdfPKCS7(key, cadenaCerts, null, "SHA1", null, false);

				byte sh[] = sgn.getAuthenticatedAttributeBytes(hash, cal, null);
				sgn.update(sh, 0, sh.length);

				byte[] encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null);

				if (contentEstimated + 2 < encodedSig.length)
					throw new DocumentException("Espacio insuficiente");

				byte[] paddedSig = new byte[contentEstimated];
				System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

				PdfDictionary dic2 = new PdfDictionary();

				dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
				sap.close(dic2);
			}
		} catch (DNIeKeyStoreException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException("Problema con el almacén de certificados");
		} catch (KeyStoreException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException("Problema con el almacén de certificados");
		} catch (CertificateException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException("Problema con el almacén de certificados");
		} catch (UnrecoverableKeyException e) {
			logger.error("Problema al obtener clave del almacén de certificados");
			throw new DNIeKeyStoreException("Problema al obtener clave del almacén de certificados");
		} catch (DocumentException e) {
			logger.error("Problema al manipular el documento");
			throw new DNIeException("Problema al manipular el documento");
		} catch (InvalidKeyException e) {
			logger.error("Clave del certificado no válida");
			throw new DNIeKeyStoreException("Clave del certificado no válida");
		} catch (SignatureException e) {
			logger.error("Problemas con el cifrado");
			throw new DNIeException("Problemas con el cifrado");
		} catch (NoSuchAlgorithmException e) {
			logger.error("Algoritmo no soportado al cargar el almacén de certificados");
			throw new DNIeException("Algoritmo no soportado al cargar el almacén de certificados");
		} catch (FileNotFoundException e) {
			logger.error("No se encontró el documento");
			throw new FileNotFoundException("No se encontró el documento");
		} catch (NoSuchProviderException e) {
			logger.error("Error al cargar el provider");
			throw new DNIeException("Error al cargar el provider");
		} catch (IOException e) {
			logger.error("Error E/S");
			throw new DNIeException("Error E/S");
		} finally {
			try {
				// Desconecto la tarjeta
				tarjeta.disconnect(true);
			} catch (Exception e) {
			}
			logger.info("Finalizando firma PAdES");
		}
	}

	/**
	 * Método que permite verificar una firma PDF bajo estándar PAdES
	 * 
	 * @param ficheroPDFfirmado
	 *            Es la ruta del fichero pdf firmado.
	 * @return true si la firma es válida.
	 * @throws DNIeException
	 *             error en el algoritmo de cifrado o problema de E/S.
	 */
	public boolean verificarFirmaPAdES(String ficheroPDFfirmado) throws DNIeException {
		boolean resVerificacion = false;

		try {
			PdfReader reader = new PdfReader(ficheroPDFfirmado);
			AcroFields af = reader.getAcroFields();
			ArrayList<String> names = af.getSignatureNames();
			for (String name : names) {

				PdfPKCS7 pk = af.verifySignature(name);

				resVerificacion = pk.verify();
				logger.info("Verificación válida: " + resVerificacion);
				if (!resVerificacion) {
					break;
				}
			}
		} catch (SignatureException e) {
			logger.error("Problemas al verificar la firma");
			throw new DNIeException("Problemas al verificar la firma");
		} catch (IOException e) {
			logger.error("Error E/S");
			throw new DNIeException("Error E/S");
		}
		return resVerificacion;
	}
}
