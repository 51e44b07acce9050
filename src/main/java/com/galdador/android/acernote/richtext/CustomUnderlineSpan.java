/*
 * Underline span adding no behavior to UnderlineSpan, usable as its own type.
 */
package com.galdador.android.acernote.richtext;

import android.text.style.UnderlineSpan;

public class CustomUnderlineSpan extends UnderlineSpan {
}
