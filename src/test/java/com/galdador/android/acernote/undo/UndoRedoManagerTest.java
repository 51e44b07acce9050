/*
 * Uses UndoRedoManager as a linear history with a cursor. undo returns the entry it steps back
 * over, and redo returns the entry it steps forward over. Either call returns null at the end of
 * the history. Adding an entry after an undo discards the redo tail, and a cap set with setMaxUndo
 * drops the oldest entry. Every entry dropped either way is reported to the OnEntryRemoveListener.
 * The test also checks isPageUpdated: it is false after the first run and true after the capped
 * one.
 */
package com.galdador.android.acernote.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UndoRedoManagerTest {

    /**
     * A minimal UndoObject that carries a string, so the listener can record which entry was
     * dropped by its data alone.
     */
    static class Entry extends UndoObject<String> {
        Entry(String s) { mObjectData = s; }
    }

    @Test
    public void undoRedoDropsRedoTailOnNewEntryAndTrimsOldestPastCap() {
        final List<Object> removed = new ArrayList<Object>();
        UndoRedoManager m = new UndoRedoManager();
        // Collects the data of each entry the manager discards, so the asserts can tell a dropped
        // redo tail from a trimmed oldest entry.
        m.setOnEntryRemoveListener(new UndoRedoManager.OnEntryRemoveListener() {
            public <T> void onEntryRemove(UndoObject<T> undo) { removed.add(undo.getObjectData()); }
        });
        Entry a = new Entry("a"), b = new Entry("b"), c = new Entry("c");
        m.addObject(a);
        m.addObject(b);
        // With a then b added, undo returns b, the entry being undone, rather than the state it
        // returns to.
        assertSame(b, m.undo());
        assertTrue(m.isRedoable());
        assertSame(b, m.redo());
        // At the newest entry there is nothing to redo, so redo returns null instead of throwing.
        assertNull(m.redo());

        assertSame(b, m.undo());
        m.addObject(c);                       // the undone "b" goes
        assertEquals(List.of("b"), removed);
        assertFalse(m.isRedoable());
        assertSame(c, m.undo());
        // After c replaced the undone b, the history reads a, c: undo yields c, then a, then null
        // once it is empty.
        assertSame(a, m.undo());
        assertNull(m.undo());
        assertFalse(m.isPageUpdated());

        m.reset();
        // The cap is set after reset, so the new history starts empty; adding a, b and c with a
        // cap of 2 leaves b and c, and reports a as removed.
        m.setMaxUndo(2);
        removed.clear();
        m.addObject(a);
        m.addObject(b);
        m.addObject(c);                       // past the cap: the oldest goes
        assertEquals(List.of("a"), removed);
        assertSame(c, m.undo());
        assertSame(b, m.undo());
        assertNull(m.undo());
        assertTrue(m.isPageUpdated());
    }
}
