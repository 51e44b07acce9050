/*
 * Robolectric tests of the rich editor. Each test types text through the editor's input
 * connection, selects a range, applies effects to it and checks the resulting spans and their
 * exact ranges. The markup tests also pass the text through RichEditHtml.toHtml and fromHtml and
 * check the parsed copy. The paragraph tests check that indenting or centring the first line of
 * "ab\ncd" covers only that line.
 */
package com.galdador.android.acernote.richtext;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RichEditTextTest {

    @Test
    public void boldUnderlinedColouredWordSurvivesMarkupRoundTrip() {
        RichEditText editor = new RichEditText(RuntimeEnvironment.getApplication(), null, null);
        // Committing through the input connection inserts the text as a keyboard would; the new
        // cursor position of 1 leaves the caret after the text.
        editor.onCreateInputConnection(new EditorInfo()).commitText("Hello world", 1);

        // In "Hello world" the word "world" spans indices 6 to 10, so the exclusive end is 11.
        editor.setSelection(6, 11);
        editor.applyEffect(editor.styleEffect, Typeface.BOLD);
        editor.applyEffect(editor.customUnderlineEffect, true);
        editor.applyEffect(editor.foregroundColorEffect, 0xFFFF0000);

        // Serialises the styled text to markup and parses it back into a new Spanned.
        Spanned back = RichEditHtml.fromHtml(RichEditHtml.toHtml(editor.getText()));

        assertEquals("Hello world", back.toString());
        // The same checks run on the live text and on the parsed copy, so a span the markup loses
        // or widens fails here.
        for (Spanned text : new Spanned[] { editor.getText(), back }) {
            StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
            assertEquals(1, bold.length);
            assertEquals(Typeface.BOLD, bold[0].getStyle());
            assertSpan(text, bold[0], 6, 11);

            CustomUnderlineSpan[] underline = text.getSpans(0, text.length(), CustomUnderlineSpan.class);
            assertEquals(1, underline.length);
            assertSpan(text, underline[0], 6, 11);

            ForegroundColorSpan[] color = text.getSpans(0, text.length(), ForegroundColorSpan.class);
            assertEquals(1, color.length);
            assertEquals(0xFFFF0000, color[0].getForegroundColor());
            assertSpan(text, color[0], 6, 11);
        }
    }

    @Test
    public void indentingASelectedLineLeavesTheNextLineAlone() {
        RichEditText editor = new RichEditText(RuntimeEnvironment.getApplication(), null, null);
        editor.onCreateInputConnection(new EditorInfo()).commitText("ab\ncd", 1);

        // The range 0 to 3 covers "ab" and its newline, which is the whole first line; "cd" starts
        // at 3.
        editor.setSelection(0, 3);
        editor.applyEffect(editor.leadingMarginEffect, 40);

        LeadingMarginSpan.Standard[] margins = editor.getText().getSpans(0, editor.length(),
                LeadingMarginSpan.Standard.class);
        assertEquals(1, margins.length);
        assertSpan(editor.getText(), margins[0], 0, 3);
    }

    @Test
    public void centringASelectedLineLeavesTheNextLineAlone() {
        RichEditText editor = new RichEditText(RuntimeEnvironment.getApplication(), null, null);
        editor.onCreateInputConnection(new EditorInfo()).commitText("ab\ncd", 1);

        editor.setSelection(0, 3);
        editor.applyEffect(editor.alignmentEffect, Layout.Alignment.ALIGN_CENTER);

        AlignmentSpan.Standard[] alignments = editor.getText().getSpans(0, editor.length(),
                AlignmentSpan.Standard.class);
        assertEquals(1, alignments.length);
        assertSpan(editor.getText(), alignments[0], 0, 3);
    }

    @Test
    public void linkSurvivesMarkupRoundTrip() {
        SpannableStringBuilder text = new SpannableStringBuilder("see home");
        // The ampersand in the query must be escaped in the markup and restored on parsing. The
        // link covers "home", at indices 4 to 8.
        text.setSpan(new URLSpan("http://example.com/?a=1&b=2"), 4, 8,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spanned back = RichEditHtml.fromHtml(RichEditHtml.toHtml(text));

        URLSpan[] links = back.getSpans(0, back.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://example.com/?a=1&b=2", links[0].getURL());
        assertSpan(back, links[0], 4, 8);
    }

    /**
     * Checks a span's start and end, with the end exclusive.
     */
    private static void assertSpan(Spanned text, Object span, int start, int end) {
        assertEquals(start, text.getSpanStart(span));
        assertEquals(end, text.getSpanEnd(span));
    }
}
