package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatTextView extends Widget {
    private int lineCount = 1;
    private Font normalFont = MainCanvas.defaultFont, underlineFont = MainCanvas.defaultFont;
    private int lineHeight;
    private Vector items = new Vector();
    private Vector links = new Vector();
    private int scrollOffset = 0;
    private TextSegment focusedLink;
    private int linkIndex = -1;
    private Point cursor = new Point(0, 0);

    public ChatTextView(Container owner) {
        super(owner);
        padding = 4;
    }

    protected final void setSize(int width, int height) {
        synchronized (this.lock) {
            this.width = width;
            this.normalFont = Font.getFont(this.normalFont.getFace(),
                    this.normalFont.getStyle(), MainCanvas.defaultFont.getSize());
            this.underlineFont = Font.getFont(this.underlineFont.getFace(),
                    this.underlineFont.getStyle() | Font.STYLE_UNDERLINED, MainCanvas.defaultFont.getSize());
            this.lineHeight = this.underlineFont.getHeight();
            layoutItems();
            updateHeight();
            this.laidOut = true;
        }
    }

    private boolean updateHeight() {
        synchronized (this.lock) {
            this.normalFont = Font.getFont(this.normalFont.getFace(),
                    this.normalFont.getStyle(), MainCanvas.defaultFont.getSize());
            this.underlineFont = Font.getFont(this.underlineFont.getFace(),
                    this.underlineFont.getStyle() | Font.STYLE_UNDERLINED, MainCanvas.defaultFont.getSize());
            this.lineHeight = this.underlineFont.getHeight();
            int oldHeight = this.height;

            // too narrow to lay out any text
            if (this.width <= 16) {
                return false;
            }

            int totalHeight = (this.lineCount * this.lineHeight) + 2 * this.margin;

            this.height = totalHeight;
            if (this.height < 0) {
                this.height = 0;
            }

            if (this.width < 0) {
                this.width = 0;
            }

            return oldHeight != this.height;
        }
    }

    private void layoutItems() {
        this.lineCount = 1;

        if (this.width < 16) {
            return;
        }

        Point pos = new Point(0, 0);

        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.elementAt(i) instanceof TextSegment) {
                TextSegment segment = (TextSegment) this.items.elementAt(i);
                segment.y = (this.lineCount - 1) * this.lineHeight;
                segment.x = pos.x;
                layoutText(segment, pos, segment.isLink ? this.underlineFont : this.normalFont);
                segment.bottom = this.lineCount * this.lineHeight;
            } else if (this.items.elementAt(i) instanceof ImageSegment) {
                ImageSegment segment = (ImageSegment) this.items.elementAt(i);
                segment.y = (this.lineCount - 1) * this.lineHeight;
                segment.x = pos.x;
                layoutImage(segment, pos);
            }
        }

        this.cursor = pos;
    }

    // Wraps the text in place: '\u0000' marks a space turned into a line break, '\u0001' an inserted break.
    private void layoutText(TextSegment segment, Point pos, Font font) {
        if (this.width < 16) {
            return;
        }

        StringBuffer text = segment.text;
        segment.y = (this.lineCount - 1) * this.lineHeight;
        segment.x = pos.x;
        int wordStart = -1;
        int lineWidth = pos.x + (padding << 1);
        int i = 0;

        while (i < text.length()) {
            char curChar = text.charAt(i);

            if (curChar == '\u0000') {
                text.setCharAt(i, ' ');
                curChar = ' ';
            } else if (curChar == '\u0001') {
                text.deleteCharAt(i);
                curChar = text.charAt(i);
            }

            if (curChar == ' ') {
                wordStart = i;
            } else if (curChar == '\n') {
                wordStart = -1;
                pos.x = 0;
                this.lineCount++;
                lineWidth = (padding << 1);
                i++;
                continue;
            }

            lineWidth += font.charWidth(curChar);

            if (lineWidth > this.width) {
                if (wordStart == -1) {
                    if (pos.x != 0) {
                        text.insert(0, '\u0001');
                        i = 0;
                    } else {
                        text.insert(i, '\u0001');
                    }
                } else {
                    text.setCharAt(wordStart, '\u0000');
                    i = wordStart;
                }

                lineWidth = (padding << 1);
                wordStart = -1;
                pos.x = 0;
                this.lineCount++;
            }

            i++;
        }

        pos.x = lineWidth - (padding << 1);
    }

    private void layoutImage(ImageSegment segment, Point pos) {
        Image img = segment.image;

        if (pos.x + img.getWidth() + (padding << 1) > this.width) {
            this.lineCount++;
            pos.x = 0;
        }

        segment.y = (this.lineCount - 1) * this.lineHeight;
        segment.x = pos.x;
        pos.x += img.getWidth() + 1;
    }

    public final void paint(Graphics graphics, boolean fullRepaint) {
        if (!this.laidOut) {
            return;
        }

        synchronized (this.lock) {
            int clipTop = graphics.getClipY();
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            Point pos = new Point(0, this.top + this.margin);

            for (int i = 0; i < this.items.size() && pos.y <= clipBottom; i++) {
                if (this.items.elementAt(i) instanceof TextSegment) {
                    TextSegment segment = (TextSegment) this.items.elementAt(i);

                    if ((this.top + segment.bottom >= clipTop) && (this.top
                            + segment.y < clipBottom)) {
                        pos.x = segment.x;
                        pos.y = this.top + this.margin + segment.y;

                        Font font = segment.isLink ? this.underlineFont : this.normalFont;
                        graphics.setFont(font);

                        StringBuffer text = segment.text;
                        int runStart = 0;
                        clipBottom = graphics.getClipY() + graphics.getClipHeight();
                        int j = 0;

                        while (j < text.length()) {
                            if ((text.charAt(j) == '\n') || (text.charAt(j) == '\u0000') || (text.charAt(j) == '\u0001')) {
                                char[] chars = new char[j - runStart];
                                text.getChars(runStart, j, chars, 0);

                                if (pos.y >= clipBottom) {
                                    break;
                                }

                                if ((segment == this.focusedLink) && this.focused) {
                                    graphics.setColor(Theme.highlightColor);
                                    graphics.fillRect(this.left + pos.x + (padding), pos.y,
                                            font.charsWidth(chars, 0, chars.length),
                                            this.lineHeight);
                                }

                                graphics.setColor(segment.isLink ? Theme.linkColor
                                        : ((segment.color > 0) ? segment.color : Theme.textColor));
                                graphics.drawChars(chars, 0, chars.length,
                                        this.left + pos.x + (padding),
                                        pos.y + this.lineHeight,
                                        Graphics.LEFT | Graphics.BOTTOM);
                                pos.y += this.lineHeight;
                                pos.x = 0;
                                runStart = j + 1;
                            }

                            j++;
                        }

                        if (runStart < text.length()) {
                            char[] chars = new char[text.length() - runStart];
                            text.getChars(runStart, text.length(), chars, 0);

                            if (pos.y < clipBottom) {
                                if ((segment == this.focusedLink) && this.focused) {
                                    graphics.setColor(Theme.highlightColor);
                                    graphics.fillRect(this.left + pos.x + (padding), pos.y,
                                            font.charsWidth(chars, 0, chars.length),
                                            this.lineHeight);
                                }

                                graphics.setColor(segment.isLink ? Theme.linkColor
                                        : ((segment.color > 0) ? segment.color : Theme.textColor));
                                graphics.drawChars(chars, 0, chars.length,
                                        this.left + pos.x + (padding),
                                        pos.y + this.lineHeight,
                                        Graphics.LEFT | Graphics.BOTTOM);
                            }

                            pos.x += font.charsWidth(chars, 0, chars.length);
                        }
                    }
                } else if (this.items.elementAt(i) instanceof ImageSegment) {
                    ImageSegment img = (ImageSegment) this.items.elementAt(i);

                    if ((this.top + img.y + img.image.getHeight() >= clipTop) && ((this.top + img.y
                            < clipBottom))) {
                        pos.x = img.x;
                        pos.y = this.top + this.margin + img.y;

                        Image bitmap = img.image;
                        graphics.drawImage(bitmap, this.left + pos.x + (padding),
                                pos.y + (this.lineHeight / 2),
                                Graphics.LEFT | Graphics.VCENTER);
                        pos.x += bitmap.getWidth() + 1;
                    }
                }
            }
        }
    }

    protected final boolean handleKey(int keyCode) {
        if ((this.keyHandler != null) && this.keyHandler.consumeKey(keyCode)) {
            return true;
        }

        if ((keyCode != -1) && (keyCode != -38)) {
            if ((keyCode == -2) || (keyCode == -39)) {
                if (this.linkIndex >= this.links.size() - 1) {
                    return false;
                }

                TextSegment next = (TextSegment) this.links.elementAt(this.linkIndex + 1);

                if ((this.top + next.y) < (this.top + this.height)) {
                    this.linkIndex++;
                    this.focusedLink = next;
                    DefaultScreen.repaint();

                    return true;
                }
            } else if ((keyCode == -5) || (keyCode == -42)) {
                if (this.focusedLink != null) {
                    StringBuffer url = new StringBuffer(this.focusedLink.text.toString());
                    int i = 0;

                    while (i < url.length()) {
                        if ((url.charAt(i) == '\u0000') || (url.charAt(i) == '\u0001')) {
                            url.deleteCharAt(i);
                        } else {
                            i++;
                        }
                    }

                    String goUrl = url.toString();

                    if (!goUrl.startsWith("http://") && !goUrl.startsWith("https://")) {
                        goUrl = "http://" + goUrl;
                    }

                    Widget.screenManager.openUrl(goUrl);
                }

                return false;
            }
        } else {
            if (this.linkIndex <= 0) {
                return false;
            }

            TextSegment prev = (TextSegment) this.links.elementAt(this.linkIndex - 1);

            if ((this.top + prev.y) >= this.top) {
                this.linkIndex--;
                this.focusedLink = prev;
                DefaultScreen.repaint();

                return true;
            }
        }

        return false;
    }

    protected final boolean handleKeyRepeat(int keyCode) {
        return false;
    }

    public final void appendText(String text) {
        appendColoredText(text, Theme.textColor);
    }

    public final void appendColoredText(String text, int color) {
        synchronized (this.lock) {
            while (text.length() > 0) {
                int firstLinkIndex = text.indexOf("http://");
                int otherLinkIndex = text.indexOf("https://");

                if ((otherLinkIndex != -1) && ((firstLinkIndex == -1) || (otherLinkIndex < firstLinkIndex))) {
                    firstLinkIndex = otherLinkIndex;
                }

                otherLinkIndex = text.indexOf("www.");

                if ((otherLinkIndex != -1) && ((firstLinkIndex == -1) || (otherLinkIndex < firstLinkIndex))) {
                    firstLinkIndex = otherLinkIndex;
                }

                if (firstLinkIndex == -1) {
                    break;
                }

                addSegment(text.substring(0, firstLinkIndex), color, false);
                String url = text.substring(firstLinkIndex);
                // the link ends at the first space or line break
                int endOfUrl = url.indexOf(' ');
                int breakPos = url.indexOf('\r');

                if ((breakPos >= 0) && ((endOfUrl < 0) || (breakPos < endOfUrl))) {
                    endOfUrl = breakPos;
                }

                breakPos = url.indexOf('\n');

                if ((breakPos >= 0) && ((endOfUrl < 0) || (breakPos < endOfUrl))) {
                    endOfUrl = breakPos;
                }

                if (endOfUrl == -1) {
                    endOfUrl = url.length();
                }

                addSegment(url.substring(0, endOfUrl), -1, true);

                if (endOfUrl != url.length()) {
                    text = url.substring(endOfUrl);
                } else {
                    text = "";
                }
            }

            if (text.length() > 0) {
                addSegment(text, color, false);
            }

            updateHeight();
        }

        if (this.laidOut) {
            DefaultScreen.relayout();
            DefaultScreen.repaint();
        }
    }

    private void addSegment(String text, int color, boolean isLink) {
        text = text.replace('\r', '\n');

        StringBuffer buffer = new StringBuffer(text);
        TextSegment newSegment = new TextSegment(this);

        if (isLink) {
            this.focusedLink = newSegment;
            this.linkIndex++;
        }

        newSegment.text = buffer;
        newSegment.isLink = isLink;
        newSegment.color = color;
        this.items.addElement(newSegment);

        if (isLink) {
            this.links.addElement(newSegment);
        }

        if (this.laidOut) {
            layoutText(newSegment, this.cursor, isLink ? this.underlineFont : this.normalFont);
            newSegment.bottom = this.lineCount * this.lineHeight;
        }
    }

    public final void addImage(Image img) {
        synchronized (this.lock) {
            ImageSegment newImage = new ImageSegment(this);
            newImage.image = img;
            this.items.addElement(newImage);

            if (this.laidOut) {
                layoutImage(newImage, this.cursor);
            }
        }

        if (this.laidOut) {
            if (updateHeight()) {
                DefaultScreen.relayout();
            }

            DefaultScreen.repaint();
        }
    }

    public final void setText(String text) {
        synchronized (this.lock) {
            this.items.removeAllElements();
            this.links.removeAllElements();
            this.linkIndex = -1;
            this.focusedLink = null;

            TextSegment textSegment = new TextSegment(this);
            textSegment.text = new StringBuffer(text);
            this.items.addElement(textSegment);

            if (this.laidOut) {
                layoutItems();
            }
        }

        if (this.laidOut) {
            if (updateHeight()) {
                DefaultScreen.relayout();
            }

            DefaultScreen.repaint();
        }
    }

    public final void setLineHeight(int height) {
        synchronized (this.lock) {
            this.lineHeight = height;
            layoutItems();
        }

        if (this.laidOut) {
            if (updateHeight()) {
                DefaultScreen.relayout();
            }

            DefaultScreen.repaint();
        }
    }

    public final int getLineHeight() {
        return this.lineHeight;
    }

    public final void setFont(Font font) {
        synchronized (this.lock) {
            this.normalFont = Font.getFont(font.getFace(), font.getStyle(),
                    MainCanvas.defaultFont.getSize());
            this.underlineFont = Font.getFont(font.getFace(),
                    font.getStyle() | Font.STYLE_UNDERLINED,
                    MainCanvas.defaultFont.getSize());
            this.lineHeight = this.underlineFont.getHeight();
            layoutItems();
        }

        if (this.laidOut) {
            if (updateHeight()) {
                DefaultScreen.relayout();
            }

            DefaultScreen.repaint();
        }
    }

    public final boolean isEmpty() {
        if (this.items.size() == 0) {
            return true;
        }

        return false;
    }

    public final String getText() {
        StringBuffer text = new StringBuffer();

        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.elementAt(i) instanceof TextSegment) {
                TextSegment segment = (TextSegment) this.items.elementAt(i);

                for (int j = 0; j < segment.text.length(); j++) {
                    if (segment.text.charAt(j) == '\u0000') {
                        text.append(' ');
                    } else if (segment.text.charAt(j) == '\u0001') {
                        continue;
                    } else {
                        text.append(segment.text.charAt(j));
                    }
                }
            }
        }

        return text.toString();
    }
}
