/*
 * Helpers for the window tests: find picks out the update window by its title among the
 * displayable frames, and the other methods search its component tree for the label and buttons or
 * poll for a condition. Callers get the frame from find first, then read or click its parts.
 */
package md.gov.stisc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Finds the update window and its parts for the window tests.
 */
final class UpdateWindow {

	private UpdateWindow() {
	}

	/** the shown update window, or null, once the event thread has run what was posted to it */
	static JFrame find() throws Exception {
		// The empty task returns only after everything queued before it has run; displayability
		// alone is then checked, not visibility.
		SwingUtilities.invokeAndWait(() -> {
		});
		for (Frame frame : Frame.getFrames()) {
			if (frame.isDisplayable() && frame.getTitle().equals("MoldSign version update")) {
				return (JFrame) frame;
			}
		}
		return null;
	}

	static String text(JFrame frame) {
		// The text comes from the first label in depth-first order, and a window with no label
		// would throw here.
		return parts(frame, JLabel.class).get(0).getText();
	}

	static List<String> buttons(JFrame frame) {
		return parts(frame, JButton.class).stream().map(JButton::getText).toList();
	}

	static JButton button(JFrame frame, String text) {
		return parts(frame, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times at 100 ms, about 30 seconds, and returns quietly on timeout, so
		// callers assert the condition afterwards.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	private static <T extends Component> List<T> parts(Container parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container container) {
				found.addAll(parts(container, type));
			}
		}
		return found;
	}
}
