/*
 * Evaluates one simple CSS selector component against an element, with the kind byte choosing the
 * test: class, the contains-text family, id, tag name, tag name suffix or tag name prefix. The
 * constructor prepares the value once, cost() gives each kind a weight, matches() tests an
 * element, and toString() prints the selector form. Case handling follows the inherited
 * caseSensitive flag. When that flag is set, case-insensitive lookups and per-document settings
 * from SelectorSupport decide between exact and case-insensitive comparison.
 */
package unnamed;

import java.util.stream.Collector;
import java.util.stream.Stream;

public final class CssEvaluator extends Filter2 {
    /**
     * Kind values, as toString shows: 0 class, 1 containsData, 2 containsOwn, 3 contains, 4
     * containsWholeOwnText, 5 containsWholeText, 6 id, 7 tag, 8 tag suffix, and any other value
     * tag prefix.
     */
    public final byte kind;
    public final String value;

    /**
     * Kinds 2 and 3 pass the text through k22.a into a builder before normalizing, and return
     * early because value is then already assigned. Kind 7 is lowercased only when caseSensitive
     * is off, and every other kind is normalized directly.
     */
    public CssEvaluator(String str, byte b) {
        this.kind = b;
        String o;
        switch (b) {
            case (byte) 2:
                StringBuilder builder2 = k22.b();
                k22.a(str, builder2, false);
                o = k22.k(builder2);
                this.value = DrawableConverter.normalize(o);
                return;
            case (byte) 3:
                StringBuilder builder3 = k22.b();
                k22.a(str, builder3, false);
                o = k22.k(builder3);
                this.value = DrawableConverter.normalize(o);
                return;
            case (byte) 7:
                o = !caseSensitive ? DrawableConverter.lowerCase(str) : str;
                break;
            default:
                o = DrawableConverter.normalize(str);
                break;
        }
        this.value = o;
    }

    /**
     * Stores the value unchanged; the boolean only selects this overload and is not read.
     */
    public CssEvaluator(String str, byte b, boolean z) {
        this.kind = b;
        this.value = str;
    }

    @Override
    public final int cost() {
        switch (this.kind) {
            case (byte) 0:
                return 8;
            case (byte) 3:
            case (byte) 5:
                return 10;
            case (byte) 6:
                return 2;
            case (byte) 7:
                return 1;
            default:
                return super.cost();
        }
    }

    @Override
    public final boolean matches(Candidate candidate, Candidate candidate2) {
        byte b = this.kind;
        String str = this.value;
        boolean z = this.caseSensitive;
        String str2 = "";
        boolean z2;
        switch (b) {
            case (byte) 0:
                // Without case sensitivity the class attribute is compared ignoring case, with a
                // length shortcut. A shorter attribute can't hold the class, and an equal length
                // means the whole attribute must equal the value. Only a longer one is scanned:
                // value "b" against class "a b" (length 3 > 1) goes to hasClass with mode 3.
                if (!z) {
                    boolean z3;
                    if (candidate2.attributeCount() == 0 || str.isEmpty()) {
                        z3 = false;
                    } else {
                        String classes = candidate2.attributes().getIgnoreCase("class");
                        int length = classes.length();
                        int length2 = str.length();
                        if (length < length2) {
                            z3 = false;
                        } else if (length == length2) {
                            z3 = str.equalsIgnoreCase(classes);
                        } else {
                            z3 = SelectorSupport.hasClass(classes, 3, str);
                        }
                    }
                    return z3;
                } else {
                    String[] tokens = SelectorSupport.tokens;
                    if (candidate2.attributeCount() == 0 || str.isEmpty()) {
                        return false;
                    }
                    // With case sensitivity, hasClass receives mode 2 when the applicable settings
                    // have mode 2, otherwise mode 1.
                    boolean ignoresCase = SelectorSupport.ignoresCase(candidate, candidate2);
                    ElementAttributes attributes = candidate2.attributes();
                    String classes = ignoresCase ? attributes.getIgnoreCase("class") : attributes.get("class");
                    // Settings come from the thread-local MatchContext only when its root is this
                    // candidate; otherwise they are read from the candidate, so a context
                    // belonging to another root is ignored.
                    MatchContext context = (MatchContext) SelectorSupport.current.get();
                    DocumentSettings settings;
                    if (context != null && context.root == candidate) {
                        settings = context.settings;
                    } else {
                        settings = candidate.settings();
                    }
                    return SelectorSupport.hasClass(classes, settings != null && settings.mode == 2 ? 2 : 1, str);
                }
            case (byte) 1: {
                StringBuilder builder = k22.b();
                // Collects the element's data through a ChunkWriter2 traversal, then normalizes it
                // before the substring test.
                Checks2.traverse(new ChunkWriter2(builder, (byte) 13), candidate2);
                return DrawableConverter.normalize(k22.k(builder)).contains(str);
            }
            case (byte) 2:
                return DrawableConverter.normalize(candidate2.ownText()).contains(str);
            case (byte) 3:
                return DrawableConverter.normalize(candidate2.text()).contains(str);
            case (byte) 4: {
                // The whole-text kinds join the mapped child nodes with no separator and test the
                // raw joined string, without normalization.
                Stream stream = candidate2.childNodes.stream().map(new ListCreator((byte) 3));
                String[] padding = k22.a;
                return ((String) stream.collect(Collector.of(() -> new TextJoiner(""), new TextJoinerAccumulator(), new TextJoinerCombiner(), new ListCreator((byte) 10), new Collector.Characteristics[0]))).contains(str);
            }
            case (byte) 5: {
                // Same join as above, but over the nodes that MixOrder.streamOf yields for
                // Context2.
                Stream stream = MixOrder.streamOf(candidate2, Context2.class).map(new ListCreator((byte) 3));
                String[] padding = k22.a;
                return ((String) stream.collect(Collector.of(() -> new TextJoiner(""), new TextJoinerAccumulator(), new TextJoinerCombiner(), new ListCreator((byte) 10), new Collector.Characteristics[0]))).contains(str);
            }
            case (byte) 6:
                if (!z) {
                    // When the element has no attributes the id stays the empty string, and an
                    // exact equals against value decides.
                    ElementAttributes attributes = candidate2.attrs;
                    if (attributes != null) {
                        str2 = attributes.getIgnoreCase("id");
                    }
                    z2 = str.equals(str2);
                    return z2;
                } else {
                    // A null id never matches. Otherwise settings mode 2 compares ignoring case,
                    // and any other mode compares exactly.
                    str2 = SelectorSupport.attributeValue(candidate2, "id", SelectorSupport.ignoresCase(candidate, candidate2));
                    if (str2 != null) {
                        MatchContext context = (MatchContext) SelectorSupport.current.get();
                        DocumentSettings settings;
                        if (context != null && context.root == candidate) {
                            settings = context.settings;
                        } else {
                            settings = candidate.settings();
                        }
                        if (settings != null && settings.mode == 2 ? DrawableConverter.equalsIgnoreCase(str2, str) : str2.equals(str)) {
                            return true;
                        }
                    }
                    return false;
                }
            case (byte) 7:
                boolean matched;
                // Case-insensitive tag matching lowercases the value before nameIs; the exact path
                // compares against tag.name as is.
                if (!z) {
                    matched = candidate2.nameIs(str);
                } else if (SelectorSupport.ignoresCase(candidate, candidate2)) {
                    matched = candidate2.nameIs(DrawableConverter.lowerCase(str));
                } else {
                    matched = candidate2.tag.name.equals(str);
                }
                return matched;
            case (byte) 8:
                // Suffix test: the lowercased value is checked against normalName, unless matching
                // is case-sensitive for this document, in which case tag.name is used unchanged.
                if (!z || SelectorSupport.ignoresCase(candidate, candidate2)) {
                    z2 = candidate2.tag.normalName.endsWith(DrawableConverter.lowerCase(str));
                } else {
                    z2 = candidate2.tag.name.endsWith(str);
                }
                return z2;
            default:
                // Prefix test for every remaining kind, following the same case rule as the suffix
                // test.
                if (!z || SelectorSupport.ignoresCase(candidate, candidate2)) {
                    z2 = candidate2.tag.normalName.startsWith(DrawableConverter.lowerCase(str));
                } else {
                    z2 = candidate2.tag.name.startsWith(str);
                }
                return z2;
        }
    }

    /**
     * Renders the selector text; for example kind 6 with value "main" gives "#main", and kind 9
     * with "svg" gives "svg|*".
     */
    public final String toString() {
        switch (this.kind) {
            case (byte) 0:
                return ".".concat(String.valueOf(this.value));
            case (byte) 1:
                return ":containsData(" + this.value + ")";
            case (byte) 2:
                return ":containsOwn(" + this.value + ")";
            case (byte) 3:
                return ":contains(" + this.value + ")";
            case (byte) 4:
                return ":containsWholeOwnText(" + this.value + ")";
            case (byte) 5:
                return ":containsWholeText(" + this.value + ")";
            case (byte) 6:
                return "#".concat(String.valueOf(this.value));
            case (byte) 7:
                return String.valueOf(this.value);
            case (byte) 8:
                return "*|".concat(String.valueOf(this.value));
            default:
                return String.valueOf(this.value).concat("|*");
        }
    }
}
