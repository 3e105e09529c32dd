/*
 * Converts a Markdown string into a SpannableStringBuilder in one walk over the commonmark tree. A
 * single SpanWriter visitor appends to one shared builder, which is its only state. Block visitors
 * call startBlock first, so the separator is written before the block's text. Wrapping visitors
 * record the builder length, visit their children, then span from that offset to the new end, so
 * an outer span is set after the inner spans it covers. The caller gets back the same builder,
 * with any trailing line breaks cut off.
 */
package in.uncod.android.bypass;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import in.uncod.android.bypass.style.HorizontalLineSpan;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

/**
 * Renders Markdown to styled text. The parsing is done by commonmark; its tree is written out
 * here as text with spans: headers larger and bold, emphasis italic or bold, code monospace,
 * links as URL spans, list items with a bullet or number, block quotes with a quote bar and a
 * horizontal rule as a HorizontalLineSpan. Blocks are separated by a blank line, items of a tight
 * list by a line break, and trailing line breaks are dropped.
 */
public class Bypass {

    /**
     * Relative text sizes indexed by heading level minus one: level 1 is drawn at 1.5 times the
     * surrounding size and level 6 at the normal size.
     */
    private static final float[] HEADER_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1.0f};
    /**
     * Marker written before each item of a bullet list, followed by a space.
     */
    private static final String UNORDERED_LIST_ITEM = "\u2022";

    /**
     * One parser built with default options and reused for every conversion made by this instance.
     */
    private final Parser parser = Parser.builder().build();
    private final int listItemIndent;
    private final int blockQuoteIndent;
    private final int codeBlockIndent;
    private final int hruleSize;
    private final int hruleTopBottomPadding;

    /**
     * The sizes are given in density-independent units and converted to pixels once by multiplying
     * by the display density and truncating. At density 2.0 a list item is indented 40 px, a quote
     * and a code block 20 px, and the rule is 4 px thick with 16 px above and below it.
     */
    public Bypass(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        listItemIndent = (int) (20 * density);
        blockQuoteIndent = (int) (10 * density);
        codeBlockIndent = (int) (10 * density);
        hruleSize = (int) (2 * density);
        hruleTopBottomPadding = (int) (8 * density);
    }

    public CharSequence markdownToSpannable(String markdown) {
        // Null input gives an empty string rather than an exception. Any other input, even an
        // empty one, gets a fresh builder, so spans never carry over between calls.
        if (markdown == null) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        parser.parse(markdown).accept(new SpanWriter(builder));
        // Trailing line breaks are counted back from the end and removed in one delete. For the
        // text "a\n\n", end goes from 3 to 1 and two characters are removed; text with no trailing
        // break is left as it is.
        int end = builder.length();
        while (end > 0 && builder.charAt(end - 1) == '\n') {
            end--;
        }
        builder.delete(end, builder.length());
        return builder;
    }

    /**
     * A new instance is made for each conversion and writes into the builder it is given. Every
     * visit method either appends literal text directly or brackets its children with a start
     * offset and spans.
     */
    private class SpanWriter extends AbstractVisitor {
        private final SpannableStringBuilder builder;

        SpanWriter(SpannableStringBuilder builder) {
            this.builder = builder;
        }

        /**
         * A span is set only when something was appended since start, so a node that wrote nothing
         * gets no zero-length span. Exclusive-exclusive means text appended later at either edge
         * is not covered, which keeps a span from growing over the siblings written right after
         * it.
         */
        private void setSpan(Object span, int start) {
            if (builder.length() > start) {
                builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * A break is added only when the text is non-empty and does not already end in one. So the
         * first block starts at offset 0, and repeated calls never stack line breaks.
         */
        private void ensureNewline() {
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
                builder.append('\n');
            }
        }

        /**
         * Starts a block on a new line, after a blank line when a sibling block comes before it.
         * The first block of a list item continues the item's line, and blocks of a tight list
         * item are not spaced.
         */
        private void startBlock(Node block) {
            Node parent = block.getParent();
            boolean inListItem = parent instanceof ListItem;
            // The marker written by visit(ListItem) is already on this line, so the item's first
            // block continues it with no break.
            if (inListItem && block.getPrevious() == null) {
                return;
            }
            ensureNewline();
            // Only a block whose parent item belongs to a tight list counts as tight; the
            // instanceof check on the grandparent guards the cast.
            boolean tight = inListItem && parent.getParent() instanceof ListBlock
                    && ((ListBlock) parent.getParent()).isTight();
            // The second break that makes a blank line is added only after a previous sibling. Two
            // paragraphs in a document give "a\n\nb". Two paragraphs inside one tight list item
            // give "a\nb". The first block inside a quote gets at most the single break from
            // ensureNewline.
            if (block.getPrevious() != null && !tight) {
                builder.append('\n');
            }
        }

        @Override
        public void visit(Paragraph paragraph) {
            startBlock(paragraph);
            visitChildren(paragraph);
        }

        @Override
        public void visit(Heading heading) {
            startBlock(heading);
            int start = builder.length();
            visitChildren(heading);
            // The level is clamped to the range 1..6 before indexing, so no level can index
            // outside the array. Level 3 reads HEADER_SIZES[2], which is 1.3, and level 9 is
            // treated as level 6.
            int level = Math.max(1, Math.min(heading.getLevel(), HEADER_SIZES.length));
            setSpan(new RelativeSizeSpan(HEADER_SIZES[level - 1]), start);
            setSpan(new StyleSpan(Typeface.BOLD), start);
        }

        @Override
        public void visit(BlockQuote blockQuote) {
            startBlock(blockQuote);
            int start = builder.length();
            visitChildren(blockQuote);
            // The gray bar, the indent and italics span every block inside the quote. A nested
            // quote sets its own spans inside this range, so its indents add up.
            setSpan(new QuoteSpan(Color.GRAY), start);
            setSpan(new LeadingMarginSpan.Standard(blockQuoteIndent), start);
            setSpan(new StyleSpan(Typeface.ITALIC), start);
        }

        @Override
        public void visit(BulletList bulletList) {
            // The list writes nothing of its own; startBlock places it and each item then starts
            // its own line.
            startBlock(bulletList);
            visitChildren(bulletList);
        }

        @Override
        public void visit(OrderedList orderedList) {
            startBlock(orderedList);
            visitChildren(orderedList);
        }

        @Override
        public void visit(ListItem listItem) {
            // An item only ever gets a line break before it, never a blank line, so items of loose
            // and tight lists alike sit on consecutive lines; spacing between blocks inside an
            // item still follows startBlock.
            ensureNewline();
            int start = builder.length();
            Node list = listItem.getParent();
            if (list instanceof OrderedList) {
                OrderedList orderedList = (OrderedList) list;
                // The number is the list's start number (1 when none is given) plus the count of
                // earlier siblings. In a list starting at 3, the loop runs twice for the third
                // item, which is numbered 5.
                int number = orderedList.getMarkerStartNumber() != null ? orderedList.getMarkerStartNumber() : 1;
                for (Node item = list.getFirstChild(); item != null && item != listItem; item = item.getNext()) {
                    number++;
                }
                // A missing delimiter falls back to "."; with ")" the third item of that list is
                // written as "5) ".
                String delimiter = orderedList.getMarkerDelimiter() != null ? orderedList.getMarkerDelimiter() : ".";
                builder.append(String.valueOf(number)).append(delimiter).append(' ');
            } else {
                builder.append(UNORDERED_LIST_ITEM).append(' ');
            }
            // The span set below starts before the marker, so the indent covers the number or
            // bullet, the item's text and any nested lists inside it.
            visitChildren(listItem);
            // Margins of nested items add up, so each level is indented once more.
            setSpan(new LeadingMarginSpan.Standard(listItemIndent), start);
        }

        @Override
        public void visit(FencedCodeBlock fencedCodeBlock) {
            writeCodeBlock(fencedCodeBlock, fencedCodeBlock.getLiteral());
        }

        @Override
        public void visit(IndentedCodeBlock indentedCodeBlock) {
            writeCodeBlock(indentedCodeBlock, indentedCodeBlock.getLiteral());
        }

        /**
         * The literal is written as one run with no inline parsing. Trailing newlines are trimmed
         * so the monospace and indent spans end on the last line of code. Leading whitespace in
         * the literal is kept.
         */
        private void writeCodeBlock(Node block, String literal) {
            startBlock(block);
            int start = builder.length();
            builder.append(trimNewlines(literal));
            setSpan(new TypefaceSpan("monospace"), start);
            setSpan(new LeadingMarginSpan.Standard(codeBlockIndent), start);
        }

        @Override
        public void visit(HtmlBlock htmlBlock) {
            // Raw HTML is written as plain text without interpretation or any span.
            startBlock(htmlBlock);
            builder.append(trimNewlines(htmlBlock.getLiteral()));
        }

        @Override
        public void visit(ThematicBreak thematicBreak) {
            startBlock(thematicBreak);
            int start = builder.length();
            // One placeholder character gives the rule span a non-empty range; without it setSpan
            // would skip the rule altogether.
            builder.append('-');
            setSpan(new HorizontalLineSpan(Color.GRAY, hruleSize, hruleTopBottomPadding), start);
        }

        @Override
        public void visit(Text text) {
            builder.append(text.getLiteral());
        }

        @Override
        public void visit(Code code) {
            int start = builder.length();
            // Inline code is taken from its literal and gets monospace only, with no indent.
            builder.append(code.getLiteral());
            setSpan(new TypefaceSpan("monospace"), start);
        }

        @Override
        public void visit(HtmlInline htmlInline) {
            // Inline HTML is appended unchanged, like plain text.
            builder.append(htmlInline.getLiteral());
        }

        @Override
        public void visit(Emphasis emphasis) {
            int start = builder.length();
            visitChildren(emphasis);
            setSpan(new StyleSpan(Typeface.ITALIC), start);
        }

        @Override
        public void visit(StrongEmphasis strongEmphasis) {
            int start = builder.length();
            visitChildren(strongEmphasis);
            setSpan(new StyleSpan(Typeface.BOLD), start);
        }

        @Override
        public void visit(Link link) {
            int start = builder.length();
            visitChildren(link);
            // A link with no visible text, such as [](dest), shows its destination, so the URL
            // span always has characters to cover.
            if (builder.length() == start) {
                builder.append(link.getDestination());
            }
            setSpan(new URLSpan(link.getDestination()), start);
        }

        /**
         * An image is written as its alternative text (or its address when it has none), linked
         * to the image.
         */
        @Override
        public void visit(Image image) {
            int start = builder.length();
            visitChildren(image);
            // Same fallback as for links: with empty alternative text the destination itself
            // becomes the clickable text.
            if (builder.length() == start) {
                builder.append(image.getDestination());
            }
            setSpan(new URLSpan(image.getDestination()), start);
        }

        @Override
        public void visit(SoftLineBreak softLineBreak) {
            // A soft break from source wrapping becomes a real line break too, so paragraphs keep
            // the line layout they were written with.
            builder.append('\n');
        }

        @Override
        public void visit(HardLineBreak hardLineBreak) {
            builder.append('\n');
        }

        /**
         * Only trailing '\n' characters are removed; leading newlines and other trailing
         * whitespace stay. A literal made only of newlines becomes empty, and an empty literal is
         * returned empty.
         */
        private String trimNewlines(String literal) {
            int end = literal.length();
            while (end > 0 && literal.charAt(end - 1) == '\n') {
                end--;
            }
            return literal.substring(0, end);
        }
    }
}
