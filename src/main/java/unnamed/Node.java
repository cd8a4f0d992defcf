package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerApp;

/**
 * Base of everything on screen: a named tree element with position, size, focus, data and
 * attributes, which may hold child nodes.
 * Coordinates: x/y (also posX/posY and left/top) place the node inside its parent, relative to
 * the parent's top-left corner (the screen for a screen root). paint(g) gets g translated so that
 * the parent's origin, less the parent's scroll offset, is at 0,0; the node paints at x,y.
 * handlePointer gets coordinates relative to the node's own top-left corner.
 * Key handlers return true when the key is NOT consumed.
 */
public class Node {
	/**
	 * setX and setY keep x, posX and left (and y, posY and top) equal.
	 */
	protected int x, y, posX, posY, left, top;
	/**
	 * contentWidth is width less paddingLeft on both sides; contentHeight is the bound setScroll
	 * clamps scrollY against.
	 */
	protected int width, height, contentWidth, contentHeight, layoutHeight;
	protected int paddingLeft, paddingTop;
	protected int scrollY;
	protected int kind;
	protected boolean opaque;
	protected DisplayContext context, displayContext, listener;
	protected Vector items = new Vector();
	protected Node parent;
	/** True while this node stacks its children, so they do not ask it for a relayout again. */
	protected boolean laying;
	/** Screens and pages: the height is given from outside and the content scrolls inside it. */
	protected boolean viewport;
	private final String name;
	private Object data;
	private Hashtable attributes;
	private boolean focusable, focused, visible = true, enabled = true;
	private boolean pressed, released, dragged;
	private int pressY;

	public Node(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getValue() {
		return getData();
	}

	public final Object getAttribute(String key) {
		return attributes == null ? null : attributes.get(key);
	}

	public final void setAttribute(String key, Object value) {
		if (attributes == null) {
			attributes = new Hashtable();
		}
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	public void setCommandListener(DisplayContext ctx) {
		// All three context fields always hold the same context after this call.
		context = displayContext = listener = ctx;
	}

	public DisplayContext getCommandListener() {
		return context;
	}

	// Geometry

	public void setX(int v) {
		x = posX = left = v;
	}

	public void setY(int v) {
		y = posY = top = v;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getTop() {
		return y;
	}

	public void setWidth(int w) {
		width = w;
		// Padding is taken from both sides: width 100 with paddingLeft 4 gives contentWidth 92.
		// Set the padding before the width.
		contentWidth = w - 2 * paddingLeft;
	}

	/** An item whose height changes after its parent was laid out asks the parent to restack. */
	public void setHeight(int h) {
		int old = height;
		height = h;
		// No relayout while the parent is stacking (it would recurse), for a viewport (its height
		// comes from outside), or before the parent has a width.
		if (old != h && !viewport && parent != null && !parent.laying && parent.width > 0) {
			parent.updateLayout();
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The y of this node's top edge on the screen. */
	public final int getScreenY() {
		// Each ancestor's scroll moves its children up: a parent at screen y 20 scrolled by 50
		// puts a child at y 80 on screen y 50.
		return parent == null ? y : parent.getScreenY() - parent.scrollY + y;
	}

	public final int getScreenX() {
		return parent == null ? x : parent.getScreenX() + x;
	}

	/** Lays the node out at its current size (a screen root or a page). */
	protected void layout() {
	}

	/** Lays the node out as a child of the given width; the node sets its own height. */
	public void layout(int width) {
		setWidth(width);
	}

	/** Lays out the children again; containers override it. */
	protected void updateLayout() {
	}

	public void relayout() {
		updateLayout();
	}

	/** The canvas repaints every frame (MainCanvas.run), so a change shows on the next frame. */
	public void repaint() {
	}

	// State

	public void setFocusable(boolean b) {
		focusable = b;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	/** False when this node or one of its ancestors is hidden, so focus walks skip it. */
	public boolean isVisible() {
		// Walks every ancestor on each call.
		return visible && (parent == null || parent.isVisible());
	}

	/** Only this node's own flag, ignoring the ancestors. */
	public boolean isShown() {
		return visible;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDimmed() {
		return !enabled;
	}

	public boolean isInactive() {
		return !enabled;
	}

	public boolean isPressed() {
		return pressed;
	}

	/** True after a release that ended a press made on this node (not a drag). */
	public boolean wasPressed() {
		return released;
	}

	/** Focus as the navigator sets it: shows the focus look and scrolls the node into view. */
	public void setFocused(boolean b) {
		setSelected(b);
		if (b) {
			scrollIntoView();
		}
	}

	/** Only the focus look, without scrolling. */
	public void setSelected(boolean b) {
		focused = b;
		updateFocus();
	}

	public boolean isFocused() {
		return focused;
	}

	/** Hook run when the focus state changes. */
	public void updateFocus() {
	}

	// Tree

	public Vector getItems() {
		return items;
	}

	public void add(Node n) {
		items.addElement(n);
		// n is not taken out of a former parent's list; remove it there first.
		n.parent = this;
	}

	public void insert(Node n, int index) {
		// An index out of range appends at the end.
		if (index < 0 || index > items.size()) {
			index = items.size();
		}
		items.insertElementAt(n, index);
		n.parent = this;
	}

	public void remove(Node n) {
		// The parent link is cleared only if this node still owns n, so a node already added
		// elsewhere keeps its new parent.
		if (items.removeElement(n) && n.parent == this) {
			n.parent = null;
		}
	}

	public void removeAll() {
		for (int i = 0; i < items.size(); i++) {
			((Node) items.elementAt(i)).parent = null;
		}
		items.removeAllElements();
	}

	/** Deep search of the nodes below this one by name, nearer levels first within a branch. */
	public Node findItem(String name) {
		for (int i = 0; i < items.size(); i++) {
			Node n = (Node) items.elementAt(i);
			// A child's whole subtree is searched before its next sibling. A null name throws once
			// there is a child.
			if (name.equals(n.name)) {
				return n;
			}
			n = n.findItem(name);
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	public void addItem(Node n) {
		add(n);
	}

	public void clear() {
		removeAll();
	}

	public Node getItem(String name) {
		return findItem(name);
	}

	public Node getSetting(String name) {
		return findItem(name);
	}

	/** True if n is this node or lies below it. */
	public boolean contains(Node n) {
		while (n != null && n != this) {
			n = n.parent;
		}
		return n == this;
	}

	public final int indexOf(Node n) {
		return items.indexOf(n);
	}

	/** The next node in tree order; past the last one it wraps to the root, or gives null. */
	public Node nextItem(boolean wrap) {
		if (!items.isEmpty()) {
			// Pre-order: the first child, else the next sibling of this node or of the nearest
			// ancestor that has one.
			return (Node) items.firstElement();
		}
		Node n = this;
		while (n.parent != null) {
			int i = n.parent.items.indexOf(n);
			if (i >= 0 && i + 1 < n.parent.items.size()) {
				return (Node) n.parent.items.elementAt(i + 1);
			}
			n = n.parent;
		}
		// n is the root here.
		return wrap ? n : null;
	}

	/** The previous node in tree order; before the root it wraps to the last node, or gives null. */
	public Node previousItem(boolean wrap) {
		if (parent == null) {
			return wrap ? last(this) : null;
		}
		int i = parent.items.indexOf(this);
		if (i > 0) {
			// The deepest last descendant of the previous sibling comes just before this node; a
			// first child is preceded by its parent.
			return last((Node) parent.items.elementAt(i - 1));
		}
		return parent;
	}

	private static Node last(Node n) {
		while (!n.items.isEmpty()) {
			n = (Node) n.items.lastElement();
		}
		return n;
	}

	// Scrolling

	/** The nearest ancestor that scrolls its content. */
	protected final Node getViewport() {
		Node p = parent;
		while (p != null && !p.viewport) {
			p = p.parent;
		}
		return p;
	}

	/** The y of this node inside the content of the given ancestor. */
	private int offsetIn(Node ancestor) {
		int oy = y;
		for (Node p = parent; p != null && p != ancestor; p = p.parent) {
			// Each node in between adds its y and takes off its own scroll; the ancestor's own
			// scroll is not applied.
			oy += p.y - p.scrollY;
		}
		return oy;
	}

	/** Sets the scroll offset, kept within the content. */
	public void setScroll(int offset) {
		// contentHeight 500 in height 200 allows 0 to 300; content shorter than the view always
		// gives 0.
		int max = Math.max(0, contentHeight - height);
		scrollY = Math.max(0, Math.min(offset, max));
	}

	public void scrollTo(int offset) {
		setScroll(offset);
	}

	/** Scrolls the nearest viewport so this node shows, its top first if it is taller. */
	public void scrollIntoView() {
		Node v = getViewport();
		if (v == null) {
			return;
		}
		int t = offsetIn(v);
		int b = t + height;
		// Above the view, its top is aligned to the view top. Below, its bottom is aligned to the
		// view bottom, but never past its top.
		if (t < v.scrollY) {
			v.setScroll(t);
		} else if (b > v.scrollY + v.height) {
			v.setScroll(Math.min(t, b - v.height));
		}
		// The outer viewport then brings this viewport into its own view, for nested scroll areas.
		v.scrollIntoView();
	}

	/** Scrolls the viewport one step through a node taller than it; false if nothing is left. */
	protected boolean scrollStep(boolean down) {
		Node v = getViewport();
		if (v == null) {
			return false;
		}
		int t = offsetIn(v);
		// A third of the viewport per step (300 px gives 100), less when the node's hidden edge is
		// nearer.
		int step = v.height / 3;
		if (down && t + height > v.scrollY + v.height) {
			v.setScroll(v.scrollY + Math.min(step, t + height - v.scrollY - v.height));
			return true;
		}
		if (!down && t < v.scrollY) {
			v.setScroll(v.scrollY - Math.min(step, v.scrollY - t));
			return true;
		}
		return false;
	}

	// Input. Each handler calls the next name, so a subclass may override any of them.

	public boolean handleKey(int keyCode, int action) {
		return handleAction(keyCode, action);
	}

	public boolean handleAction(int keyCode, int action) {
		return onKeyPressed(keyCode, action);
	}

	/** Up and down scroll through a node taller than the screen; other keys pass on. */
	public boolean onKeyPressed(int keyCode, int action) {
		// A scroll step consumes the key; at the node's edge the key passes on so the focus can
		// move.
		if (isFocused() && (action == 1 || action == 6) && scrollStep(action == 6)) {
			return false;
		}
		return true;
	}

	public void handlePointer(int px, int py, int type) {
		handleInput(px, py, type);
	}

	public void handleInput(int px, int py, int type) {
		handleAction(px, py, type);
	}

	public void handleAction(int px, int py, int type) {
		onPointerEvent(px, py, type);
	}

	/**
	 * A scrollable viewport scrolls on drags; otherwise the child under the point gets the event
	 * (of a focusable node, only a focusable child, e.g. a message of a chat page). Without such a
	 * child, a press focuses this node and a release on the focused node selects it.
	 */
	public void onPointerEvent(int px, int py, int type) {
		if (type == 1) {
			pressY = py;
			pressed = true;
			dragged = false;
			// A press in the right 8 px of a scrollable viewport starts a scrollbar drag and
			// reaches no child.
			if (viewport && contentHeight > height && px > width - 8) {
				MainScreen.dragHandler = new DragHandler(this);
				return;
			}
		} else if (type == 2 && viewport && contentHeight > height) {
			// Moves of 4 px or less from the press are no drag, so a tap survives small jitter.
			// Once dragging, every move scrolls: the finger up 10 px scrolls down 10.
			if (dragged || Math.abs(py - pressY) > 4) {
				dragged = true;
				setScroll(scrollY + pressY - py);
				pressY = py;
				return;
			}
		} else if (type == 3) {
			// released stays true only for a press ended without a drag.
			released = pressed && !dragged;
			pressed = false;
			if (dragged) {
				dragged = false;
				return;
			}
		}
		// Children lie in content coordinates, so the scroll is added to py.
		Node child = childAt(px, py + scrollY);
		if (child != null && (child.isFocusable() || !isFocusable())) {
			child.handlePointer(px - child.x, py + scrollY - child.y, type);
		} else if (isFocusable() && isEnabled()) {
			if (type == 1 && !isFocused()) {
				MessengerApp.getInstance().getNavigator().setFocus(this);
			} else if (type == 3 && isFocused() && released) {
				// A tap on the focused node takes the same handleKey path as the select key.
				handleKey(-1, 8);
			}
		}
	}

	/** The last visible child containing the point (content coordinates). */
	protected Node childAt(int px, int py) {
		// Searched from the end, so the child painted last, on top, wins.
		for (int i = items.size() - 1; i >= 0; i--) {
			Node n = (Node) items.elementAt(i);
			if (n.visible && px >= n.x && px < n.x + n.width && py >= n.y && py < n.y + n.height) {
				return n;
			}
		}
		return null;
	}

	/** True if the point, in the parent's coordinates, lies on this node. */
	public boolean contains(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	// Painting

	/** Paints the visible children inside this node's box. */
	public void paint(Graphics g) {
		paintItems(g);
	}

	protected final void paintItems(Graphics g) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Children paint at their own x,y, so the origin moves to this node less its scroll.
		g.translate(x, y - scrollY);
		if (viewport) {
			// The visible band in content coordinates is scrollY to scrollY + height; clipRect
			// only narrows the caller's clip.
			g.clipRect(0, scrollY, width, height);
		}
		for (int i = 0; i < items.size(); i++) {
			Node n = (Node) items.elementAt(i);
			// Children wholly outside the visible band are not painted.
			if (n.visible && (!viewport || n.y + n.height > scrollY && n.y < scrollY + height)) {
				n.paint(g);
			}
		}
		// Undoing the translation and the clip leaves siblings painting unaffected.
		g.translate(-x, scrollY - y);
		g.setClip(cx, cy, cw, ch);
	}
}
