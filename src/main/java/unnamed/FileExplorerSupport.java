package unnamed;

/**
 * Tells whether the phone offers JSR-75 file access, which the file browser needs.
 */
public final class FileExplorerSupport {
	public static boolean isSupported() {
		// This property is defined only where the JSR-75 FileConnection API is present.
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}
}
