/*
 * Loads images bundled on the class path, resolving the location through this class and handing
 * the URL to the default AWT toolkit.
 */
package md.ghesar;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * Images shipped on the class path.
 */
public final class Resource {

	private Resource() {
	}

	/**
	 * the image at that class path location, such as "/applogo.png"
	 */
	public static Image getImage(String path) {
		return Toolkit.getDefaultToolkit().getImage(Resource.class.getResource(path));
	}
}
