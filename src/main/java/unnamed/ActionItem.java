/*
 * A focusable text item that wraps its rich text to the available width, can add a prefix and a
 * right-aligned icon, and turns an action into event 1 carrying its text. layout builds two token
 * forms: wrappedLines, one entry per wrapped line and cut to maxLines, and displayLines, which
 * squeezes prefix and text onto one line when the text wraps. The fixedHeightEnabled flag chooses
 * which form updateFocus, paint and the height setters use. Height is the chosen form's height
 * plus 3, unless a fixed height is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Resources;

public class ActionItem extends Form {
   private final Resources renderer;
   private String text;
   private int foreground = 0;
   private int background = 16777215;
   /**
    * -1 means no focus color, which turns off the offset copy that paint draws.
    */
   private int focusColor = -1;
   private int maxLines = -1;
   /**
    * -1 means the height follows the laid-out lines. Any other value is used as the height and
    * also moves the text down by half of it in paint.
    */
   private int fixedHeight = -1;
   private boolean fixedHeightEnabled = false;
   private boolean autoSize = false;
   private boolean centered = false;
   private int highlight = 0;
   /**
    * Set by layout: the available content width when the text wraps, or the one-line width plus
    * margin and icon allowance otherwise; getPreferredWidth reads it.
    */
   private int contentHeight;
   protected int leftMargin = 0;
   protected int fontIndex = 0;
   protected Network style;
   private Paintable icon;
   private String prefix = "";
   protected Object[][] displayLines;
   protected Object[][] wrappedLines;
   protected int displayHeight;
   protected int wrappedHeight;
   private boolean plain;

   public ActionItem(String text, String name, DisplayContext context) {
      this(text, name, context, Network.DEFAULT);
   }

   public ActionItem(String text, String name, DisplayContext context, Network style) {
      super(text, context);
      this.text = name;
      this.setAppearance(3);
      this.paddingLeft = 8;
      this.renderer = Resources.getInstance();
      this.style = style;
   }

   public void setWidth(int newWidth) {
      int oldWidth = this.width;
      super.setWidth(newWidth);
      // Layout is redone only when the width really changes, but the height is recomputed on every
      // call.
      if (oldWidth != newWidth) {
         this.layout();
         if (this.isFocused()) {
            this.updateFocus();
         }
      }

      if (this.fixedHeight == -1) {
         this.setHeight((this.fixedHeightEnabled ? this.displayHeight : this.wrappedHeight) + 3);
      } else {
         this.setHeight(this.fixedHeight);
      }

   }

   public final void setAppearance(int size) {
      super.setAppearance(size);
      // Appearance 6 gets a fixed height of the first font's height plus 4, which also switches to
      // the one-line display form.
      if (size == 6) {
         this.setFixedHeight(fonts[0].getHeight() + 4);
      }

   }

   public final void setMaxLines(int maxLines) {
      this.maxLines = maxLines;
   }

   public final void setTextAndStyle(String text, Network style) {
      this.style = null == style ? Network.DEFAULT : style;
      this.setText(text);
   }

   public final void setText(String text) {
      this.text = text;
      this.layout();
      if (this.fixedHeight == -1) {
         this.setHeight((this.fixedHeightEnabled ? this.displayHeight : this.wrappedHeight) + 3);
      } else {
         this.setHeight(this.fixedHeight);
      }

      this.updateFocus();
   }

   public final void setIcon(Paintable icon) {
      this.icon = icon;
      this.layout();
      this.updateFocus();
   }

   protected void layout() {
      // An icon reserves its width plus 7 pixels of the line width.
      int iw = null != this.icon ? this.icon.getWidth() + 7 : 0;
      String[] l = this.renderer.wrap(this.prefix + this.text, this.contentWidth - this.leftMargin - iw, this.style, this.fontIndex);
      String ll;
      // When a limit is set and exceeded, only the first maxLines lines stay, and the last one
      // loses its final 4 characters to "...": "Hello world" becomes "Hello w...". A last line of
      // 4 or fewer characters is kept whole.
      if (-1 != this.maxLines && this.maxLines < l.length) {
         String[] tmp = new String[this.maxLines];
         System.arraycopy(l, 0, tmp, 0, tmp.length);
         l = tmp;
         int idx = tmp[l.length - 1].length();
         if ((idx -= 4) > 0) {
            l[l.length - 1] = l[l.length - 1].substring(0, idx) + "...";
         }
      }

      this.wrappedLines = new Object[l.length][];
      this.wrappedHeight = 0;

      int i;
      for(i = 0; i < l.length; ++i) {
         this.wrappedLines[i] = (new RichText(l[i], this.style)).toTokens(true);
         this.wrappedHeight += this.renderer.getLineHeight(this.wrappedLines[i], this.fontIndex);
      }

      if (1 < l.length) {
         // The one-line form also gives up the font indent and the prefix width. fitTokens fits
         // the bare text into what remains, and the prefix tokens are copied in front of it.
         int wrappedWidth = this.contentWidth - this.leftMargin - Resources.INDENTS[this.fontIndex] - this.renderer.getTextWidth(this.prefix, this.style, this.fontIndex) - iw;
         ll = this.text;
         this.renderer.wrap(ll, wrappedWidth, this.style, this.fontIndex);
         Object[] toWrap = RichText.fitTokens(this.fontIndex, this.renderer, wrappedWidth, ll, this.style);
         this.displayLines = new Object[1][];
         Object[] prefixedLine = (new RichText(this.prefix, this.style)).toTokens(false);
         this.displayLines[0] = new Object[prefixedLine.length + toWrap.length];
         System.arraycopy(prefixedLine, 0, this.displayLines[0], 0, prefixedLine.length);
         System.arraycopy(toWrap, 0, this.displayLines[0], prefixedLine.length, toWrap.length);
         this.displayHeight = this.renderer.getLineHeight(this.displayLines[0], this.fontIndex);
         // An icon never lets the line be shorter than the icon.
         if (null != this.icon) {
            this.displayHeight = Math.max(this.icon.getHeight(), this.displayHeight);
         }

         this.contentHeight = this.contentWidth;
      } else {
         if (null != this.icon) {
            this.wrappedHeight = Math.max(this.icon.getHeight(), this.wrappedHeight);
         }

         this.displayLines = this.wrappedLines;
         this.displayHeight = this.wrappedHeight;
         // For a single line both forms share one array.
         this.contentHeight = this.renderer.getLineWidth(this.displayLines[0], this.fontIndex) + this.leftMargin + iw;
      }

   }

   public void updateFocus() {
      super.updateFocus();
      int focus = this.isFocused() ? 1 : 0;
      Object[] line;
      int j;
      // Focus is pushed as 1 or 0 into every focusable token of the form that paint will use.
      if (this.fixedHeightEnabled && null != this.displayLines) {
         line = this.displayLines[0];

         for(j = 0; j < line.length; ++j) {
            if (line[j] instanceof Focusable) {
               ((Focusable)line[j]).setFocused(focus);
            }
         }
      } else if (null != this.wrappedLines) {
         label63:
         for(int i = 0; i < this.wrappedLines.length; ++i) {
            line = this.wrappedLines[i];
            j = 0;

            while(true) {
               if (j >= line.length) {
                  continue label63;
               }

               if (line[j] instanceof Focusable) {
                  ((Focusable)line[j]).setFocused(focus);
               }

               ++j;
            }
         }
      }

      // The icon follows focus too, except on items of kind 4, and must then implement Focusable.
      if (null != this.icon && 4 != this.kind) {
         ((Focusable)this.icon).setFocused(focus);
      }

   }

   public void handleInput(int code, int param, int type) {
      // An enabled item of kind 14 takes a type 3 input as focus and action at once.
      if (14 == this.kind && this.isEnabled()) {
         if (3 == type) {
            MessengerApp.getInstance().getNavigator().setFocus(this);
            this.handleAction(-1, 8);
         }
      } else if (3 == type || 1 == type && (5 == this.kind || 6 == this.kind)) {
         if (!this.isFocused() && this.isEnabled()) {
            MessengerApp.getInstance().getNavigator().setFocus(this);
         } else if (3 == type && this.isFocused()) {
            this.handleAction(-1, 8);
         } else if (1 == type && (5 == this.kind || 6 == this.kind)) {
            this.context.handleEvent(new Event(this, 1, null));
         }
      }

   }

   public boolean handleAction(int c, int t) {
      // Action type 8 with a context becomes event 1 carrying the text and returns false; other
      // actions go to Form.
      if (8 == t && null != this.context) {
         this.context.handleEvent(new Event(this, 1, this.text));
         return false;
      } else {
         return super.handleAction(c, t);
      }
   }

   public void paint(Graphics g) {
      super.paint(g);
      int fore = this.foreground;
      // Text color is the foreground when the item is dimmed, or unfocused without highlight. It
      // is a fixed color for highlight 1 and another fixed color for focused or plain kind 6.
      // Other focused or plain items use the background color.
      if (this.isDimmed()) {
         this.renderer.setColor(this.foreground);
      } else {
         if (!this.isFocused() && !this.plain) {
            if (1 == this.highlight) {
               fore = 10357519;
            } else {
               fore = this.foreground;
            }
         } else if (6 == this.kind) {
            fore = 2731495;
         } else {
            fore = this.background;
         }

         this.renderer.setColor(fore);
      }

      int y = this.y + this.paddingTop;
      if (-1 != this.fixedHeight) {
         // With a fixed height the text starts half that height lower, and drawLine is told that a
         // fixed height is in use.
         y += this.fixedHeight / 2;
      }

      Object[][] lines = null;
      if (this.fixedHeightEnabled) {
         lines = this.displayLines;
      } else {
         lines = this.wrappedLines;
      }

      if (null != lines) {
         boolean highlightOffset = false;

         for(int i = 0; i < lines.length; ++i) {
            int lineHeight;
            // When a focus color is set and the text uses the foreground, each line is first drawn
            // in the focus color, then drawn again in the text color one pixel right and one pixel
            // lower. Each such line adds one pixel to y for the lines below.
            if (-1 != this.focusColor && fore == this.foreground) {
               this.renderer.setColor(this.focusColor);
               if (6 == this.kind && this.centered) {
                  // Centered kind 6 items center on x plus half of padding plus width, ignoring
                  // leftMargin; other centered items center in the content area after the margin.
                  this.renderer.drawLine(g, lines[i], this.x + (this.paddingLeft + this.contentWidth) / 2, y, this.centered, -1 != this.fixedHeight, this.fontIndex);
               } else if (this.centered) {
                  this.renderer.drawLine(g, lines[i], this.x + this.paddingLeft + this.leftMargin + (this.contentWidth >> 1), y, this.centered, -1 != this.fixedHeight, this.fontIndex);
               } else {
                  this.renderer.drawLine(g, lines[i], this.x + this.paddingLeft + this.leftMargin, y, this.centered, -1 != this.fixedHeight, this.fontIndex);
               }

               this.renderer.setColor(fore);
               ++y;
               highlightOffset = true;
            }

            if (6 == this.kind && this.centered) {
               lineHeight = this.renderer.drawLine(g, lines[i], this.x + (this.paddingLeft + this.contentWidth) / 2 + (highlightOffset ? 1 : 0), y, this.centered, -1 != this.fixedHeight, this.fontIndex);
            } else if (this.centered) {
               lineHeight = this.renderer.drawLine(g, lines[i], this.x + this.paddingLeft + this.leftMargin + (this.contentWidth >> 1) + (highlightOffset ? 1 : 0), y, this.centered, -1 != this.fixedHeight, this.fontIndex);
            } else {
               lineHeight = this.renderer.drawLine(g, lines[i], this.x + this.paddingLeft + this.leftMargin + (highlightOffset ? 1 : 0), y, this.centered, -1 != this.fixedHeight, this.fontIndex);
            }

            y += lineHeight;
         }
      }

      if (null != this.icon) {
         // The icon sits 2 pixels inside the right edge of the content and is centered vertically;
         // anchor 20 is TOP|LEFT in MIDP Graphics.
         this.icon.paint(g, this.x + this.paddingLeft + this.contentWidth - this.icon.getWidth() - 2, this.y + this.paddingTop + (this.height - this.icon.getHeight() >> 1), 20);
      }

   }

   public final String getText() {
      return this.text;
   }

   public final void setPrefix(String prefix) {
      // Prefix, margin and font take effect only at the next layout, which setText, setIcon or a
      // width change runs.
      this.prefix = prefix;
   }

   public final int getForeground() {
      return this.foreground;
   }

   public final void setForeground(int foreground) {
      this.foreground = foreground;
   }

   public final int getBackground() {
      return this.background;
   }

   public final void setBackground(int background) {
      this.background = background;
   }

   public final void setLeftMargin(int leftMargin) {
      this.leftMargin = leftMargin;
   }

   public final void setFixedHeightEnabled(boolean fixedHeightEnabled) {
      this.fixedHeightEnabled = fixedHeightEnabled;
   }

   public final boolean isCentered() {
      return this.centered;
   }

   public final void setCentered(boolean centered) {
      this.centered = centered;
   }

   public final int getHighlight() {
      return this.highlight;
   }

   public final void setHighlight(int highlight) {
      this.highlight = highlight;
   }

   public final void setFixedHeight(int fixedHeight) {
      // Setting a fixed height also switches to the one-line display form.
      this.fixedHeight = fixedHeight;
      this.fixedHeightEnabled = true;
   }

   public final void setFontIndex(int fontIndex) {
      this.fontIndex = fontIndex;
   }

   public final int getContentHeight() {
      return this.contentHeight;
   }

   public final void setFocusColor(int focusColor) {
      this.focusColor = focusColor;
   }

   public final void setPlain(boolean plain) {
      this.plain = plain;
   }

   /**
    * The width of the text on one line with its margin, icon and padding, or the whole width when
    * it wraps.
    */
   public int getPreferredWidth() {
      // One wrapped line gives contentHeight plus the left padding on both sides, for example 60 +
      // 2*8 = 76 with the default padding. More lines, or no layout yet, give the full width.
      return null != this.wrappedLines && this.wrappedLines.length == 1 ? this.contentHeight + 2 * this.paddingLeft : this.width;
   }
}
