// Stand-in for the bypass markdown library (in.uncod.android.bypass): renders markdown into a Spanned
// with org.commonmark doing the parsing. Only what the app calls: new Bypass(Context), markdownToSpannable(String).
package in.uncod.android.bypass;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Block;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;

public class Bypass {
    /**
     * The Context is ignored here; the library's constructor reads its display metrics to size
     * list and code indents.
     */
    public Bypass(Context context) {
    }

    /** Text of the markdown, one block a line, with headings bold and larger, emphasis, code and links as spans. */
    public CharSequence markdownToSpannable(String markdown) {
        final SpannableStringBuilder out = new SpannableStringBuilder();
        Node document = Parser.builder().build().parse(markdown != null ? markdown : "");
        document.accept(new AbstractVisitor() {
            @Override
            public void visit(Text text) {
                out.append(text.getLiteral());
            }

            @Override
            public void visit(Code code) {
                span(code.getLiteral(), new TypefaceSpan("monospace"));
            }

            @Override
            public void visit(FencedCodeBlock block) {
                span(block.getLiteral(), new TypefaceSpan("monospace"));
            }

            @Override
            public void visit(IndentedCodeBlock block) {
                span(block.getLiteral(), new TypefaceSpan("monospace"));
            }

            @Override
            public void visit(SoftLineBreak node) {
                out.append('\n');
            }

            @Override
            public void visit(HardLineBreak node) {
                out.append('\n');
            }

            @Override
            public void visit(Heading heading) {
                block(heading, new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(Math.max(1f, 2f - heading.getLevel() * 0.2f)));
            }

            @Override
            public void visit(StrongEmphasis node) {
                inline(node, new StyleSpan(Typeface.BOLD));
            }

            @Override
            public void visit(Emphasis node) {
                inline(node, new StyleSpan(Typeface.ITALIC));
            }

            @Override
            public void visit(Link link) {
                inline(link, new URLSpan(link.getDestination()));
            }

            @Override
            public void visit(ListItem item) {
                Node list = item.getParent();
                if (list instanceof OrderedList) {
                    int number = ((OrderedList) list).getMarkerStartNumber() != null ? ((OrderedList) list).getMarkerStartNumber() : 1;
                    for (Node n = list.getFirstChild(); n != item; n = n.getNext()) {
                        number++;
                    }
                    out.append(number + ". ");
                } else if (list instanceof BulletList) {
                    out.append("\u2022 ");
                }
                visitChildren(item);
            }

            @Override
            protected void visitChildren(Node parent) {
                super.visitChildren(parent);
                if (parent instanceof Block && !(parent instanceof ListItem) && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
            }

            private void block(Node node, Object... spans) {
                int start = out.length();
                visitChildren(node);
                for (Object s : spans) {
                    out.setSpan(s, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            private void inline(Node node, Object span) {
                int start = out.length();
                super.visitChildren(node);
                out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            private void span(String text, Object span) {
                int start = out.length();
                out.append(text);
                out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        });
        while (out.length() > 0 && out.charAt(out.length() - 1) == '\n') {
            out.delete(out.length() - 1, out.length());
        }
        return out;
    }
}
