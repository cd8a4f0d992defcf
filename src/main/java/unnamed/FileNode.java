package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * One entry of the phone's file system seen through JSR-75: the list of roots, a directory or a
 * picture file. A directory's children are read once and kept until reset().
 */
public final class FileNode {
	private final FileNode parent;
	private final String url;
	private final String name;
	private final boolean directory;
	private Vector children;

	private FileNode(FileNode parent, String url, String name, boolean directory) {
		this.parent = parent;
		this.url = url;
		this.name = name;
		this.directory = directory;
	}

	/** The node listing the file system roots. */
	public static FileNode getRoot() {
		// A null parent makes getChildren list the roots through FileSystemRegistry.
		return new FileNode(null, "file:///", "/", true);
	}

	/**
	 * Finds the directory with the given file URL by walking down from the roots, or returns null
	 * when any part of it is missing.
	 */
	public static FileNode find(String dirUrl) {
		FileNode node = getRoot();
		if (dirUrl == null || !dirUrl.startsWith(node.url)) {
			return null;
		}
		int start = node.url.length();
		while (start < dirUrl.length()) {
			int end = dirUrl.indexOf('/', start);
			String part = end < 0 ? dirUrl.substring(start) : dirUrl.substring(start, end + 1);
			FileNode next = null;
			// Every step lists a directory of a fresh tree, so each call reads the file system
			// again.
			for (Enumeration e = node.getChildren(); e.hasMoreElements();) {
				FileNode child = (FileNode) e.nextElement();
				if (child.directory && child.name.equals(part)) {
					next = child;
					break;
				}
			}
			if (next == null) {
				return null;
			}
			node = next;
			start = end < 0 ? dirUrl.length() : end + 1;
		}
		return node;
	}

	public final String getName() {
		return name;
	}

	/** The children: directories first, then the pictures; read from the file system on first use. */
	public final synchronized Enumeration getChildren() {
		// The listing is made once. A file node keeps an empty list.
		if (children == null) {
			children = new Vector();
			if (directory) {
				// Pictures wait in their own list so that all directories come first.
				Vector files = new Vector();
				try {
					Enumeration list;
					FileConnection dir = null;
					if (parent == null) {
						list = FileSystemRegistry.listRoots();
					} else {
						dir = (FileConnection) Connector.open(url, Connector.READ);
						list = dir.list();
					}
					while (list.hasMoreElements()) {
						String entry = (String) list.nextElement();
						// JSR-75 names directories with a trailing "/".
						if (entry.endsWith("/")) {
							children.addElement(new FileNode(this, url + entry, entry, true));
						} else if (isPicture(entry)) {
							files.addElement(new FileNode(this, url + entry, entry, false));
						}
					}
					if (dir != null) {
						dir.close();
					}
				} catch (Exception e) {
				}
				for (int i = 0; i < files.size(); i++) {
					children.addElement(files.elementAt(i));
				}
			}
		}
		return children.elements();
	}

	private static boolean isPicture(String file) {
		String f = file.toLowerCase();
		return f.endsWith(".jpg") || f.endsWith(".jpeg") || f.endsWith(".png") || f.endsWith(".gif");
	}

	public final boolean isDirectory() {
		return directory;
	}

	/** Drops the children read so far, so the next listing reads the directory again. */
	public final synchronized void reset() {
		children = null;
	}

	public final boolean isFile() {
		return !directory;
	}

	public final String getUrl() {
		return url;
	}

	/** The path shown as the title, e.g. "/c/photos/". */
	public final String getPath() {
		return url.substring("file://".length());
	}

	public final FileNode getParent() {
		return parent;
	}
}
