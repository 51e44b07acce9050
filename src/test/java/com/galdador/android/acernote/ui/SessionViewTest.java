/*
 * Opens a three-page notebook in Portal, opens its page 1 in FullPageActivity and taps that page's
 * page-number bar. The test hands the SESSION_VIEW intent that this starts to the running Portal
 * as a new intent, then waits for the screen to settle. It reads SessionView's private page list
 * by reflection and checks that an upward drag of 200 pixels brings the third page to where the
 * second was. It also checks that tapping the third page starts FullPageActivity on page index 2.
 * PortalScreen and FullPageScreen supply the screens, the waits and the touch helpers.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import min3d.core.Object3d;

import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The session view of the Portal (SessionView): the flip list of a notebook's pages. */
@RunWith(RobolectricTestRunner.class)
public class SessionViewTest {

    @Before
    public void setUp() {
        TestBooks.clear();
    }

    @Test
    public void thePageNumberBarOfAPageShowsTheFlipListWhereATapOpensAPage() throws Exception {
        String book = TestBooks.make("Trip", 3);
        PortalScreen screen = PortalScreen.start(book);
        FullPageActivity page = FullPageScreen.open(book, 1).activity;

        page.findViewById(R.id.bootom_toolbar_page_group).performClick();
        // Robolectric only records the started intent, so it is delivered to Portal's controller
        // by hand below.
        Intent session = PortalScreen.started("com.galdador.android.intent.action.SESSION_VIEW");
        assertEquals(Portal.class.getName(), session.getComponent().getClassName());
        screen.controller.newIntent(session);
        PortalScreen.waitFor(screen::settled);

        // mSessionView and mRectangleList are private fields, read by name through reflection.
        SessionView flip = screen.field("mSessionView");
        assertTrue(flip.isVisible());
        ArrayList<Object> pages = ReflectionHelpers.getField(flip, "mRectangleList");
        assertEquals(3, pages.size());
        Object3d second = ReflectionHelpers.getField(pages.get(1), "mRectangle");
        Object3d third = ReflectionHelpers.getField(pages.get(2), "mRectangle");
        // The list opens on the page it came from; a drag up flips to the next one.
        float[] at = screen.pointOf(second);
        screen.dragAt(at[0], at[1], 0, -200);
        // The third page must now sit within one pixel of the second page's earlier height.
        assertEquals(at[1], screen.pointOf(third)[1], 1);

        screen.tap(third);
        Intent open = PortalScreen.started("com.galdador.android.intent.action.NOTE_EDIT");
        assertEquals(FullPageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(book, open.getStringExtra("book_uuid"));
        // page_index counts from zero, so the third page is 2; the default of -1 shows when the
        // extra is missing.
        assertEquals(2, open.getIntExtra("page_index", -1));
    }
}
