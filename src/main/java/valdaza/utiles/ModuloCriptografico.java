/*
 * Finds a card whose answer-to-reset matches a masked pattern, opens the card's PKCS#11 key store
 * through SunPKCS11, takes a named certificate from it, and checks that certificate's status over
 * OCSP. conectarTarjetaDNIe and obtenerKeyStorePKCS11 can be called on their own.
 * obtenerCertificadoDNIe needs the store that obtenerKeyStorePKCS11 returns, after the caller has
 * loaded it. OCSP takes such a certificate plus a folder holding the issuing intermediate
 * certificates, and accepts a response only when its signature traces back to that intermediate.
 * Failures are logged and turned into null, an empty array, or the package's own exceptions.
 */
package valdaza.utiles;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;

public class ModuloCriptografico{

	static Logger logger = Logger.getLogger(ModuloCriptografico.class);
	
	//Definicion constantes
	
	/**
	 * ATR del DNIe
	 */
	private static final byte [] DNIe_ATR =  new byte [] {
													(byte)0x3B, (byte)0x7F, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
													(byte)0x6A, (byte)0x44, (byte)0x4E, (byte)0x49, (byte)0x65, (byte)0x00,
													(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
													(byte)0x90, (byte)0x00};
	/**
	 * Máscara de ATR del DNIe
	 */
	private static final byte [] DNIe_MASK = new byte [] {
														(byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF,  
														(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x00,
														(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,	
														(byte)0xFF, (byte)0xFF};

	
	
	
 /**
  * Scans the readers in list order and returns the first connected card whose ATR passes the mask,
  * or null when no card matches or any step throws.
  */
 public static Card conectarTarjetaDNIe() {

 	Card tarjeta = null;

 	try {

		logger.info("Iniciando conexión con tarjeta DNIe");
		TerminalFactory factory = TerminalFactory.getDefault();
		List<CardTerminal> terminals = factory.terminals().list();/*obtenemos la lista de lectores*/
		boolean esDNIe=false;
		// The loop stops as soon as esDNIe is set, so the matching card stays connected and later
		// readers are never probed.
		for(int numTerminal=0;numTerminal<terminals.size() && !esDNIe;numTerminal++){
			CardTerminal terminal = terminals.get(numTerminal);
			if(terminal.isCardPresent()){
				// Connects with protocol T=0 only; a card that refuses it throws, and the whole
				// scan then ends in the catch with null.
				tarjeta = terminal.connect("T=0");
				//lógica para extraer el ATR de la tarjeta. 
				byte[] atrCard;
				atrCard=tarjeta.getATR().getBytes();
				// A length mismatch rejects the card before any byte is compared.
				if(atrCard.length==DNIe_ATR.length){
					//Esto quiere decir que puede ser un DNIe.No obstante, habrá que verlo
					esDNIe=true;
					//Aplicamos la máscara para confirmar si se trata o no del ATR de un DNIe
					for(int i=0;i<atrCard.length && esDNIe;i++){
						// Only bits set in the mask are compared: where the mask byte is 0x00 any
						// card byte matches, and where it is 0xFF the card byte must equal the
						// pattern byte exactly.
						if((atrCard[i]&DNIe_MASK[i]) != (DNIe_ATR[i]&DNIe_MASK[i])){
							esDNIe=false;
						}
					}
				}
				else{
					esDNIe=false;
				}
				if(!esDNIe){
					tarjeta.disconnect(false);
				}
			}
		}
		// Needed because after the loop tarjeta can still point to the last card that failed the
		// match, which is already disconnected.
		if(!esDNIe){
			tarjeta=null;
		}						
	    }catch (Exception e) {
		  logger.error("Error al conectar la tarjeta");
		  tarjeta = null;
	    }
		logger.info("Finalizada conexión con tarjeta DNIe");
		return tarjeta;
	}

	/**
	 * Builds an inline SunPKCS11 configuration for the current OS, registers the resulting
	 * provider and returns an unloaded PKCS11 key store, or null on any error.
	 */
	public static KeyStore obtenerKeyStorePKCS11() {

		KeyStore keyStore=null;
		Provider provider=null;

		logger.info("Iniciando obtención KeyStore");

		try{
			String configName="";
	       
		    //Realizamos la lógica para saber si es windows, linux o mac
		    //En función de ello cargamos un configName u otro
		    String osName=System.getProperty("os.name").toLowerCase();
		    	    
		    if(osName.startsWith("windows")){
		    	configName="name=dnie\r\n"+"library=C:\\WINDOWS\\system32\\UsrPkcs11.dll";
		    }
		    else if(osName.startsWith("linux")){
		    	configName="name=dnie\r\n"+"library=/usr/local/lib/opensc-pkcs11.so";
		    }
		    else if(osName.startsWith("mac")){
		    	configName="name=dnie\r\n"+"library=/usr/local/lib/opensc-pkcs11.so";
		    }

			// The leading "--" makes configure read its argument as configuration text rather than
			// as a file path; "name=dnie" gives the provider the name SunPKCS11-dnie, which the
			// getInstance call below relies on.
			provider=Security.getProvider("SunPKCS11").configure("--"+configName);
			
			Security.addProvider(provider);

			// The store is not loaded here; KeyStore methods such as aliases throw until the
			// caller has called load on it.
			keyStore=KeyStore.getInstance("PKCS11","SunPKCS11-dnie"); 

		}catch (Exception e){
			logger.error("Error al cargar el almacén de certificados y claves");
			keyStore=null;
		}

		logger.info("Finalizando obtención KeyStore");
		
		return keyStore;		

	}

	/**
	 * Walks the aliases until one equals tipoCertificado exactly and returns that entry's
	 * certificate, or null when no alias matches.
	 */
	public static X509Certificate obtenerCertificadoDNIe(KeyStore keyStore,String tipoCertificado) throws DNIeKeyStoreException{

		if((tipoCertificado==null) || (keyStore==null))
			throw new NullPointerException("Los datos de entrada no pueden tener valor null");

		if(tipoCertificado.length()==0)
			throw new IllegalArgumentException("Longitud de datos de entrada no válidos");

		X509Certificate certificado=null;

		logger.info("Iniciando obtención certificado");
		try{
		Enumeration<String> enumeration=keyStore.aliases();
		String alias="";
		boolean encontrado=false;		
		// The do-while reads the first alias before checking hasMoreElements, so an empty store
		// throws NoSuchElementException, which is reported as DNIeKeyStoreException.
		do{					
			alias=enumeration.nextElement();
		    encontrado=alias.compareTo(tipoCertificado)==0;					
		}while(enumeration.hasMoreElements() && !encontrado);
		
		if(encontrado){
			certificado=(X509Certificate) keyStore.getCertificate(alias);
		}
		
		
	
		}catch(Exception e){
			// Also reached for an unloaded store and for a certificate that is not X.509, where
			// the cast fails.
			throw new DNIeKeyStoreException("No se pudo obtener el certificado");
		}
		logger.info("Finalizando obtención certificado");
		return certificado;
		
	}
	
	/**
	 * Copies a whole file into memory in reads of up to 4096 bytes; for example, a 10000-byte file
	 * typically arrives as 4096, 4096 and 1808 bytes.
	 */
	public static byte [] fileToByteArray(String path) {
		
		InputStream is = null;
		int nBytes = 0;
		byte [] buffer = new byte[4096];
		ByteArrayOutputStream   baos=null;
			
		// If opening fails, baos is still null and an empty array is returned; if a later read
		// fails, the bytes copied so far are returned.
		try {
			is = new FileInputStream(path);	
			if (is == null)
				return new byte[0];
			
			baos= new ByteArrayOutputStream();
			
			while ((nBytes = is.read(buffer)) != -1) {
				baos.write(buffer, 0, nBytes);
						
			}
			baos.flush();
			is.close();
										
		} catch (IOException e) {
				
		}
			
		// Si el fichero no se pudo abrir, se devuelve un array vacío
		return baos == null ? new byte[0] : baos.toByteArray();
	
	}
	
	/**
	 * Returns the responder's answer for cert only after checking who signed it; callers read the
	 * revocation status from the returned response themselves.
	 */
	public static OCSPResp OCSP(X509Certificate cert,String ACSubPath)throws DNIeACDNIeNotFoundException,OCSPException{
			
			//Cargamos el proveedor BC para hacer la petición OCSP
			Security.addProvider(new BouncyCastleProvider());
						
			// BouncyCastle is registered under "BC", which the verify and getCerts calls below
			// name; addProvider leaves an already installed BC in place on later calls.
			FileInputStream fis = null;
			CertificateFactory cf = null;
			OCSPResp ocspResponse = null;
			
		      
	      	
			try{
				//Cargamos el certificado intermedio
				
				String fs=System.getProperty("file.separator");
				String dir=System.getProperty("user.dir");
				String acd1="";
				String acd2="";
				String acd3="";
				// When ACSubPath is given it is the folder holding the three intermediate files;
				// otherwise they are read from Recursos under the working directory.
				if(ACSubPath!=null){
					acd1=ACSubPath.concat(fs.concat("ACDNIE001-SHA1.crt"));
					acd2=ACSubPath.concat(fs.concat("ACDNIE002-SHA1.crt"));
					acd3=ACSubPath.concat(fs.concat("ACDNIE003-SHA1.crt"));
				}
				else{
					acd1=dir.concat(fs.concat("Recursos".concat(fs.concat("ACDNIE001-SHA1.crt"))));
					acd2=dir.concat(fs.concat("Recursos".concat(fs.concat("ACDNIE002-SHA1.crt"))));
					acd3=dir.concat(fs.concat("Recursos".concat(fs.concat("ACDNIE003-SHA1.crt"))));
				}
				
				//Determinamos de que subordinada proviene el certificado
				if(cert.getIssuerDN().toString().contains("AC DNIE 001")){
					// The issuer DN is matched by substring in the order 001, 002, 003, and the
					// first match picks which intermediate file is opened.
					fis = new FileInputStream(acd1);
				}
				else if(cert.getIssuerDN().toString().contains("AC DNIE 002")){
					fis = new FileInputStream(acd2);
				}
				else if(cert.getIssuerDN().toString().contains("AC DNIE 003")){
					fis = new FileInputStream(acd3);
				}
				cf = CertificateFactory.getInstance("X.509");
		
				// A missing file raises FileNotFoundException and an unreadable one raises
				// CertificateException; both are reported as DNIeACDNIeNotFoundException.
				X509Certificate cerInter = (X509Certificate)cf.generateCertificate(fis);
				fis.close();
		
				// Generamos una sentencia de petición Ocsp
				OCSPReqGenerator ocspReqGen =  new OCSPReqGenerator();

				// The CertificateID hashes the intermediate's name and key with SHA-1 and pairs
				// them with cert's serial number, so the chosen intermediate must be cert's actual
				// issuer.
				ocspReqGen.addRequest(new CertificateID(CertificateID.HASH_SHA1,cerInter,cert.getSerialNumber()));

				//Generamos la petición ocsp para el certificado contra la CA
				
				OCSPReq ocspReq = ocspReqGen.generate();

				//Creamos una nueva URL y abrimos la conexión
				URL url = new URL("http://ocsp.dnie.es");
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				//Establecemos las propiedades de la URL
				con.setRequestProperty("Content-Type","application/ocsp-request");
				con.setRequestProperty("Accept", "application/ocsp-response");
				con.setDoOutput(true);
				
				//Envia paquete ocsp a través del outputStream
				OutputStream out = con.getOutputStream();
				DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
				// The DER-encoded request is written as the POST body, and closing dataOut
				// completes it before the response is read.
				dataOut.write(ocspReq.getEncoded());
				dataOut.flush();
				dataOut.close();
				
				//Obtenemos la ocspResponse y la almacenamos en el objeto creado anteriormente
				InputStream in = (InputStream) con.getContent();
				ocspResponse = new OCSPResp(in);

				//Solo vale la respuesta firmada por la AC del certificado o por un respondedor OCSP emitido por ella
				BasicOCSPResp respuesta = (BasicOCSPResp) ocspResponse.getResponseObject();
				// getResponseObject gives null when the response carries no body, as with
				// non-successful statuses.
				if(respuesta==null){
					throw new OCSPException("Respuesta OCSP no satisfactoria");
				}
				// Accepted if the intermediate signed the response directly; otherwise an embedded
				// certificate with the OCSP-signing extended key usage must itself verify against
				// the intermediate and then verify the response.
				boolean firmada = respuesta.verify(cerInter.getPublicKey(), "BC");
				for(X509Certificate respondedor : respuesta.getCerts("BC")){
					List<String> usos = respondedor.getExtendedKeyUsage();
					if(!firmada && usos!=null && usos.contains(KeyPurposeId.id_kp_OCSPSigning.getId())){
						// Throws SignatureException when the intermediate did not sign this
						// responder certificate, which ends the whole check with OCSPException.
						respondedor.verify(cerInter.getPublicKey());
						firmada = respuesta.verify(respondedor.getPublicKey(), "BC");
					}
				}
				if(!firmada){
					throw new OCSPException("Respuesta OCSP no firmada por la AC");
				}
			
				return ocspResponse;
			}catch(FileNotFoundException e){
				throw new DNIeACDNIeNotFoundException("Fichero de ACDNIe no encontrado");
			}catch(CertificateException e){
				throw new DNIeACDNIeNotFoundException("Certificado ACDNIe no encontrado");
			}catch(MalformedURLException e){
				throw new OCSPException("URL OCSP no válida");
			}catch(Exception e){
				// This catch also receives the two OCSPExceptions thrown above, so callers see
				// this generic message in their place.
				throw new OCSPException("Peticón OCSP no se pudo completar");
			}

		
		}
	
	
}
