/*
 * Reads and writes a texture library as a tag tree: a texture_library tag with a name attribute,
 * holding texture tags that each carry a name and a nested block of texture parameters. While
 * parsing, the texture_library tag creates the library held in the public field. Each texture tag
 * hands its nested content to a fresh TextureParamRW sub-parser, and the end of that tag moves the
 * parsed parameter into the library. writeTextureLibrary emits the same structure that the parse
 * methods read.
 */
package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.serialize.TextureLibraryIO;
import com.ixledex.serialize.TextureParamRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

public final class TextureLibraryParser implements ITagParser {

  enum TextureTag {
    texture_library,
    texture;

    /**
     * Maps a tag name to its constant. A name that matches no constant yields null instead of
     * throwing, because the exception from valueOf is swallowed.
     */
    public static TextureTag fromString(String name) {
      TextureTag tag = null;
      try {
        tag = TextureTag.valueOf(name);
      } catch (Throwable t) {
        // do nothing
      }

      return tag;
    }
  }

  /**
   * Stays null until a texture_library tag is parsed, and is then filled at the end of each
   * texture tag. Texture tags must therefore come inside a texture_library tag.
   */
  public TextureLibraryIO library;

  public TextureLibraryParser() {

  }

  @Override
  public final Class[] getAttributeClasses() {
    return new Class[] { Serializer.Attrib.class };
  }

  @Override
  public final Enum getTag(String tagName) {
    return TextureTag.fromString(tagName);
  }

  @Override
  public final void parseTag(Enum tag, ITagParser.TagAttributes att) {
    TextureTag tex_tag = (TextureTag) tag;

    switch (tex_tag) {
    case texture_library:
      this.library = new TextureLibraryIO(att.getAttribValue(Serializer.Attrib.name));
      break;
    case texture:
      // Each texture gets its own sub-parser, so the nested parameter tags are read into it.
      // parseTagEnd later fetches it back through the same attributes object.
      TextureParamRW rw = new TextureParamRW();
      att.setSubTagParser(rw);
      break;
    }
  }

  @Override
  public final void parseTagContains(Enum tag, ITagParser.TagContains con) {

  }

  @Override
  public final void parseTagEnd(Enum tag, ITagParser.TagAttributes att) {
    TextureTag tex_tag = (TextureTag) tag;

    switch (tex_tag) {
    case texture_library:
      break;
    case texture:
      String name = att.getAttribValue(Serializer.Attrib.name);
      // The sub-parser installed in parseTag is cast back here. It must still be the
      // TextureParamRW set for this tag, or the cast fails.
      TextureParam param = ((TextureParamRW) att.getSubTagParser()).get();
      this.library.add(new XmlEntry(name, param));
      break;
    }
  }

  @Override
  public final void parseEnd() {

  }

  /**
   * Writes a texture library to the stream as tags.
   *
   * @param os          The {@link java.io.OutputStream} to write to.
   * @param isXml       Passed on to the tag writer.
   * @param model       The {@link TextureLibraryIO} to be written.
   * @param addDefault  Passed on to {@link TextureParamRW#writeTextureParam}.
   * @param skipTarget  Passed on to {@link TextureParamRW#writeTextureParam}.
   */
  public static final void writeTextureLibrary(OutputStream os, boolean isXml,
      TextureLibraryIO model, boolean addDefault, boolean skipTarget) throws IOException {
    // The writes follow the order the parser expects. Each tag's name attribute comes right after
    // its tag, the parameters are nested before endTag closes the texture, and the last endTag
    // closes the library.
    ITagWriter w = ModelLibraryTagParser.createWriter(os, isXml);
    try {
      w.writeTag(TextureTag.texture_library);
      w.writeTagAttribute(Serializer.Attrib.name, model.getName());
      for (XmlEntry ti : model.getEntries()) {
        w.writeTag(TextureTag.texture);
        w.writeTagAttribute(Serializer.Attrib.name, ti.name);
        TextureParamRW.writeTextureParam(w, (TextureParam) ti.value, addDefault, skipTarget);
        w.endTag();
      }
      w.endTag();
    } finally {
      w.close();
    }
  }
}
