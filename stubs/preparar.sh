#!/usr/bin/env bash
# Stand-ins' setup (not part of the library): puts a test DNIe on this machine.
# - a test CA "AC DNIE 001" and the card's two key pairs (CertAutenticacion, CertFirmaDigital)
#   in a SoftHSM2 token, whose library is linked at the driver's path the code loads;
# - the CA's OCSP responder (openssl ocsp, with a responder certificate of the CA) on port 80,
#   for http://ocsp.dnie.es; a second CA "AC DNIE 002" that this responder does not answer for;
# - the CA's certificate in Recursos/ and a one-page PDF for the example.
# The rest goes to stubs/generado/ (git-ignored). Run as root; it can be run again.
set -euo pipefail
cd "$(dirname "$0")"
RAIZ=$(cd .. && pwd)
GEN=$PWD/generado
PIN=12345678

if ! command -v softhsm2-util >/dev/null || ! command -v pkcs11-tool >/dev/null || [ ! -e /usr/lib/softhsm/libsofthsm2.so ]; then
  apt-get install -y -q softhsm2 opensc opensc-pkcs11 openssl
fi

# Respondedor anterior (de esta u otra copia, ocupa el puerto 80): se termina
if pkill -f "^openssl ocsp -port 80 -index index.txt"; then sleep 0.5; fi
rm -rf "$GEN" && mkdir -p "$GEN/tokens" && cd "$GEN"

# CAs de pruebas y certificados emitidos por ellas
ac() { # clave certificado CN
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$1" -out "$2" \
    -subj "/C=ES/O=DIRECCION GENERAL DE LA POLICIA/OU=DNIE/CN=$3" 2>/dev/null
}
ac ca.key ACDNIE001-SHA1.crt "AC DNIE 001"
ac ca2.key ACDNIE002-SHA1.crt "AC DNIE 002"
emitir() { # nombre sujeto [certificado_AC clave_AC [opciones]]
  openssl req -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "$2" 2>/dev/null
  openssl x509 -req -in "$1.csr" -CA "${3:-ACDNIE001-SHA1.crt}" -CAkey "${4:-ca.key}" -days 730 \
    -set_serial "0x$(openssl rand -hex 8)" ${5:-} -out "$1.pem" 2>/dev/null
}
TITULAR="/C=ES/serialNumber=12345678Z/SN=GARCIA/GN=JUAN/CN=GARCIA LOPEZ, JUAN"
emitir autenticacion "$TITULAR (AUTENTICACION)"
emitir firma "$TITULAR (FIRMA)"
emitir revocado "$TITULAR (REVOCADO)"
emitir desconocido "$TITULAR (DESCONOCIDO)"
emitir otra_ac "$TITULAR (OTRA AC)" ACDNIE002-SHA1.crt ca2.key
printf 'extendedKeyUsage = OCSPSigning\n' > respondedor.ext
emitir respondedor "/C=ES/OU=DNIE/CN=OCSP AC DNIE 001" ACDNIE001-SHA1.crt ca.key "-extfile respondedor.ext"

# Token SoftHSM2 con el PIN de usuario
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$GEN" > softhsm2.conf
export SOFTHSM2_CONF=$GEN/softhsm2.conf
softhsm2-util --init-token --free --label DNIe --pin $PIN --so-pin 87654321 >/dev/null
cargar() { # nombre etiqueta id
  openssl pkcs8 -topk8 -nocrypt -in "$1.key" -outform DER -out "$1.privkey.der"
  openssl x509 -in "$1.pem" -outform DER -out "$1.cert.der"
  for tipo in privkey cert; do
    pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --token-label DNIe --login --pin $PIN \
      --write-object "$1.$tipo.der" --type $tipo --label "$2" --id "$3" >/dev/null
  done
}
cargar autenticacion CertAutenticacion 01
cargar firma CertFirmaDigital 02
ln -sf /usr/lib/softhsm/libsofthsm2.so /usr/local/lib/opensc-pkcs11.so

# Respondedor OCSP de la CA de pruebas: autenticacion válido, revocado revocado; desconocido no figura
# (otra_ac, de AC DNIE 002, recibe una respuesta que no firma ninguna de sus ACs)
fecha() { date -u -d "$(openssl x509 -in "$1" -noout -enddate | cut -d= -f2)" +%y%m%d%H%M%SZ; }
entrada() { # estado certificado fecha_revocacion
  printf '%s\t%s\t%s\t%s\tunknown\t%s\n' "$1" "$(fecha "$2")" "$3" \
    "$(openssl x509 -in "$2" -noout -serial | cut -d= -f2)" "$(openssl x509 -in "$2" -noout -subject -nameopt compat | cut -d= -f2-)"
}
{ entrada V autenticacion.pem ""; entrada R revocado.pem "$(date -u +%y%m%d%H%M%SZ)"; } > index.txt
nohup openssl ocsp -port 80 -index index.txt -CA ACDNIE001-SHA1.crt -rsigner respondedor.pem \
  -rkey respondedor.key < /dev/null > ocsp.log 2>&1 &
for i in $(seq 50); do grep -q "waiting for OCSP" ocsp.log && break; sleep 0.2; done
mkdir -p "$RAIZ/Recursos" && cp ACDNIE001-SHA1.crt "$RAIZ/Recursos/"

# PDF de una página para el ejemplo
OBJ=("<< /Type /Catalog /Pages 2 0 R >>" "<< /Type /Pages /Kids [3 0 R] /Count 1 >>"
  "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>")
PDF=$'%PDF-1.4\n' XREF=""
for i in 0 1 2; do XREF+="$(printf '%010d 00000 n ' ${#PDF})"$'\n'; PDF+="$((i + 1)) 0 obj ${OBJ[i]} endobj"$'\n'; done
printf '%sxref\n0 4\n0000000000 65535 f \n%strailer << /Size 4 /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' \
  "$PDF" "$XREF" ${#PDF} > ejemplo.pdf
