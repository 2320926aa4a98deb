/*
 * Clicks a button on the consent dialog the way a user would. A daemon thread polls the open
 * windows until a showing JDialog contains a button with the wanted text, then clicks it on the
 * Swing event thread. Callers start it just before the call that opens the dialog.
 */
package valdaza;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Responde al diálogo de consentimiento como una persona: espera a que se muestre y pulsa un botón. */
class RespuestaDialogo {

	/**
	 * The button text comes from the look and feel's option-pane labels, so the match follows the
	 * current locale's default texts.
	 */
	static void aceptar() {
		pulsar(UIManager.getString("OptionPane.okButtonText"));
	}

	static void cancelar() {
		pulsar(UIManager.getString("OptionPane.cancelButtonText"));
	}

	private static void pulsar(String texto) {
		Thread hilo = new Thread(() -> {
			// Gives up after 300 tries 100 ms apart, about 30 seconds, and leaves the dialog open
			// if it never appears.
			for (int intento = 0; intento < 300; intento++) {
				for (Window ventana : Window.getWindows()) {
					JButton boton = ventana instanceof JDialog && ventana.isShowing() ? boton(ventana, texto) : null;
					if (boton != null) {
						SwingUtilities.invokeLater(boton::doClick);
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread, so one still waiting does not keep the JVM alive after the tests end.
		hilo.setDaemon(true);
		hilo.start();
	}

	/**
	 * Searches nested containers depth first and returns the first JButton whose text equals
	 * texto, or null if there is none.
	 */
	private static JButton boton(Container contenedor, String texto) {
		for (Component componente : contenedor.getComponents()) {
			if (componente instanceof JButton && texto.equals(((JButton) componente).getText()))
				return (JButton) componente;
			JButton boton = componente instanceof Container ? boton((Container) componente, texto) : null;
			if (boton != null)
				return boton;
		}
		return null;
	}
}
