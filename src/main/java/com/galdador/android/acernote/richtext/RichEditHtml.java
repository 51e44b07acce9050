/*
 * Converts between Android Spannable rich text and an XML-style markup, in both directions. toHtml
 * splits the text into runs of constant paragraph spans and writes each run as a div holding a p
 * or li. Inside each run, every smaller run of constant character spans becomes nested tags around
 * escaped text. fromHtml parses that markup with SAX into a nested handler. The handler drops a
 * zero-width marker span at each start tag and, at the matching end tag, replaces it with a real
 * span over the text appended in between. Sizes are scaled by FONT_SIZE_MULTIPLE and colors
 * written as six hex digits, so each direction undoes the other.
 */
package com.galdador.android.acernote.richtext;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import com.galdador.android.acernote.FontManager;
import com.galdador.android.acernote.NoteLog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class RichEditHtml {

	/**
	 * Factor between AbsoluteSizeSpan sizes and markup font-size values: a size of 36 is written
	 * as 6.0, and 6.0 is read back as 36.
	 */
	private static final int FONT_SIZE_MULTIPLE = 6;
	/**
	 * Property names the reader matches case-insensitively; the writer spells the same names as
	 * literal strings, so the two must be changed together.
	 */
	private static final String DIV_STYLE_ALIGN = "text-align";
	private static final String DIV_STYLE_MARGIN_INDENT = "margin-indent";
	private static final String DIV_STYLE_MARGIN_LEFT = "margin-left";
	private static final String BULLET_STYLE_TYPE = "bullet-type";
	private static final String BULLET_STYLE_SIZE = "bullet-size";
	private static final String BULLET_STYLE_COLOR = "bullet-color";
	private static final String BULLET_STYLE_NUMBER = "bullet-number";
	private static final String SPAN_STYLE_COLOR = "color";
	private static final String SPAN_STYLE_BG_COLOR = "background-color";
	private static final String SPAN_STYLE_SIZE = "font-size";
	private static final String SPAN_STYLE_FAMILY = "font-family";
	

    /**
     * Returns null when the markup is not well-formed XML, because that SAXException is only
     * printed. Parser setup failures and IOException are rethrown unchecked.
     */
    public static Spanned fromHtml(String source) {
    	Spanned result = null;
        ContentHandler handler = new RichEditContentHandler();

        try {
        	// The SAX parser needs well-formed XML. The writer's self-closed <br /> and entity
        	// escapes keep its own output parseable. The factory gives the platform's parser, the
        	// one Xml.parse uses, and a Java one where that native parser is missing.
        	SAXParserFactory factory = SAXParserFactory.newInstance();
        	// With namespace processing on, SAX fills localName, which the handler dispatches on,
        	// and the getValue("", name) attribute lookups match unprefixed attributes.
        	factory.setNamespaceAware(true);
        	XMLReader reader = factory.newSAXParser().getXMLReader();
        	reader.setContentHandler(handler);
        	reader.parse(new InputSource(new StringReader(source)));
        	// The handler accumulated all text and spans during parse, so the result is only
        	// complete after parse returns.
        	result = ((RichEditContentHandler) handler).getSpanned();
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e) {
            throw new RuntimeException(e);
        } catch (ParserConfigurationException | IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
        	e.printStackTrace();
        }
        	
        return result;
    }
    

    /**
     * Changes its argument: prepareCharacterStyleSpan removes every character span whose exact
     * class is not on the supported list.
     */
    public static String toHtml(Spannable text) {
        StringBuilder out = new StringBuilder();
        writeHtml(out, text);
        return out.toString();
    }

    /**
     * Each pass of the outer loop covers one run [i, next) in which the set of paragraph spans
     * does not change, and writes exactly one div for it.
     */
    private static void writeHtml(StringBuilder out, Spannable text) {
        int len = text.length();
        int next;
        out.append("<body>");
        for (int i = 0; i < len; i = next) {
            // nextSpanTransition returns len when no paragraph span starts or ends before it,
            // which ends the loop.
            next = text.nextSpanTransition(i, len, ParagraphStyle.class);
            ParagraphStyle[] style = text.getSpans(i, next,
                                                 ParagraphStyle.class);
            
            // elements collects the div's style properties and bulletElements the li's; when a run
            // holds several bullet spans, the last one replaces the earlier ones.
            String elements = "";
            String bulletElements = "";
            boolean needDiv = false;
            boolean needBullet = false;
            for(int j = 0; j < style.length; j++)
            {
            	if(style[j] instanceof AlignmentSpan)
            	{
            		needDiv = true;
            		Layout.Alignment align = ((AlignmentSpan)style[j]).getAlignment();
            		if(align == Layout.Alignment.ALIGN_CENTER)
            		{
            			elements += "text-align:center;";
            		}
            		else if(align == Layout.Alignment.ALIGN_OPPOSITE)
            		{
            			elements += "text-align:right;";
            		}
            		else
            		{
            			elements += "text-align:left;";
            		}
            	}
            	else if(style[j] instanceof LeadingMarginSpan.Standard)
            	{
            		needDiv = true;
            		// getLeadingMargin(true) is the first-line margin and false the margin of
            		// later lines; a Standard(40, 20) span gives
            		// "margin-indent:40px;margin-left:20px;", and zero values are left out.
            		int first = ((LeadingMarginSpan.Standard)style[j]).getLeadingMargin(true);
            		if(first > 0)
            		{
            			elements += "margin-indent:" + first + "px;";
            		}
            		
            		int left = ((LeadingMarginSpan.Standard)style[j]).getLeadingMargin(false);
            		if(left > 0)
            		{
            			elements += "margin-left:" + left + "px;";
            		}
            	}
            	else if(style[j] instanceof BulletSpan)
            	{
            		needBullet = true;
            		int type = ((CustomBulletSpan)style[j]).getBulletType();
            		bulletElements = "bullet-type:" + type + ";";
            		bulletElements += "bullet-size:" + ((CustomBulletSpan)style[j]).getBulletSize() + ";";
            		
            		// Adding 0x01000000 wraps an opaque alpha byte to zero, so toHexString yields
            		// only the RGB digits: 0xFF00FF00 becomes 0x0000FF00, "ff00", padded to
            		// "00ff00".
            		String color = Integer.toHexString(((CustomBulletSpan)style[j]).getBulletColor() + 0x01000000);
            		while(color.length() < 6) color = "0" + color;
            		bulletElements += "bullet-color:#" + color + ";";
            		
            		// numbered bullets also store their number
            		if(type == RichEditData.BULLET_TYPE_NUMBER)
            		{
            			bulletElements += "bullet-number:"
            					+ ((CustomBulletSpan)style[j]).getBulletNumber() + ";";
            		}
            	}
            }
            
            // A bullet run keeps its alignment and margins on the outer div, which may be
            // style="", and puts the bullet properties on the li instead of a p.
            if(needBullet)
            {
            	out.append("<div style=\"" + elements + "\">");
            	out.append("<li style=\"" + bulletElements + "\">");
            	writeInParagraphStyleSpan(out, text, i, next);
            	out.append("</li>");
            	out.append("</div>");
            }
            else if(needDiv)
            {
            	out.append("<div style=\"" + elements + "\">");
            	out.append("<p>");
            	writeInParagraphStyleSpan(out, text, i, next);
            	out.append("</p>");
            	out.append("</div>\n");
            }
            else
            {
            	// Runs without paragraph spans still get a div, so every run is wrapped the same
            	// way when parsed back.
            	out.append("<div style=\"text-align:left;\">");
            	out.append("<p>");
            	writeInParagraphStyleSpan(out, text, i, next);
            	out.append("</p>");
            	out.append("</div>\n");
            }
        }
        out.append("</body>");
    }

    /**
     * Escapes one run's characters for XML text content. A newline becomes a self-closed br, which
     * the reader turns back into "\n". Every char outside printable ASCII becomes a decimal
     * character reference, e.g. 'é' gives "&#233;" and a tab "&#9;".
     */
    private static void withInCharacterStyleSpan(StringBuilder out, CharSequence text,
            int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == '\n') {
                out.append("<br />");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                if (c < 0xDC00 && i + 1 < end) {
                    char d = text.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        i++;
                        // Subtraction binds tighter than shift, so this is ((c - 0xD800) << 10) |
                        // (d - 0xDC00) | 0x10000. For the pair D83D DE00, 0x3D << 10 is 0xF400;
                        // adding 0x200 and 0x10000 gives 0x1F600, written as "&#128512;".
                        int codepoint = 0x010000 | (int) c - 0xD800 << 10 | (int) d - 0xDC00;
                        out.append("&#").append(codepoint).append(";");
                    }
                }
            } else if (c > 0x7E || c < ' ') {
                out.append("&#" + ((int) c) + ";");
            } else if (c == ' ') {
                    out.append(c);
            } else {
                out.append(c);
            }
        }
    }

    // Escapes a value written inside a double-quoted attribute.
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Writes one run in which the set of character spans is constant, so every span returned here
     * covers the whole run. A span that stretches over several runs is closed and reopened in each
     * of them.
     */
    private static void writeCharacterStyleSpan(StringBuilder out,
                                     Spannable text,
                                     int start,
                                     int end) {
        CharacterStyle[] style = text.getSpans(start, end,
                                      CharacterStyle.class);

        // Opening tags follow the array order and closing tags use the reverse order, so the tags
        // nest and stay well-formed for the SAX parser.
        for (int j = 0; j < style.length; j++) {
            if (style[j] instanceof StyleSpan) {
                int s = ((StyleSpan) style[j]).getStyle();

                // A BOLD|ITALIC span opens "<b><i>", the pair the reader merges back into a single
                // StyleSpan.
                if ((s & Typeface.BOLD) != 0) {
                    out.append("<b>");
                }
                if ((s & Typeface.ITALIC) != 0) {
                    out.append("<i>");
                }
            }

            if (style[j] instanceof SuperscriptSpan) {
                out.append("<sup>");
            }

            if (style[j] instanceof SubscriptSpan) {
                out.append("<sub>");
            }

            if (style[j] instanceof CustomUnderlineSpan) {
                out.append("<u>");
            }
            
            if (style[j] instanceof StrikethroughSpan) {
                out.append("<s>");
            }

            if (style[j] instanceof URLSpan) {
                out.append("<a href=\"");
                out.append(escapeAttribute(((URLSpan) style[j]).getURL()));
                out.append("\">");
            }
            if (style[j] instanceof AbsoluteSizeSpan) {
            	out.append("<span style=\"font-size:");
            	// Division by 6 as floats: a size of 36 is written as "6.0" and 15 as "2.5"; the
            	// reader multiplies by 6 again.
            	out.append((float)(((AbsoluteSizeSpan) style[j]).getSize() / (float)FONT_SIZE_MULTIPLE));
            	out.append("\">");
            }
            if (style[j] instanceof ForegroundColorSpan) {
                // Same alpha wrap and zero padding as the bullet color: opaque 0xFF0000FF is
                // written as "0000ff".
                String color = Integer.toHexString(((ForegroundColorSpan)style[j]).getForegroundColor() + 0x01000000);
                
                while(color.length() < 6)
                {
                	color = "0" + color;
                }
                out.append("<span style=\"color:#");
                out.append(color);
                out.append("\">");
            }
            
            if(style[j] instanceof BackgroundColorSpan) {
            	String color = Integer.toHexString(((BackgroundColorSpan)style[j]).getBackgroundColor() + 0x01000000);
            	
            	while(color.length() < 6)
                {
                	color = "0" + color;
                }
            	out.append("<span style=\"background-color:#");
            	out.append(color);
                out.append("\">");
            }
            if(style[j] instanceof TypefaceSpan) {
            	String family = ((TypefaceSpan)style[j]).getFamily();
            	out.append("<span style=\"font-family:" + escapeAttribute(family) + "\">");
            }
        }

        // ImageSpan has no tag branch, so only its characters are written, as character
        // references.
        withInCharacterStyleSpan(out, text, start, end);

        // Closes in reverse array order; inside one StyleSpan, italic closes before bold to mirror
        // the opening order.
        for (int j = style.length - 1; j >= 0; j--) {
            if(style[j] instanceof BackgroundColorSpan) {
            	out.append("</span>");
            }
            if(style[j] instanceof ForegroundColorSpan) {
                out.append("</span>");
            }
            
            if(style[j] instanceof AbsoluteSizeSpan) {
                out.append("</span>");
            }
            
            if(style[j] instanceof TypefaceSpan) {
                out.append("</span>");
            }

            if (style[j] instanceof URLSpan) {
                out.append("</a>");
            }

            if (style[j] instanceof StrikethroughSpan) {
                out.append("</s>");
            }
            
            if (style[j] instanceof CustomUnderlineSpan) {
                out.append("</u>");
            }

            if (style[j] instanceof SubscriptSpan) {
                out.append("</sub>");
            }

            if (style[j] instanceof SuperscriptSpan) {
                out.append("</sup>");
            }

            if (style[j] instanceof StyleSpan) {
                int s = ((StyleSpan) style[j]).getStyle();

                if ((s & Typeface.ITALIC) != 0) {
                    out.append("</i>");
                }
                if ((s & Typeface.BOLD) != 0) {
                    out.append("</b>");
                }
            }
            
        }
    }

    /**
     * Cleans the paragraph run before splitting it, so unsupported spans neither add transitions
     * nor reach the tag writer.
     */
    private static void writeInParagraphStyleSpan(StringBuilder out, Spannable text,
            int start, int end) {

    	prepareCharacterStyleSpan(text, start, end);
        int next;
        for (int i = start; i < end; i = next) {
            next = text.nextSpanTransition(i, end, CharacterStyle.class);
            // Any negative result is treated as the run end, so the loop still reaches end.
            if (next < 0) {
                next = end;
            }
            writeCharacterStyleSpan(out, text, i, next);
        }
    }
    
    /**
     * Removes the spans from the caller's Spannable itself, not from a copy.
     */
    private static void prepareCharacterStyleSpan(Spannable text, int start, int end) {
    	CharacterStyle[] spans = text.getSpans(start, end, CharacterStyle.class);
    	 for (CharacterStyle span : spans)
         {
    		 if(!isValidRichStyleSpan(span))
    		 {
    	      text.removeSpan(span);
    		 }
         }
    }
    
    /**
     * Compares exact classes, so subclasses of these types not on the list, and any other
     * character spans, fail the check and are removed.
     */
    private static boolean isValidRichStyleSpan(CharacterStyle span) {
        return span.getClass() == StyleSpan.class
                || span.getClass() == SuperscriptSpan.class
                || span.getClass() == SubscriptSpan.class
                || span.getClass() == CustomUnderlineSpan.class
                || span.getClass() == URLSpan.class
                || span.getClass() == ImageSpan.class
                || span.getClass() == AbsoluteSizeSpan.class
                || span.getClass() == ForegroundColorSpan.class
                || span.getClass() == BackgroundColorSpan.class
                || span.getClass() == TypefaceSpan.class
                || span.getClass() == CustomTypefaceSpan.class
                || span.getClass() == StrikethroughSpan.class;
    }

    /**
     * SAX callbacks feed one SpannableStringBuilder that only grows, which is why fromHtml builds
     * a new handler for every parse.
     */
    private static class RichEditContentHandler implements ContentHandler {

    	private SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
        public RichEditContentHandler() {
        	
        }
        
    	/**
    	 * Returns the live builder itself, not a copy.
    	 */
    	public Spanned getSpanned()
    	{
    		return mSpannableStringBuilder;
    	}
    	
		@Override
		public void endDocument() throws SAXException {
			
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			handleEndTag(localName);
			
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
			
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException {
			
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
			
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes att) throws SAXException {
			handleStartTag(localName, att);
		
		}

		@Override
		public void startPrefixMapping(String prefix, String uri)
				throws SAXException {
			
		}
		
		/**
		 * The parser has already decoded entities and character references into chars here. One
		 * text node may arrive over several calls, each appended in turn.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			StringBuilder sb = new StringBuilder();
			
			for(int i = 0; i < length; i++) {
				char c = ch[i + start];
				// Newlines in the text are dropped, such as the "\n" the writer puts after each
				// closing div. Line breaks come only from br end tags.
				if (c == '\n')
				{
					continue;
				}
				sb.append(c);
			}
			
			
			mSpannableStringBuilder.append(sb);
		}
    	
		/**
		 * Tags without a branch, such as body and p, set no marker; only their text content is
		 * kept.
		 */
		private void handleStartTag(String tag, Attributes attributes) {
	    	if (tag.equalsIgnoreCase("br")) {
	          // The line break is emitted when the closing tag is handled.
	        } else if (tag.equalsIgnoreCase("div")) {
	          startDivStyle(mSpannableStringBuilder, attributes);
	        } else if (tag.equalsIgnoreCase("li")) {
	          startBulletStyle(mSpannableStringBuilder, attributes);
	        } else if (tag.equalsIgnoreCase("b")) {
	          startTag(mSpannableStringBuilder, new Bold());
	        } else if (tag.equalsIgnoreCase("i")) {
		      startItalicTag(mSpannableStringBuilder);
	        } else if (tag.equalsIgnoreCase("span")) {
		      startSpanStyle(mSpannableStringBuilder, attributes);
	        } else if (tag.equalsIgnoreCase("u")) {
	          startTag(mSpannableStringBuilder, new Underline());
	        } else if (tag.equalsIgnoreCase("s")) {
		      startTag(mSpannableStringBuilder, new Strike());
	        } else if (tag.equalsIgnoreCase("sup")) {
		      startTag(mSpannableStringBuilder, new Super());
	        } else if (tag.equalsIgnoreCase("sub")) {
		      startTag(mSpannableStringBuilder, new Sub());
	        } else if (tag.equalsIgnoreCase("a")) {
		      startTag(mSpannableStringBuilder, new Href(attributes.getValue("", "href")));
	        }
	    }
	    
	    /**
	     * Each branch ends the innermost open marker of its kind; an end tag whose marker is
	     * missing changes nothing.
	     */
	    private void handleEndTag(String tag) {
		    if (tag.equalsIgnoreCase("br")) {
			    handleBr(mSpannableStringBuilder);
		    } else if (tag.equalsIgnoreCase("div")) {
			    endDivStyle(mSpannableStringBuilder);
		    } else if (tag.equalsIgnoreCase("li")) {
			    endBulletStyle(mSpannableStringBuilder);
		    } else if (tag.equalsIgnoreCase("b")) {
			    endTag(mSpannableStringBuilder, Bold.class,
			    new StyleSpan(Typeface.BOLD));
		    } else if (tag.equalsIgnoreCase("i")) {
			    endItalicTag(mSpannableStringBuilder);
		    } else if (tag.equalsIgnoreCase("span")) {
			    endSpanStyle(mSpannableStringBuilder);
	        } else if (tag.equalsIgnoreCase("u")) {
		      endTag(mSpannableStringBuilder, Underline.class,
		        new CustomUnderlineSpan());
	        } else if (tag.equalsIgnoreCase("s")) {
		      endTag(mSpannableStringBuilder, Strike.class, new StrikethroughSpan());
	        } else if (tag.equalsIgnoreCase("sup")) {
		      endTag(mSpannableStringBuilder, Super.class, new SuperscriptSpan());
	        } else if (tag.equalsIgnoreCase("sub")) {
		      endTag(mSpannableStringBuilder, Sub.class, new SubscriptSpan());
	        } else if (tag.equalsIgnoreCase("a")) {
		      // The Href marker is read before endTag removes it, because the URL stored on it is
		      // needed to build the URLSpan.
		      Href href = (Href) getLast(mSpannableStringBuilder, Href.class);
		      if (href != null) {
		        endTag(mSpannableStringBuilder, Href.class, new URLSpan(href.mHref));
		      }
	        }
	    }
		private void handleBr(SpannableStringBuilder text) {
		    text.append("\n");
		}
		
		/**
		 * Scans the whole text and treats the last span returned as the most recently opened,
		 * innermost marker of that kind.
		 */
		private Object getLast(Spanned text, Class<?> kind) {
			Object[] objs = text.getSpans(0, text.length(), kind);
			
		    if (objs.length == 0) {
		        return null;
		    } else {
		        return objs[objs.length-1];
		    }
		}
		/**
		 * A zero-length SPAN_MARK_MARK span stays at its position while text is appended after it,
		 * so its start later gives where the element began.
		 */
		private void startTag(SpannableStringBuilder text, Object mark) {
		    int len = text.length();
		    text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
		}
		private void endTag(SpannableStringBuilder text, Class<?> kind,
		                      Object repl) {
		    int len = text.length();
		    Object obj = getLast(text, kind);
		    if (obj != null)
		    {
		        int where = text.getSpanStart(obj);
		
		        text.removeSpan(obj);
		
		        // An element with no text between its tags, e.g. "<b></b>", leaves no span, since
		        // a zero-length EXCLUSIVE_EXCLUSIVE span would cover nothing.
		        if (where != len) {
		            text.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        }
		    }
		
		}
		/**
		 * Marker types whose class alone identifies the open tag; they carry no data.
		 */
		private class Bold { }
		private class Underline { }
		private class Strike {}
		private class Super {}
		private class Sub {}

		private class Href {
			public String mHref;

			public Href(String href) {
				mHref = href;
			}
		}

		/**
		 * Marker for an open i tag; mBold records a bold marker that was merged into it.
		 */
		private class Style {
			public boolean mBold;
			public boolean mItalic;
			public Style(boolean bold, boolean italic)
			{
				mBold = bold;
				mItalic = italic;
			}
		}

		private void startItalicTag(SpannableStringBuilder text) {
		    int len = text.length();
		    // Only a Bold marker with no text after it touches len, as when the writer emits
		    // "<b><i>" for a BOLD|ITALIC span. That marker is swapped for one Style(true, true),
		    // so the end tag creates one combined StyleSpan. The later b end tag then finds no
		    // Bold marker and does nothing.
		    Bold[] objs = text.getSpans(len, len, Bold.class);
		    if(objs.length > 0)
		    {
		    	// an open bold mark here is merged into a bold italic style
		    	for (Bold s : objs)
		        {
		            text.removeSpan(s);
		        }
		    	
		    	Style style = new Style(true, true);
		    	text.setSpan(style, len, len, Spanned.SPAN_MARK_MARK);
		    }
		    else
		    {
		    	Style style = new Style(false, true);
		    	text.setSpan(style, len, len, Spanned.SPAN_MARK_MARK);
		    }
		    
		}
		private void endItalicTag(SpannableStringBuilder text) {
		    int len = text.length();
		    Object obj = getLast(text, Style.class);
		    if (obj != null)
		    {
		        int where = text.getSpanStart(obj);
		
		        text.removeSpan(obj);
		        if (where != len) {
		        	Style s = (Style)obj;
		        	
		        	// Combines the flags: Style(true, true) gives BOLD|ITALIC and Style(false,
		        	// true) gives ITALIC.
		        	int style = 0x000;
		        	if(s.mBold)
		        	{
		        		style |= Typeface.BOLD;
		        	}
		        	
		        	if(s.mItalic)
		        	{
		        		style |= Typeface.ITALIC;
		        	}
		        	
		            text.setSpan(new StyleSpan(style), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        }
		    }
		
		}
		/**
		 * Raw property values of an open div, still as strings such as "center" or "40px";
		 * endDivStyle converts them.
		 */
		private class Div {
			public String mAlign;
			public String mMarginIndent;
			public String mMarginLeft;
			
			public Div(String align, String marginIndent, String marginLeft)
			{
				mAlign = align;
				mMarginIndent = marginIndent;
				mMarginLeft = marginLeft;
			}
		}
		private class Bullet {
			public String mBulletType;
			public String mBulletSize;
			public String mBulletColor;
			public String mBulletNumber;
			
			public Bullet(String type, String size, String color, String number)
			{
				mBulletType = type;
				mBulletSize = size;
				mBulletColor = color;
				mBulletNumber = number;
			}
		}
		private class Span {
			public String mColor;
			public String mBgColor;
			public String mSize;
			public String mFamily;
			
			public Span(String color, String bgcolor, String size, String family)
			{
				mColor = color;
				mBgColor = bgcolor;
				mSize = size;
				mFamily = family;
			}
		}

		private void startDivStyle(SpannableStringBuilder text, Attributes attributes)
		{
			String divStyle = attributes.getValue("","style");
			int len = text.length();
			if(divStyle != null && divStyle != "") {
				// "text-align:center;margin-left:20px;" splits into two entries; the trailing
				// empty entry is dropped by split. Each entry splits into name and value at ':'.
				String splitStyle[] = divStyle.split(";");
				String alignValue = null;
				String marginIndentValue = null;
				String marginLeftValue = null;
				for(int i = 0; i < splitStyle.length; i++ ) {
					String splitValue[] = splitStyle[i].split(":");
					if(splitValue[0].equalsIgnoreCase(DIV_STYLE_ALIGN)) {
						alignValue = splitValue[1];
					} else if (splitValue[0].equalsIgnoreCase(DIV_STYLE_MARGIN_INDENT)) {
						marginIndentValue = splitValue[1];
					} else if (splitValue[0].equalsIgnoreCase(DIV_STYLE_MARGIN_LEFT)) {
						marginLeftValue = splitValue[1];
					}
				}
				Div d = new Div(alignValue, marginIndentValue, marginLeftValue);
			    text.setSpan(d, len, len, Spanned.SPAN_MARK_MARK);
			}
			
		}

		/**
		 * Converts the Div marker into an AlignmentSpan and a LeadingMarginSpan over [where, len).
		 * Because li elements sit inside their div, any bullet span in the range is already set by
		 * the time this runs.
		 */
		private void endDivStyle(SpannableStringBuilder text)
		{
		    int len = text.length();
		    Object obj = getLast(text, Div.class);
		    if (obj != null)
		    {
		        int where = text.getSpanStart(obj);
		
		        text.removeSpan(obj);
		        Div div = (Div)obj;
		        
		        if (where != len) {
		        	if(div.mAlign != null) {
		        		// Values other than "center" and "right" fall back to ALIGN_NORMAL, which
		        		// matches the writer's "left".
		        		Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
		        		if(div.mAlign.equalsIgnoreCase("center")) {
	        			    align = Layout.Alignment.ALIGN_CENTER;
	        			} else if (div.mAlign.equalsIgnoreCase("right")) {
	        				align = Layout.Alignment.ALIGN_OPPOSITE;
	        			}
		        		text.setSpan(new AlignmentSpan.Standard(align), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        	}
		        	
		            // margins are written as "<n>px"
		            int first = 0;
		            int rest = 0;
		            if(div.mMarginIndent != null)
		            {
		            	// Drops the last two characters, the "px" suffix: "40px" becomes 40.
		            	first = Integer.parseInt(div.mMarginIndent.substring(0, div.mMarginIndent.length() - 2));
		            }
		            if(div.mMarginLeft != null)
		            {
		            	rest = Integer.parseInt(div.mMarginLeft.substring(0, div.mMarginLeft.length() - 2));
		            }
		            if(div.mMarginIndent != null || div.mMarginLeft != null)
		            {
			            text.setSpan(new LeadingMarginSpan.Standard(first, rest), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            
		                // re-add the bullet spans inside the margin range
		            	CustomBulletSpan[] bulletSpans = text.getSpans(where, len, CustomBulletSpan.class);
		            	// Removing and setting each bullet again, with the same type, size, color
		            	// and number, makes it newer than the margin span just added. It therefore
		            	// comes after that span in getSpans order. Divs with only alignment skip
		            	// this.
		            	for(int i = 0, count = bulletSpans.length; i < count; i++)
		            	{
		            		int start = text.getSpanStart(bulletSpans[i]);
		            		int end = text.getSpanEnd(bulletSpans[i]);
		            		text.removeSpan(bulletSpans[i]);
		            		text.setSpan(new CustomBulletSpan(RichEditData.BULLET_GAP_WIDTH, bulletSpans[i].getBulletType(),
		            				bulletSpans[i].getBulletSize(), bulletSpans[i].getBulletColor(),bulletSpans[i].getBulletNumber()), start, end,
		            				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            	}
		            }
		        }
		    }
		
		}

		
		/**
		 * Stores the li's raw bullet properties in a zero-width Bullet marker; an li without a
		 * style attribute gets no marker.
		 */
		private void startBulletStyle(SpannableStringBuilder text, Attributes attributes)
		{
			String bulletStyle = attributes.getValue("","style");
			int len = text.length();
			if(bulletStyle != null && bulletStyle != "") {
				String splitStyle[] = bulletStyle.split(";");
				String bulletType = null;
				String bulletSize = null;
				String bulletColor = null;
				String bulletNumber = null;
				for(int i = 0; i < splitStyle.length; i++ ) {
					String splitValue[] = splitStyle[i].split(":");
					if(splitValue[0].equalsIgnoreCase(BULLET_STYLE_TYPE)) {
						bulletType = splitValue[1];
					} else if (splitValue[0].equalsIgnoreCase(BULLET_STYLE_SIZE)) {
						bulletSize = splitValue[1];
					} else if (splitValue[0].equalsIgnoreCase(BULLET_STYLE_COLOR)) {
						bulletColor = splitValue[1];
					} else if (splitValue[0].equalsIgnoreCase(BULLET_STYLE_NUMBER)) {
						bulletNumber = splitValue[1];
					}
				}
			    Bullet b = new Bullet(bulletType, bulletSize, bulletColor, bulletNumber);
			    
			    text.setSpan(b, len, len, Spanned.SPAN_MARK_MARK);
			}
			
		}
		/**
		 * Builds a CustomBulletSpan over the li's text only when a bullet-type was given and names
		 * the symbol or number type; other values leave the text without a bullet.
		 */
		private void endBulletStyle(SpannableStringBuilder text)
		{
		    int len = text.length();
		    Object obj = getLast(text, Bullet.class);
		    if (obj != null)
		    {
		        int where = text.getSpanStart(obj);
		
		        text.removeSpan(obj);
		        Bullet bullet = (Bullet)obj;
		        
		        if (where != len) {
		        	if(bullet.mBulletType != null)
		        	{
		        		int type = Integer.parseInt(bullet.mBulletType);
		        		
		        		// Defaults when a property is absent: size 36, opaque black, and number 1
		        		// for numbered bullets.
		        		int size = 36;
		        		if(bullet.mBulletSize != null)
		        		{
		        			size = Integer.parseInt(bullet.mBulletSize);
		        		}
		        		
		        		int color = 0xFF000000;
		        		if(bullet.mBulletColor != null)
		        		{
		        			// Strips the leading '#' and decodes as hex, then forces full alpha:
		        			// "#ff0000" gives 0xFF0000, stored as 0xFFFF0000.
		        			String colorString = "0x" + bullet.mBulletColor.subSequence(1, bullet.mBulletColor.length());
		        			Integer numInt = Integer.decode(colorString);
		        			color = 0xFF000000 | numInt.intValue();
		        		}

		        		if(type == RichEditData.BULLET_TYPE_SYMBOL)
		        		{
		        			text.setSpan(new CustomBulletSpan(RichEditData.BULLET_GAP_WIDTH, type, size, color), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        		}
		        		else if(type == RichEditData.BULLET_TYPE_NUMBER)
		        		{
		        			int number = 1;
		        			if(bullet.mBulletNumber != null)
		        			{
		        				number = Integer.parseInt(bullet.mBulletNumber);
		        			}
		        			text.setSpan(new CustomBulletSpan(RichEditData.BULLET_GAP_WIDTH, type, size, color, number), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        		}
		        	}
		        }
		    }
		}
		

		/**
		 * Same parsing as the div and li handlers, but for the color, background-color, font-size
		 * and font-family properties of a span.
		 */
		private void startSpanStyle(SpannableStringBuilder text, Attributes attributes)
		{
			String spanStyle = attributes.getValue("","style");
			int len = text.length();
			if(spanStyle != null && spanStyle != "") {
				String splitStyle[] = spanStyle.split(";");
				String colorValue = null;
				String bgColorValue = null;
				String sizeValue = null;
				String familyValue = null;
				for(int i = 0; i < splitStyle.length; i++ ) {
					String splitValue[] = splitStyle[i].split(":");
					if(splitValue[0].equalsIgnoreCase(SPAN_STYLE_COLOR)) {
						colorValue = splitValue[1];
					} else if (splitValue[0].equalsIgnoreCase(SPAN_STYLE_BG_COLOR)) {
						bgColorValue = splitValue[1];
					} else if (splitValue[0].equalsIgnoreCase(SPAN_STYLE_SIZE)) {
						sizeValue = splitValue[1];
					} else if (splitValue[0].equalsIgnoreCase(SPAN_STYLE_FAMILY)) {
						familyValue = splitValue[1];
					}
				}
			    Span s = new Span(colorValue, bgColorValue, sizeValue, familyValue);
			    text.setSpan(s, len, len, Spanned.SPAN_MARK_MARK);
			}
			
		}

		/**
		 * One span element can yield up to four spans over the same range: foreground color,
		 * background color, size and typeface.
		 */
		private void endSpanStyle(SpannableStringBuilder text)
		{
		    int len = text.length();
		    Object obj = getLast(text, Span.class);
		    if (obj != null)
		    {
		    	int where = text.getSpanStart(obj);
		    	
		    	text.removeSpan(obj);
		    	Span span = (Span)obj;
		    	
		    	if (where != len) {
		    		if(span.mColor!=null) {
		    			String colorString = "0x" + span.mColor.subSequence(1, span.mColor.length());
	        			int color = Integer.decode(colorString);
	        			color = 0xFF000000 | color;
	        			text.setSpan(new ForegroundColorSpan(color), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		}
		    		if(span.mBgColor!=null) {
		    			String bgColorString = "0x" + span.mBgColor.subSequence(1, span.mBgColor.length());
	        			int bgColor = Integer.decode(bgColorString);
	        			bgColor = 0xFF000000 | bgColor;
		    			text.setSpan(new BackgroundColorSpan(bgColor), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		}
		    		
		    		if(span.mSize!=null) {
		    			// Multiplies back and truncates to int: "6.0" becomes 36 and "2.5" becomes
		    			// 15.
		    			int size = (int)(Float.parseFloat(span.mSize)*FONT_SIZE_MULTIPLE);
		    			text.setSpan(new AbsoluteSizeSpan(size), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		}
		    		if(span.mFamily!=null) {
		    			// A family is only applied when FontManager maps it to a path and that
		    			// file exists on disk; otherwise the text keeps the default typeface.
		    			String fontFilePath = FontManager.getFontFile(span.mFamily);
		    			if(fontFilePath != null) {
		    				File fontF = new File(fontFilePath);
		    				if(fontF.exists())
		    					text.setSpan(new CustomTypefaceSpan(span.mFamily, fontFilePath), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    				else
		    					NoteLog.info("font file does not exist!");
		    			}
		    		}
		    	}
		    }
		
		}
    	
    }
}
