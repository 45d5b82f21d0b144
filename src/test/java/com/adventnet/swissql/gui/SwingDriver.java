package com.adventnet.swissql.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives shown Swing windows from a test thread, as a user would: modal windows run on a thread
 * of their own, buttons are pressed on the event thread.
 */
public final class SwingDriver {

	private SwingDriver() {
	}

	/** Shows the modal dialog from a thread of its own, which ends when the dialog closes. */
	public static Thread show(Dialog dialog) throws InterruptedException {
		Thread thread = new Thread(() -> dialog.setVisible(true));
		thread.start();
		while (!dialog.isShowing()) {
			Thread.sleep(20);
		}
		return thread;
	}

	/** Presses the button with this text on the event thread, without waiting for it. */
	public static void click(Container root, String text) {
		AbstractButton button = find(root, AbstractButton.class, text);
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits until a shown window holds a component of this type, and returns that component. */
	public static <T extends Component> T waitFor(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				T found = window.isShowing() ? find(window, type, null) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " was shown");
	}

	/** Waits for the next message dialog, answers it with OK and returns its message. */
	public static String answerMessage() throws Exception {
		JOptionPane pane = waitFor(JOptionPane.class);
		Window window = SwingUtilities.getWindowAncestor(pane);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		while (window.isShowing()) {
			Thread.sleep(20);
		}
		return String.valueOf(pane.getMessage());
	}

	/** Every component of this type under root (root included), in layout order. */
	public static <T extends Component> List<T> findAll(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(findAll(child, type));
			}
		}
		return found;
	}

	/** The first component of this type under root, with this button text if one is given. */
	public static <T extends Component> T find(Component root, Class<T> type, String text) {
		for (T component : findAll(root, type)) {
			if (text == null || text.equals(((AbstractButton) component).getText())) {
				return component;
			}
		}
		return null;
	}
}
