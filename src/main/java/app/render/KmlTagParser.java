/*
 * Receives tag callbacks from the library's tag parser and stores the text of an href whose
 * enclosing tags are Link and then Model in linkHref. Only the tag contents callback does any
 * work, and a later matching href overwrites an earlier one.
 */
package app.render;

import com.ixledex.io.ITagParser;

public final class KmlTagParser implements ITagParser {
    public String linkHref;

    @Override
    public final Class[] getAttributeClasses() {
        // EmptyTag has no constants, so no attribute names are declared.
        return new Class[]{KmlTagParser.EmptyTag.class};
    }

    @Override
    public final Enum getTag(String tagName) {
        return KmlTagParser.Tag.fromName(tagName);
    }

    @Override
    public final void parseTag(Enum tag, TagAttributes attributes) {
    }

    @Override
    public final void parseTagContains(Enum tag, TagContains contains) {
        Tag t = (Tag)tag;
        switch (t) {
            case href:
               // Only the href of a Link inside a Model is kept.
               TagAttributes attrs = contains.getAttributes();
               if (attrs.getTagAt(1) == Tag.Link && attrs.getTagAt(2) == Tag.Model) {
                  this.linkHref = contains.decodeString();
               }
               break;
        }

    }

    @Override
    public final void parseTagEnd(Enum tag, TagAttributes attributes) {
    }

    @Override
    public final void parseEnd() {
    }

    enum EmptyTag {
    }

    static enum Tag {
        kml,
        Folder,
        Placemark,
        Model,
        Link,
        href;

        /**
         * valueOf needs the exact, case-sensitive constant name; any failure, including an unknown
         * or null name, is swallowed and gives null.
         */
        static Tag fromName(String name) {
            Tag tag = null;

            try {
                tag = valueOf(name);
            } catch (Throwable t) {
            }
            return tag;
        }
    }
}
