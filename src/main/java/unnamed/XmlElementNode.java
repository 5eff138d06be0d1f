/*
 * Element node whose reset, also run by recycle, drops its attributes. Its toString prints only
 * the opening tag, for example "<br/>" for a self-closing br with no attributes, or the tag name
 * followed by the attributes text otherwise.
 */
package unnamed;

public final class XmlElementNode extends XmlNodeBase {

    public XmlElementNode(int type, XmlContext mContents) {
        super(type, mContents);
    }

    @Override
    public final void recycle() {
        this.reset();
    }

    @Override
    public final XmlNodeBase reset() {
        super.reset();
        attributes = null;
        return this;
    }

    @Override
    public final String toString() {
        String s = selfClosing ? "/>" : ">";
        if (attributes == null || attributes.size() <= 0) {
            return "<" + this.tagName() + s;
        }
        return "<" + this.tagName() + " " + attributes.toString() + s;
    }
}
