/*
 * Checks the module through Host. Copy and Cut widen a selection to whole tokens and put raw token
 * text on the clipboard. A repeated update replaces the ranges, and detach restores whatever
 * callback the field had before the first update. A field whose text no longer matches gets a
 * toast, other menu calls pass to the earlier callback, and wrong ids or empty selections do
 * nothing.
 */
package expo.modules.templateclipboard

import android.view.ActionMode
import org.junit.Assert.*
import org.junit.Test
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

class TemplateClipboardModuleTest : Host() {
  /**
   * Plays a callback the field had before the module took over, so tests can check delegation and
   * restoration.
   */
  private val original = mock<ActionMode.Callback>()

  @Test
  fun copyPutsRawTokensOfTheWidenedSelection() {
    assertEquals(true, bind())
    assertTrue(choose(android.R.id.copy, 6, 16))
    assertEquals("{{to}}, love {{from}}", clip)
    assertEquals("Automation template", clipboard.primaryClipDescription!!.label)
  }

  @Test
  fun cutRemovesTheWidenedRange() {
    bind()
    assertTrue(choose(android.R.id.cut, 16, 19))
    assertEquals("{{from}}!", clip)
    assertEquals("Dear Ann, love ", field.text.toString())
    // The caret lands at 15, where the widened cut began.
    assertEquals(15, field.selectionStart)
  }

  @Test
  fun secondUpdateRefreshesAndDetachRestoresTheFirstCallback() {
    field.customSelectionActionModeCallback = original
    bind()
    bind("Hi Cy", listOf(TokenRange(3, 5, "{{name}}")))
    // [0,4), "Hi C", reaches into the new range [3,5), so it widens to [0,5) and gives "Hi
    // {{name}}"; the Ann/Bob ranges no longer apply.
    choose(android.R.id.copy, 0, 4)
    assertEquals("Hi {{name}}", clip)
    call("detach", field.id)
    // Even after two updates, detach restores the callback from before the first, so the second
    // update did not record the module's own callback as the one to restore.
    assertSame(original, field.customSelectionActionModeCallback)
  }

  @Test
  fun detachRestoresNoCallback() {
    bind()
    call("detach", field.id)
    assertNull(field.customSelectionActionModeCallback)
  }

  @Test
  fun staleTextShowsToastAndChangesNothing() {
    bind()
    // The field now differs from the text given to update, so Cut is refused yet still reports the
    // item as handled.
    field.setText("Dear Ann")
    assertTrue(choose(android.R.id.cut, 0, 4))
    assertEquals("Text is updating. Try copying again.", ShadowToast.getTextOfLatestToast())
    assertNull(clip)
    assertEquals("Dear Ann", field.text.toString())
  }

  @Test
  fun otherActionsGoToTheEarlierCallback() {
    field.customSelectionActionModeCallback = original
    bind()
    val mode = mock<ActionMode>()
    val menu = RoboMenu()
    val item = RoboMenuItem(android.R.id.selectAll)
    with(field.customSelectionActionModeCallback) {
      onCreateActionMode(mode, menu)
      onPrepareActionMode(mode, menu)
      onActionItemClicked(mode, item)
      onDestroyActionMode(mode)
    }
    verify(original).onCreateActionMode(mode, menu)
    verify(original).onPrepareActionMode(mode, menu)
    verify(original).onActionItemClicked(mode, item)
    verify(original).onDestroyActionMode(mode)
  }

  @Test
  fun harmlessMistakesAreIgnored() {
    // No view has id 99, so update returns false; detach with 99 is a no-op, and a collapsed
    // selection at 3 returns false.
    assertEquals(false, call("update", 99, display, tokens))
    bind()
    call("detach", 99)
    assertFalse(choose(android.R.id.copy, 3, 3))
    assertNull(clip)
  }
}
