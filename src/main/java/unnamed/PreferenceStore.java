/*
 * Keeps settings as a tree of Hashtables whose leaves are strings. The tree is loaded from Storage
 * under the store name at construction and written back as XML by save. Reads take dotted paths
 * that walk nested tables, while writes accept only top-level keys, so nested values enter through
 * putTable. save and load are synchronized on the instance; the getters and setters are not.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PreferenceStore {
   private final Hashtable entries = new Hashtable();
   private final String storeName;

   public PreferenceStore(String id) {
      this.storeName = id;
      this.load();
   }

   // defaultValue is not used; -1 is returned when the value is missing or not a number
   public final int getInt(String path, int defaultValue) {
      // For example, "42" yields 42, while "abc", a missing path or a table at the path yield -1.
      Object value = path != null ? this.lookup(path, this.entries) : null;
      int result = -1;
      if (value != null && !(value instanceof Hashtable)) {
         try {
            result = Integer.parseInt(String.valueOf(value));
         } catch (NumberFormatException e) {
         }
      }

      return result;
   }

   public final void putInt(String path, int value) {
      this.put(path, String.valueOf(value));
   }

   public final void putTable(String path, Hashtable table) {
      this.put(path, table);
   }

   public final Hashtable getTable(String path) {
      // Unlike getInt, the key is looked up only at the top level, without splitting on dots.
      Object table = this.entries.get(path);
      return table instanceof Hashtable ? (Hashtable)table : null;
   }

   private void put(String path, Object value) {
      if (path == null || path.indexOf(".") != -1) {
         throw new IllegalArgumentException("The key cannot be null or contain dots.");
      }

      this.entries.put(path, value);
   }

   private Object lookup(String path, Hashtable h) {
      // Takes the part before the first dot. For "net.port" it reads "net" and, if that is a
      // table, continues with "port" inside it; a value that is not a table ends the walk even if
      // path parts remain.
      String key = path.substring(0, path.indexOf(".") != -1 ? path.indexOf(".") : path.length());
      Object value = h.get(key);
      return value instanceof Hashtable ? this.lookup(path.substring(path.indexOf(".") + 1), (Hashtable)value) : value;
   }

   private synchronized void load() {
      // Entries are cleared first, so a missing record leaves an empty store.
      this.entries.clear();
      byte[] xml;
      if ((xml = Storage.read(this.storeName)) != null) {
         // The bytes are decoded with the platform default charset, matching getBytes in save.
         this.readNode(XmlReader.parse(new InputStreamReader(new ByteArrayInputStream(xml))), this.entries);
      }

   }

   private void readNode(XmlElement node, Hashtable h) {
      Vector elements;
      if ((elements = node.getChildren()) != null) {
         for(int pos = 0; pos < elements.size(); ++pos) {
            XmlElement current = (XmlElement)elements.elementAt(pos);
            Object value = null;
            Vector children = current.getChildren();
            String key = current.getName();
            // An element with children, or without a "value" attribute (an empty table), becomes a
            // nested table; a leaf contributes its "value" attribute.
            if (children != null && !children.isEmpty() || current.getAttribute("value") == null) {
               value = new Hashtable();
               this.readNode(current, (Hashtable)value);
            } else {
               value = current.getAttribute("value");
            }

            h.put(key, value);
         }
      }

   }

   public final synchronized void save() {
      // Each entry becomes a child element named after its key. Tables nest, other values become a
      // "value" attribute, and children follow Hashtable enumeration order.
      XmlElement root = new XmlElement("settings" + this.storeName, null, null);
      root.setAttribute("id", this.storeName);
      this.writeNode(this.entries, root);
      Storage.write(this.storeName, root.toString().getBytes());
   }

   private void writeNode(Hashtable h, XmlElement root) {
      Enumeration ids = h.keys();

      while(ids.hasMoreElements()) {
         String id = (String)ids.nextElement();
         Object o = h.get(id);
         XmlElement key = new XmlElement(id, null, null);
         if (o instanceof Hashtable) {
            this.writeNode((Hashtable)o, key);
         } else {
            key.setAttribute("value", String.valueOf(o));
         }

         root.addChild(key);
      }

   }
}
