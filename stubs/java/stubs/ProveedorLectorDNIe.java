/*
 * Stand-in (stub) for the card reader and the DNIe card, which this machine lacks: a
 * javax.smartcardio provider with one terminal. Its card reports the ATR given in hex by the
 * system property "tarjeta.atr"; with the property unset no card is present. A disconnect with
 * reset logs the SunPKCS11-dnie provider out, as a reset card ends the token's login.
 * Installed by stubs/java.security and chosen with javax.smartcardio.TerminalFactory.DefaultType.
 */
package stubs;

import java.security.AuthProvider;
import java.security.Provider;
import java.security.Security;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class ProveedorLectorDNIe extends Provider {

	public ProveedorLectorDNIe() {
		super("ProveedorLectorDNIe", "1.0", "Lector y DNIe simulados");
		put("TerminalFactory.DNIeSimulado", Factoria.class.getName());
	}

	public static class Factoria extends TerminalFactorySpi {

		private final Lector lector = new Lector();

		public Factoria() {
		}

		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				public List<CardTerminal> list(State estado) {
					boolean ocultar = estado == State.CARD_PRESENT && !lector.isCardPresent();
					return ocultar ? List.of() : List.of(lector);
				}

				public boolean waitForChange(long espera) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	static class Lector extends CardTerminal {

		public String getName() {
			return "Lector DNIe simulado";
		}

		public boolean isCardPresent() {
			return System.getProperty("tarjeta.atr") != null;
		}

		public Card connect(String protocolo) throws CardException {
			if (!isCardPresent())
				throw new CardNotPresentException("No hay tarjeta en el lector");
			return new Tarjeta(HexFormat.of().parseHex(System.getProperty("tarjeta.atr")), protocolo);
		}

		public boolean waitForCardPresent(long espera) {
			throw new UnsupportedOperationException();
		}

		public boolean waitForCardAbsent(long espera) {
			throw new UnsupportedOperationException();
		}
	}

	static class Tarjeta extends Card {

		private final ATR atr;
		private final String protocolo;

		Tarjeta(byte[] atr, String protocolo) {
			this.atr = new ATR(atr);
			this.protocolo = protocolo;
		}

		public ATR getATR() {
			return atr;
		}

		public String getProtocol() {
			return protocolo;
		}

		public void disconnect(boolean reset) throws CardException {
			Provider pkcs11 = Security.getProvider("SunPKCS11-dnie");
			if (!reset || !(pkcs11 instanceof AuthProvider))
				return;
			try {
				((AuthProvider) pkcs11).logout();
			} catch (Exception e) {
				throw new CardException("No se pudo reiniciar la tarjeta", e);
			}
		}

		public CardChannel getBasicChannel() {
			throw new UnsupportedOperationException();
		}

		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		public void beginExclusive() {
			throw new UnsupportedOperationException();
		}

		public void endExclusive() {
			throw new UnsupportedOperationException();
		}

		public byte[] transmitControlCommand(int codigo, byte[] orden) {
			throw new UnsupportedOperationException();
		}
	}
}
