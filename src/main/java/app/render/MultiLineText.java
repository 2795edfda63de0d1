/*
 * Editable text held as a list of line builders that starts with one empty line. Positions are
 * (line y, column x). Insertion either splits the incoming text into new lines when wordWrap is
 * set or turns newlines into spaces, and it can force lowercase. Ranges are checked before
 * extraction, and lines are joined with '\n'.
 */
package app.render;

import com.ixledex.font.BmfFont;
import com.ixledex.util.Array;

public final class MultiLineText {
  public final Array<StringBuilder> lines = new Array<StringBuilder>();
  public boolean wordWrap = false;
  public boolean lowercase = false;

  public MultiLineText() {
    lines.add(new StringBuilder());
  }

  private final boolean isValidPosition(int line, int x) {
    if(!isValidLine(line))
      return false;
    return isWithinLine(line, x, false);
  }

  /**
   * With greater true, x must be below the length, meaning a character exists there. With greater
   * false, x may equal the length, which is the position after the last character. An invalid line
   * has length -1, so any x fails.
   */
  private final boolean isWithinLine(int line, int x, boolean greater) {
    int length = lineLength(line);
    if(x < 0)
      return false;
    if(greater) {
      if(x >= length)
        return false;
    }
    else {
      if(x > length)
        return false;
    }
    return true;
  }

  /**
   * True when (y, x) is at or after (yStart, xStart), with equal positions counting as in order.
   */
  public static boolean isInOrder(int yStart, int xStart, int y, int x) {
    return (y > yStart) || (y == yStart && x >= xStart);
  }

  public final char charAt(int y, int x) {
    return lines.get(y).charAt(x);
  }

  /**
   * Counts one character for each line break. For example, lines "ab", "" and "c" give 2+1+0+1+1 =
   * 5.
   */
  public final int totalLength() {
    int length = 0;
    for(int i = 0; i != lines.size(); i++) {
      length += lines.get(i).length();
      if(i < lines.size() - 1)
        length++;
    }
    return length;
  }

  public final int lineLength(int line) {
    return !isValidLine(line) ? -1 : lines.get(line).length();
  }

  /**
   * Cuts the tail after x, appends the text, then puts the tail back at the end of the last line
   * written. The return value counts inserted characters, with each new line break counting as
   * one. For example, without wordWrap, "abcd" at x=2 with "X\nY" becomes "abX Ycd" and returns 3.
   */
  public final int insertText(int y, int x, String text) {
    if(lowercase)
      text = text.toLowerCase();
    StringBuilder line = lines.get(y);
    String lineRest = null;
    int rest = line.length();
    if(x < rest) {
      lineRest = line.substring(x);
      line.delete(x, rest);
    }
    int c = 0;
    if(wordWrap) {
      // This local list shadows the field, which is why the field is reached through this.lines
      // below.
      Array<String> lines = new Array<String>();
      BmfFont.splitLines(lines, text, true);
      int lineCount = lines.size();
      int addedLines = 0;
      for(int i = 0; i < lineCount; i++) {
        if(i != 0) {
          addedLines++;
          line = new StringBuilder();
          // New lines go in right after line y, in order, so the existing lines below shift down.
          this.lines.add(y + addedLines, line);
          c++;
        }
        String appendedLine = lines.get(i);
        line.append(appendedLine);
        c += appendedLine.length();
      }
    }
    else {
      if(text.contains("\n"))
        text = text.replace('\n', ' ');
      line.append(text);
      c += text.length();
    }
    if(lineRest != null)
      line.append(lineRest);
    return c;
  }

  /**
   * Returns null for an invalid or reversed range. The end column is exclusive, and the lines in
   * between are copied whole.
   */
  public final String getTextRange(int startY, int startX, int y, int x) {
    if(!isValidRange(startY, startX, y, x))
      return null;
    StringBuilder line = lines.get(startY);
    if(startY != y) {
      StringBuilder text = new StringBuilder();
      text.append(line.substring(startX, line.length()));
      for(int i = startY + 1; i < y; i++) {
        text.append('\n');
        text.append(lines.get(i));
      }
      line = lines.get(y);
      text.append('\n');
      text.append(line.substring(0, x));
      return text.toString();
    }
    return line.substring(startX, x);
  }

  public final boolean isValidLine(int line) {
    return line >= 0 && line < lines.size();
  }

  public final boolean isValidRange(int startY, int startX, int y, int x) {
    if(y < startY || (y == startY && x < startX))
      return false;
    if(!isValidPosition(startY, startX))
      return false;
    if(!isValidPosition(y, x))
      return false;
    return true;
  }

  /**
   * Returns '\0' wherever no character exists, including at x equal to the line length.
   */
  public final char charOrNul(int y, int x) {
    if(isValidLine(y) && isWithinLine(y, x, true))
      return charAt(y, x);
    return '\0';
  }

  @Override
  public final String toString() {
    StringBuilder text = new StringBuilder(totalLength() + lines.size() - 1);
    for(int i = 0; i != lines.size(); i++) {
      text.append(lines.get(i));
      if(i < lines.size() - 1)
        text.append('\n');
    }
    return text.toString();
  }
}
