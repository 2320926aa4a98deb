package valdaza;

import valdaza.utiles.DNIeACDNIeNotFoundException;
import valdaza.utiles.DNIeCardNotFoundException;
import valdaza.utiles.DNIeDriversNotFoundException;
import valdaza.utiles.DNIeException;
import valdaza.utiles.DNIeKeyStoreException;
import valdaza.utiles.ModuloCriptografico;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.smartcardio.Card;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * ValdaZa: Framework para facilitar la autenticación y firma
 * de datos mediante DNIe electrónico.
 *
 */
public class ValdaZa {
    
    /** Logger de la clase */
    static Logger logger = Logger.getLogger(ValdaZa.class);    
    
    /** Variable donde se carga la capa de autenticacion */
    Autenticacion autenticacion;
    
    /** Variable donde se carga el modulo de autochequeo del SW */
    Autochequeo autochequeo = new Autochequeo();
    
    /** Variable donde se carga la capa de firma */
    FirmaE firma;

    /** Certificado de autenticacion cargado con cargarDatosDNIe */
    X509Certificate certificado;
    
    /**
     * Constructor del ValdaZa.
     *
     * Ejemplo de uso:
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     * </code>
     *
     * Deben estar correctamente seteadas las propiedades log4j con las cuales
     * cargar el logger.
     *
     *
     */
    public ValdaZa() {
        // Constructor de la clase con un capa de Autenticacion y otra de Firma        
        autenticacion = new Autenticacion();
        
        firma = new FirmaE();
        
        Properties prop = new Properties();
        PropertyConfigurator.configure(prop);
        logger.info("ValdaZa construido");
    }
    
    /**
     * Permite cargar en el Keystore los datos del DNIe. Se obtendrá aquella
     * información hecha visible en el contrato del certificado.
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   framework.cargarDatosDNIe("12345678");
     *   String resNombre = framework.obtenerNombre();
     *   System.out.println("Nombre: " + resNombre);
     *   String resApellidos = framework.obtenerApellidos();
     *   System.out.println("Apellidos: " + resApellidos);
     *   String resDNI = framework.obtenerNIF();
     *   System.out.println("DNI: " + resDNI);
     * </code>
     *
     * @param PIN PIN de usuario para el DNIe
     *
     * @throws valdaza.utiles.DNIeCardNotFoundException Error de conexión con el DNIe
     * @throws valdaza.utiles.DNIeDriversNotFoundException  Error al cargar los drivers
     * @throws java.lang.NullPointerException Si el PIN es nulo
     * @throws valdaza.utiles.DNIeException Error de seguridad en el acceso al KeyStore
     * @throws java.lang.IllegalArgumentException Si el PIN no se encuentra en el rango especificado
     * @throws valdaza.utiles.DNIeKeyStoreException Error al cargar el Keystore
     *
     */
    public void cargarDatosDNIe(String PIN) throws DNIeCardNotFoundException, DNIeDriversNotFoundException, NullPointerException, DNIeException, IllegalArgumentException, DNIeKeyStoreException{
                
        if (PIN == null) {
            throw new NullPointerException("Los datos de entrada no pueden tener valor null");
        }
               
        if (PIN.length() < 8 || PIN.length() > 16)
        {
            throw new IllegalArgumentException("Longitud de datos de entrada no válidos");
        }
        
        String tipoCertificado = "CertAutenticacion";
                
        Card tarjeta = null;            
        char[] pin = PIN.toCharArray();
        
        tarjeta = ModuloCriptografico.conectarTarjetaDNIe();

        if (tarjeta == null) {                
            logger.error("Error de conexión con el DNIe");
            throw new DNIeCardNotFoundException("Error de conexión con el DNIe");
        }
        logger.info("Tarjeta conectada");                         

        try {     
            KeyStore keyStore = ModuloCriptografico.obtenerKeyStorePKCS11();

            if (keyStore == null) {
                logger.error("Error al cargar los drivers");
                throw new DNIeDriversNotFoundException();
            }
            keyStore.load(null, pin);
            logger.info("KeyStore cargado");

            certificado = ModuloCriptografico.obtenerCertificadoDNIe(keyStore, tipoCertificado);
            if(certificado == null)
            {
                throw new DNIeKeyStoreException();
            }
            logger.info("Certificado obtenido");            
        }            
        catch (DNIeDriversNotFoundException e) {
            logger.error("Problema con el almacén de certificados");
            throw new DNIeDriversNotFoundException("Problema con el almacén de certificados");
        }   
        catch (DNIeKeyStoreException e) {
            logger.error("Problema con el almacén de certificados");
            throw new DNIeKeyStoreException("Problema con el almacén de certificados");
        }        
        catch (NoSuchAlgorithmException e) {
            logger.error("Algoritmo no soportado al cargar el almacén de certificados");
            throw new DNIeException("Algoritmo no soportado al cargar el almacén de certificados");
        }
        catch (CertificateException e) {
            logger.error("Problema con el almacén de certificados");
            throw new DNIeKeyStoreException("Problema con el almacén de certificados");
        }
        catch (IOException e) {
            logger.error("Problema con el almacén de certificados");
            throw new DNIeKeyStoreException("Problema con el almacén de certificados");
        }
        finally {
            try {
               tarjeta.disconnect(true);
            }
            catch (Exception e) {    }
        }        
        
    }

    /**
     * Permite obtener el nombre de usuario del DNIe. Debe haber sido cargado
     * antes el Keystore con el método <code>cargarDatosDNIe</code>.
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   framework.cargarDatosDNIe("12345678");
     *   String resNombre = framework.obtenerNombre();
     *   System.out.println("Nombre: " + resNombre);
     *   String resApellidos = framework.obtenerApellidos();
     *   System.out.println("Apellidos: " + resApellidos);
     *   String resDNI = framework.obtenerNIF();
     *   System.out.println("DNI: " + resDNI);
     * </code>
     *
     * @return Nombre del usuario del DNIe
     * @throws java.lang.NullPointerException Si no se han cargado los datos del certificado
     *
     */
    public String obtenerNombre() {
        if (certificado == null) {
            logger.error("Debe cargar los datos del certificado");
            throw new NullPointerException("Debe cargar los datos del certificado");
        }

        String datosCiudadano = certificado.getSubjectDN().getName();

        String nombre = "";
        String[] temp = null;
        String[] tempNombre = null;

        temp = datosCiudadano.replace("\"", "").split(",");
        tempNombre = temp[1].split("\\(");
        nombre = tempNombre[0].substring(1, tempNombre[0].length() - 1);

        return nombre;
    }

    /**
     * Permite obtener el apellido de usuario del DNIe. Debe haber sido cargado
     * antes el Keystore con el método <code>cargarDatosDNIe</code>.
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   framework.cargarDatosDNIe("12345678");
     *   String resNombre = framework.obtenerNombre();
     *   System.out.println("Nombre: " + resNombre);
     *   String resApellidos = framework.obtenerApellidos();
     *   System.out.println("Apellidos: " + resApellidos);
     *   String resDNI = framework.obtenerNIF();
     *   System.out.println("DNI: " + resDNI);
     * </code>
     *
     * @return Apellidos del usuario del DNIe
     * @throws java.lang.NullPointerException Si no se han cargado los datos del certificado
     *
     */
    public String obtenerApellidos() {
        if (certificado == null) {
            logger.error("Debe cargar los datos del certificado");
            throw new NullPointerException("Debe cargar los datos del certificado");
        }

        String datosCiudadano = certificado.getSubjectDN().getName();

        String apellidos = "";
        String[] temp = null;

        temp= datosCiudadano.replace("\"", "").split(",");        
        apellidos = temp[0].substring(3);

        return apellidos;
    }

    /**
     * Permite obtener el NIF de usuario del DNIe. Debe haber sido cargado
     * antes el Keystore con el método <code>cargarDatosDNIe</code>.
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   framework.cargarDatosDNIe("12345678");
     *   String resNombre = framework.obtenerNombre();
     *   System.out.println("Nombre: " + resNombre);
     *   String resApellidos = framework.obtenerApellidos();
     *   System.out.println("Apellidos: " + resApellidos);
     *   String resDNI = framework.obtenerNIF();
     *   System.out.println("DNI: " + resDNI);
     * </code>
     *
     * @return NIF del usuario del DNIe
     * @throws java.lang.NullPointerException Si no se han cargado los datos del certificado
     *
     */
    public String obtenerNIF() {
        if (certificado == null) {
            logger.error("Debe cargar los datos del certificado");
            throw new NullPointerException("Debe cargar los datos del certificado");
        }

        String datosCiudadano = certificado.getSubjectDN().getName();

        String dni = "";
        String[] temp = null;
        String[] tempDni = null;

        temp = datosCiudadano.replace("\"", "").split(",");
        tempDni = temp[4].split("=");
        dni = tempDni[1];

        return dni;
    }

    /**
     * Permite obtener el Serial Number del Certificado Digital del DNIe. Debe
     * haber sido cargado antes el Keystore con el método
     * <code>cargarDatosDNIe</code>.
     *
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   framework.cargarDatosDNIe("12345678");
     *   BigInteger resSerial = framework.obtenerSerialNumber();
     *   System.out.println("Serial Number: " + resSerial);
     * </code>
     *
     *
     * @return Serial Number del Certificado Digital del DNIe
     * @throws java.lang.NullPointerException Si no se han cargado los datos del certificado
     *
     */
    public BigInteger obtenerSerialNumber() {
        if (certificado == null) {
            logger.error("Debe cargar los datos del certificado");
            throw new NullPointerException("Debe cargar los datos del certificado");
        }

        return certificado.getSerialNumber();
    }

    /**
     * Permite obtener el NotAfter del Certificado Digital del DNIe. Debe haber
     * sido cargado antes el Keystore con el método
     * <code>cargarDatosDNIe</code>.
     *
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   framework.cargarDatosDNIe("12345678");
     *   String resNotAfter = framework.obtenerNotAfter();
     *   System.out.println("NotAfter: " + resNotAfter);
     * </code>
     *
     *
     * @return NotAfter del Certificado Digital del DNIe
     * @throws java.lang.NullPointerException Si no se han cargado los datos del certificado
     *
     */
    public String obtenerNotAfter() {
        if (certificado == null) {
            logger.error("Debe cargar los datos del certificado");
            throw new NullPointerException("Debe cargar los datos del certificado");
        }

        return certificado.getNotAfter().toString();
    }

    /**
     * Permite obtener el notBefore del Certificado Digital del DNIe. Debe haber
     * sido cargado antes el Keystore con el método
     * <code>cargarDatosDNIe</code>.
     *
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   framework.cargarDatosDNIe("12345678");
     *   String resNotBefore = framework.obtenerNotBefore();
     *   System.out.println("NotBefore: " + resNotBefore);
     * </code>
     *
     *
     * @return notBefore del Certificado Digital del DNIe
     * @throws java.lang.NullPointerException Si no se han cargado los datos del certificado
     *
     */
    public String obtenerNotBefore() {
        if (certificado == null) {
            logger.error("Debe cargar los datos del certificado");
            throw new NullPointerException("Debe cargar los datos del certificado");
        }

        return certificado.getNotBefore().toString();
    }

    /**
     * Permite obtener el IssuerDN del Certificado Digital del DNIe. Debe haber
     * sido cargado antes el Keystore con el método
     * <code>cargarDatosDNIe</code>.
     *
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   framework.cargarDatosDNIe("12345678");
     *   Principal resIssuer = framework.obtenerIssuerDN();
     *   System.out.println("IssuerDN: " + resIssuer);
     * </code>
     *
     *
     * @return IssuerDN del Certificado Digital del DNIe
     * @throws java.lang.NullPointerException Si no se han cargado los datos del certificado
     *
     */
    public Principal obtenerIssuerDN() {
        if (certificado == null) {
            logger.error("Debe cargar los datos del certificado");
            throw new NullPointerException("Debe cargar los datos del certificado");
        }

        return certificado.getIssuerDN();
    }
    
    /**
     * Permite obtener el certificado indicado del DNIe.
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   X509Certificate resCert = framework.obtenerCertificado("CertAutenticacion","12345678");
     *   System.out.println("Datos opcionales: " + resCert.getIssuerDN().toString());
     * </code>
     *
     * @param tipoCertificado Tipo del certificado a obtener del almacén.
     * @param PIN PIN de usuario para el DNIe
     *
     * @return Certificado solicitado
     * @throws valdaza.utiles.DNIeCardNotFoundException Error de conexión con el DNIe
     * @throws valdaza.utiles.DNIeDriversNotFoundException  Error al cargar los drivers
     * @throws java.lang.NullPointerException Si el tipo de certificado o el PIN son nulos
     * @throws valdaza.utiles.DNIeException Error de seguridad en el acceso al KeyStore
     * @throws java.lang.IllegalArgumentException Si el PIN no se encuentra en el rango especificado o el nombre del certificado es vacio.
     * @throws valdaza.utiles.DNIeKeyStoreException Error al cargar el Keystore
     *
     */
    public X509Certificate obtenerCertificado(String tipoCertificado, String PIN) throws DNIeCardNotFoundException, DNIeDriversNotFoundException, NullPointerException, DNIeException, IllegalArgumentException, DNIeKeyStoreException{
                
        if((tipoCertificado == null) || (PIN == null)){
            throw new NullPointerException("Los datos de entrada no pueden tener valor null");
        }
        if((tipoCertificado.isEmpty()) || (PIN.length() < 8 || PIN.length() > 16)){
            throw new IllegalArgumentException("Longitud de datos de entrada no válidos");
        }
        
        char[] pin = PIN.toCharArray();
        Card tarjeta = null;    
        X509Certificate cert;
        
        logger.info("Iniciando obtención de certificado");        
               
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
            
            cert = ModuloCriptografico.obtenerCertificadoDNIe(keyStore, tipoCertificado);
            if(cert == null) {
                throw new CertificateException();
            }
            
        }catch (DNIeDriversNotFoundException e) {
            logger.error("Problema con el almacén de certificados");
            throw new DNIeDriversNotFoundException("Problema con el almacén de certificados");
        }   
        catch (DNIeKeyStoreException e) {
            logger.error("Problema con el almacén de certificados");
            throw new DNIeKeyStoreException("Problema con el almacén de certificados");
        }        
        catch (NoSuchAlgorithmException e) {
            logger.error("Algoritmo no soportado al cargar el almacén de certificados");
            throw new DNIeException("Algoritmo no soportado al cargar el almacén de certificados");
        }
        catch (CertificateException e) {
            logger.error("Problema con el almacén de certificados");
            throw new DNIeKeyStoreException("Problema con el almacén de certificados");
        }
        catch (IOException e) {
            logger.error("Problema con el almacén de certificados");
            throw new DNIeKeyStoreException("Problema con el almacén de certificados");
        }
        finally {
            try {
               tarjeta.disconnect(true);
            }
            catch (Exception e) {    }
        }        
        logger.info("Finalizando obtención de certificado");
        return cert;
    }

    /**
     * Autentica al usuario del DNIe a partir del reto proporcionado.
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   byte reto[] = {001, 002, 003, 004};
     *   boolean resultado = framework.autenticar(reto, "12345678");
     *   System.out.println("Login: " + resultado);
     * </code>
     *
     * @param reto Reto con el que realizar la autenticacion
     * @param PIN PIN del DNIe
     *
     * @return Resultado de la autenticacion
     * @throws DNIeException Se produjo un error inesperado
     * @throws valdaza.utiles.DNIeKeyStoreException Error al cargar el Keystore
     * @throws java.lang.NullPointerException Si los datos de entrada son nulos
     * @throws java.lang.IllegalArgumentException Si la longitud de datos de entrada no se encuentra en el rango especificado
     *
     */
    public boolean autenticar(byte[] reto, String PIN) throws DNIeKeyStoreException, DNIeCardNotFoundException, DNIeDriversNotFoundException, DNIeException, NullPointerException, IllegalArgumentException{

        if((reto == null) || (PIN == null)){
            throw new NullPointerException("Los datos de entrada no pueden tener valor null");
        }
        
        
        if(reto.length == 0|| (PIN.length() < 8 || PIN.length() > 16)){
            throw new IllegalArgumentException("Longitud de datos de entrada no válidos");
        }
        
        boolean autenticado = false;
        
        logger.info("Inicio Autenticación");
        
        autenticado = autenticacion.autenticar(reto, PIN);
        
        logger.info("Fin Autenticación");
        
        return autenticado;
    }

    
    /**
     * Comprueba que el reto firmado se corresponde con el reto y el certificado dados.
     */
    public boolean comprobarRetoFirmado(byte[] retoFirmado, byte[] reto, X509Certificate certificado)throws DNIeKeyStoreException, DNIeException, NullPointerException, IllegalArgumentException {
        
        if((reto == null) || (retoFirmado == null) ||(certificado == null)){
            throw new NullPointerException("Los datos de entrada no pueden tener valor null");
        }
        
        if((reto.length == 0 ) || (retoFirmado.length == 0) ){
            throw new IllegalArgumentException("Longitud de datos de entrada no válidos");
        }
        
        boolean comprobacionReto = false;
        
        logger.info("Inicio comprobarRetoFirmadoAutenticacion");
        
        comprobacionReto = autenticacion.comprobarRetoFirmado(retoFirmado, reto, certificado);
        
        logger.info("Fin comprobarRetoFirmadoAutenticacion");
        
        return comprobacionReto;
    }
    
    
    /**
     * Firma el reto proporcionado con la clave de autenticacion del DNIe.
     */
      public byte[] firmarReto(byte[] reto, String PIN) throws DNIeKeyStoreException, DNIeCardNotFoundException, DNIeDriversNotFoundException, DNIeException, NullPointerException, IllegalArgumentException{

        if((reto == null) || (PIN == null)){
            throw new NullPointerException("Los datos de entrada no pueden tener valor null");
        }
        
        
        if(reto.length == 0|| (PIN.length() < 8 || PIN.length() > 16)){
            throw new IllegalArgumentException("Longitud de datos de entrada no válidos");
        }
        
        byte[] retoFirmado;
        logger.info("Inicio firmarRetoAutenticacion");
        
        retoFirmado = autenticacion.firmarReto(reto, PIN);
        
        logger.info("Fin firmarRetoAutenticacion");
        
        return retoFirmado;
    }

      
    /**
     * Permite realizar la firma básica del documento proporcionado mediante el
     * DNIe electrónico.
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   byte test[] = {001, 002, 003, 004};
     *   byte[] firma = framework.firmar(test, "12345678");
     *   System.out.println("Firma básica: " + Base64.encode(firma, 0));
     * </code>
     *
     * @param datos Datos a firmar
     * @param PIN PIN del DNIe
     *
     * @return Resultado de la firma básica (array de bytes)
     * @throws valdaza.utiles.DNIeCardNotFoundException Error de conexión con el DNIe
     * @throws valdaza.utiles.DNIeDriversNotFoundException Error al cargar los drivers
     * @throws valdaza.utiles.DNIeKeyStoreException Error al cargar el Keystore
     * @throws valdaza.utiles.DNIeException Error de seguridad en el acceso al KeyStore
     * @throws java.lang.NullPointerException Si los datos de entrada son nulos
     * @throws java.lang.IllegalArgumentException Si la longitud de datos de entrada no se encuentra en el rango especificado
     *
     */
    public byte[] firmar(byte[] datos, String PIN) throws DNIeCardNotFoundException, DNIeDriversNotFoundException, DNIeKeyStoreException, DNIeException, NullPointerException, IllegalArgumentException {

        if((datos == null) || (PIN == null)){
            throw new NullPointerException("Los datos de entrada no pueden tener valor null");
        }

        if(datos.length == 0|| (PIN.length() < 8 || PIN.length() > 16)){
            throw new IllegalArgumentException("Longitud de datos de entrada no válidos");
        }
        
        byte[] firmaBasica = null;

        logger.info("Inicio firmar");

        firmaBasica = firma.firmar(datos, PIN);

        logger.info("Fin firmar");

        return firmaBasica;
    }
    
       /**
     * Permite comprobar que la firma básica se corresponde con los datos y el
     * DNIe electrónico.
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   String PIN = "12345678";
     *   byte test[] = {001, 002, 003, 004};
     *   byte[] firma = framework.firmar(test, PIN);
     *   X509Certificate certificado = framework.obtenerCertificado("CertAutenticacion", PIN);
     *   boolean firma_ok = framework.verificarFirma(firma, test, certificado);
     *   System.out.println("El resultado de la verificación de la firma es: " + firma_ok);
     * </code>
     *
     * @param datosFirmados Firma básica a comprobar
     * @param datos Datos firmados
     * @param certificado Certificado del DNIe electrónico
     *
     * @return Resultado de la verificación de la firma
     * @throws valdaza.utiles.DNIeKeyStoreException Error al cargar el Keystore
     * @throws valdaza.utiles.DNIeException Error de seguridad en el acceso al KeyStore
     * @throws java.lang.NullPointerException Si los datos de entrada son nulos
     * @throws java.lang.IllegalArgumentException  Si la longitud de datos de entrada no se encuentra en el rango especificado
     *
     */
    public boolean verificarFirma(byte[] datosFirmados, byte[] datos, X509Certificate certificado) throws DNIeKeyStoreException, DNIeException, NullPointerException, IllegalArgumentException{
        
       if((datos == null) || (datosFirmados == null) ||(certificado == null)){
            throw new NullPointerException("Los datos de entrada no pueden tener valor null");
       }
       
        if((datos.length == 0 ) || (datosFirmados.length == 0) ){
            throw new IllegalArgumentException("Longitud de datos de entrada no válidos");
        }
        
       boolean firmaVerificada = false;
        
       logger.info("Inicio varificarFirma"); 
        
       firmaVerificada = firma.verificarFirma(datosFirmados, datos, certificado);
        
       logger.info("Fin verificarFirma");
        
       return firmaVerificada;

    }
    

     /**
     * Permite firmar un pdf (PAdES) mediante el DNIe.
     *
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   String PIN = "12345678";
     *   framework.firmarPAdES("/tmp/prueba.pdf", "/tmp/firmado.pdf", PIN, "Prueba de firma", "Madrid", "contacto", 220, 185, 570, 225);
     * </code>
     *
     * @param pdfOrigen Path del archivo pdf a firmar
     * @param pdfDestino Path del archivo pdf firmado
     * @param PIN PIN del DNIe
     * @param motivo Razon de la firma
     * @param localizacion Localizacion donde se realiza la firma
     * @param contacto Información de contacto
     * @param llx Coordenadas x inferior izquierda del cuadro
     * @param lly Coordenadas y inferior izquierda del cuadro
     * @param urx Coordenadas x superior derecha del cuadro
     * @param ury Coordenadas y superior derecha del cuadro
     *
     * @throws valdaza.utiles.DNIeCardNotFoundException Error de conexión con el DNIe
     * @throws valdaza.utiles.DNIeDriversNotFoundException Error al cargar los drivers
     * @throws valdaza.utiles.DNIeKeyStoreException Error de seguridad en el acceso al KeyStore
     * @throws valdaza.utiles.DNIeException Error de seguridad en el acceso al KeyStore
     * @throws java.io.FileNotFoundException Si el fichero no existe
     * @throws java.lang.NullPointerException Si los datos de entrada son nulos
     * @throws java.lang.IllegalArgumentException  Si la longitud de datos de entrada no se encuentra en el rango especificado
     *
     */
    public void firmarPAdES(String pdfOrigen, String pdfDestino, String PIN, String motivo, String localizacion, String contacto,  float llx, float lly, float urx, float ury) throws DNIeKeyStoreException, DNIeCardNotFoundException, DNIeException, DNIeDriversNotFoundException, FileNotFoundException{

        if((pdfOrigen == null) || (pdfDestino == null) ){
            throw new NullPointerException("Los datos de entrada no pueden tener valor null");
       }
       
        if((pdfOrigen.length() == 0 ) || (pdfDestino.length() == 0)){
            throw new IllegalArgumentException("Longitud de datos de entrada no válidos");
        }
        
        firma.firmarPAdES(pdfOrigen, pdfDestino, PIN, motivo, localizacion, contacto, llx, lly, urx, ury);

    }

    
     /**
     * Permite comprobar la firma de un pdf.
     * 
     * <b>Ejemplo:</b>
     * <code>
     *   PropertyConfigurator.configure(prop);
     *   ValdaZa framework = new ValdaZa();
     *   boolean resultado = framework.verificarFirmaPAdES("/tmp/testpdf.pdf");
     *   System.out.println("El resultado de la verificacion de la firma es: " + resultado);
     * </code>
     *
     * @param ficheroPDFfirmado Nombre del fichero
     *
     * @return Resultado de la verificación de la firma del pdf
     * @throws valdaza.utiles.DNIeException Error de seguridad en el acceso al Keystore
     * @throws java.lang.NullPointerException Si los datos de entrada son nulos
     * @throws java.lang.IllegalArgumentException  Si la longitud de datos de entrada no se encuentra en el rango especificado
     *
     */
    public boolean verificarFirmaPAdES(String ficheroPDFfirmado) throws DNIeException{
        
       if(ficheroPDFfirmado == null){
            throw new NullPointerException("Los datos de entrada no pueden tener valor null");
       }
       
       if(ficheroPDFfirmado.length() == 0){
            throw new IllegalArgumentException("Longitud de datos de entrada no válidos");
        }
       
       return firma.verificarFirmaPAdES(ficheroPDFfirmado);

    }

    /**
     * Consulta por OCSP el estado del certificado. Solo se evalua la primera
     * respuesta: devuelve "desconocido", "revocado" o "valido".
     */
    public String validacionCertificadoOCSP(X509Certificate cert, String ACSubPath) throws DNIeACDNIeNotFoundException, OCSPException{

        OCSPResp ocspResp = ModuloCriptografico.OCSP(cert, ACSubPath);

        BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResp.getResponseObject();

        for (SingleResp singResp : basicResponse.getResponses()) {
            Object status = singResp.getCertStatus();
            if (status instanceof UnknownStatus) {
                System.out.println("Certificado con numero de serie " + Integer.toHexString(singResp.getCertID().getSerialNumber().intValue()) + " desconocido");
                return "desconocido";
            }
            if (status instanceof RevokedStatus) {
                System.out.println("Certificado con numero de serie " + Integer.toHexString(singResp.getCertID().getSerialNumber().intValue()) + " revocado");
                return "revocado";
        }
            System.out.println("Certificado con numero de serie " + Integer.toHexString(singResp.getCertID().getSerialNumber().intValue()) + " valido");
            return "valido";
    }
        return "desconocido";
    }
    
    private void autochequeo() throws Exception {
                   
        autochequeo.comprobarSO();
        autochequeo.comprobarJava();
        
    }
    
}
