package valdaza;

import valdaza.utiles.DNIeCardNotFoundException;
import valdaza.utiles.DNIeDriversNotFoundException;
import valdaza.utiles.DNIeException;
import valdaza.utiles.DNIeKeyStoreException;
import valdaza.utiles.ModuloCriptografico;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.smartcardio.Card;

import org.apache.log4j.Logger;

/**
 * Esta clase se encarga de firmar y verificar las firmas del reto con el
 * certificado de autenticación.
 */
public class Autenticacion {

	/**
	 * Se encarga de realizar el proceso entero de autenticación, firma el reto
	 * y verifica la firma
	 * 
	 * @param reto
	 *            que tiene que firmar el usuario
	 * @param PIN
	 *            del usuario
	 * @return resultado de la verificación del reto
	 * @throws DNIeKeyStoreException
	 *             problemas con el keystore
	 * @throws DNIeCardNotFoundException
	 *             no se pudo conectar con la tarjeta del usuario
	 * @throws DNIeDriversNotFoundException
	 *             problemas con los drivers del sistema operativo
	 * @throws DNIeException
	 *             cualquier otro error difícil de controlar
	 */
	public boolean autenticar(byte[] reto, String PIN)
			throws DNIeKeyStoreException, DNIeCardNotFoundException,
			DNIeDriversNotFoundException, DNIeException {

		// The same alias names both the authentication certificate and its private key in the
		// PKCS#11 store, so the lookup and getKey below must agree on it.
		String tipoCertificado = "CertAutenticacion";
		char[] pin = PIN.toCharArray();

		boolean resAutenticacion = false;
		byte[] retoFirmado = null;
		X509Certificate certificado = null;
		Card tarjeta = null;

		logger.info("Iniciando autenticación");

		// The card is connected before the try, so the finally block only runs with a non-null
		// card. When no card is found, the method throws without touching the keystore.
		tarjeta = ModuloCriptografico.conectarTarjetaDNIe();

		if (tarjeta == null) {
			logger.error("Error de conexión con el DNIe");
			throw new DNIeCardNotFoundException("Error de conexión con el DNIe");
		}

		logger.info("Tarjeta conectada");

		try {

			KeyStore keyStore = ModuloCriptografico.obtenerKeyStorePKCS11();

			if (keyStore == null) {
				logger.error("Error cargar los drivers");
				throw new DNIeDriversNotFoundException("Error cargar los drivers");
			}

			// A PKCS#11 keystore is loaded from no stream, and the PIN acts as the login password
			// for the token. A rejected PIN arrives as IOException and leaves as
			// DNIeKeyStoreException.
			keyStore.load(null, pin);
			logger.info("KeyStore cargado");
			
			certificado = ModuloCriptografico.obtenerCertificadoDNIe(keyStore,
					tipoCertificado);

			if (certificado == null) {
				throw new DNIeKeyStoreException();
			}

			logger.info("Certificado obtenido");

			// Both the certificate and the key are read under one alias, so the public key checked
			// below belongs to the same entry as the private key that signs.
			Key key = keyStore.getKey(tipoCertificado, pin);

			// If the entry holds no private key, nothing is signed and the method returns false
			// without throwing.
			if (key instanceof PrivateKey) {
				// Firmamos el reto
				Signature signature = Signature
						.getInstance("SHA1withRSA");
				// The algorithm must match the one used for verification here and in
				// comprobarRetoFirmado. Otherwise a correct signature would fail to verify.
				signature.initSign((PrivateKey) key);
				signature.update(reto);
				retoFirmado = signature.sign();

				logger.info("reto firmado");

				// Verificamos el reto firmado
				Signature signatureVer = Signature
						.getInstance("SHA1withRSA");
				// inicializamos la instancia con la clave publica del
				// certificado
				signatureVer.initVerify(certificado.getPublicKey());
				// introducimos los datos a verificar
				signatureVer.update(reto);

				logger.info("reto firmado verificado");

				// The result is true only when the card's private key matches the public key in
				// its own certificate for this exact challenge.
				resAutenticacion = signatureVer.verify(retoFirmado);
			}

		} catch (DNIeKeyStoreException e) {
			// The exception thrown above for a missing certificate is caught here and rethrown
			// with a message. Every keystore failure therefore reaches the caller as
			// DNIeKeyStoreException.
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException(
					"Problema con el almacén de certificados");
		} catch (KeyStoreException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException(
					"Problema con el almacén de certificados");
		} catch (CertificateException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException(
					"Problema con el almacén de certificados");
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
		} finally {
			try {
				// Passing true resets the card on disconnect. Any error here is swallowed so that
				// it cannot replace the exception already leaving the try block.
				tarjeta.disconnect(true);
			} catch (Exception e) {
			}
		}

		logger.info("Finalizando autenticación");

		return resAutenticacion;
	}

	/**
	 * Realiza la verificación del reto compararlo con la firma del usuario.
	 * 
	 * @param retoFirmado
	 *            por el usuario
	 * @param reto
	 *            a firmar
	 * @param certificado
	 *            usado
	 * @return resultado de la verificación
	 * @throws DNIeKeyStoreException
	 * @throws DNIeException
	 */
	public boolean comprobarRetoFirmado(byte[] retoFirmado, byte[] reto,
			X509Certificate certificado) throws DNIeKeyStoreException, DNIeException {

		boolean firmaVerificada = false;

		logger.info("Iniciando verificación firma de reto");

		try {
			// Verificamos el reto firmado
			Signature signatureVer = Signature
					.getInstance("SHA1withRSA");
			// inicializamos la instancia con la clave publica del certificado
			signatureVer.initVerify(certificado.getPublicKey());
			// introducimos los datos a verificar
			signatureVer.update(reto);

			// This check needs no card or PIN, only the certificate. A signature from firmarReto
			// passes here because both use the same algorithm.
			firmaVerificada = signatureVer.verify(retoFirmado);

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

		logger.info("Finalizando verificación firma de reto");

		return firmaVerificada;
	}

	/**
	 * Firma el reto y devuelve la firma
	 * 
	 * @param reto
	 *            a firmar
	 * @param PIN
	 *            del usuario
	 * @return reto firmado
	 * @throws DNIeKeyStoreException
	 * @throws DNIeCardNotFoundException
	 * @throws DNIeDriversNotFoundException 
	 * @throws DNIeException 
	 */
	public byte[] firmarReto(byte[] reto, String PIN)
			throws DNIeKeyStoreException, DNIeCardNotFoundException,
			DNIeDriversNotFoundException, DNIeException {

		String tipoCertificado = "CertAutenticacion";
		// The PIN is needed twice, first to open the keystore and then to recover the private key.
		char[] pin = PIN.toCharArray();

		byte[] retoFirmado = null;
		X509Certificate certificado = null;
		Card tarjeta = null;

		logger.info("Iniciando firma de reto");

		tarjeta = ModuloCriptografico.conectarTarjetaDNIe();

		if (tarjeta == null) {
			logger.error("Error de conexión con el DNIe");
			throw new DNIeCardNotFoundException("Error de conexión con el DNIe");
		}

		logger.info("Tarjeta conectada");

		try {

			KeyStore keyStore = ModuloCriptografico.obtenerKeyStorePKCS11();

			if (keyStore == null) {
				logger.error("Error al obtener el keyStore");
				throw new DNIeDriversNotFoundException("KeyStore no se pudo obtener");
			}

			keyStore.load(null, pin);

			logger.info("KeyStore cargado");
			certificado = ModuloCriptografico.obtenerCertificadoDNIe(keyStore,
					tipoCertificado);

			if (certificado == null) {
				throw new DNIeKeyStoreException();
			}

			logger.info("Certificado obtenido");

			Key key = keyStore.getKey(tipoCertificado, pin);

			// If the entry holds no private key, the method returns null instead of throwing, so
			// callers must check for null.
			if (key instanceof PrivateKey) {
				// Firmamos el reto
				Signature signature = Signature
						.getInstance("SHA1withRSA");
				signature.initSign((PrivateKey) key);
				signature.update(reto);
				retoFirmado = signature.sign();

				logger.info("reto firmado");
			}

		} catch (DNIeKeyStoreException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException(
					"Problema con el almacén de certificados");
		} catch (KeyStoreException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException(
					"Problema con el almacén de certificados");
		} catch (CertificateException e) {
			logger.error("Problema con el almacén de certificados");
			throw new DNIeKeyStoreException(
					"Problema con el almacén de certificados");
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
		} finally {
			try {
				tarjeta.disconnect(true);
			} catch (Exception e) {
			}
		}

		logger.info("Finalizando firma de reto");

		return retoFirmado;
	}
	
	/**
	 * Logger del sistema
	 */
	static Logger logger = Logger.getLogger(Autenticacion.class);

}
