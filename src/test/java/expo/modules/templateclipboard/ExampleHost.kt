/*
 * Sets up a Robolectric activity holding one EditText and a TemplateClipboardModule whose
 * functions are looked up by name, then drives them the way the app would. Host binds the field
 * through update, after writing the same text into the field. It imitates a menu pick by selecting
 * a range and calling the field's custom selection callback. ExampleHost prints the clipboard and
 * the field after a Copy and then a Cut.
 */
package expo.modules.templateclipboard

import android.app.Activity
import android.content.ClipboardManager
import android.widget.EditText
import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper

/** The app's part: one text field on screen, and the module's functions called by name. */
@RunWith(RobolectricTestRunner::class)
open class Host {
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val field = EditText(activity).apply { id = 7 }.also(activity::setContentView)
  val functions = TemplateClipboardModule().apply { appContext = AppContext(activity) }.definition().functions
  val display = "Dear Ann, love Bob!"
  /**
   * Each range covers the three letters of a name: display[5,8) is "Ann" and display[15,18) is
   * "Bob".
   */
  val tokens = listOf(TokenRange(5, 8, "{{to}}"), TokenRange(15, 18, "{{from}}"))
  val clipboard get() = activity.getSystemService(ClipboardManager::class.java)!!
  val clip get() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

  /**
   * The main looper is idled after each call so that a function posted there runs before get()
   * reads its result; otherwise get() would wait on a task that never ran.
   */
  fun call(name: String, vararg args: Any?) =
    functions.getValue(name).call(*args).also { ShadowLooper.idleMainLooper() }.get()

  fun bind(text: String = display, ranges: List<TokenRange> = tokens): Any? {
    // Writing the text first keeps the field equal to what update receives; a later mismatch makes
    // Copy and Cut show a toast instead.
    field.setText(text)
    return call("update", field.id, text, ranges)
  }

  fun choose(itemId: Int, start: Int, end: Int): Boolean {
    field.setSelection(start, end)
    // The action mode is a Mockito mock and the item a Robolectric fake that carries only the id,
    // so the result is whatever the installed callback returns for that id.
    return field.customSelectionActionModeCallback.onActionItemClicked(mock(), RoboMenuItem(itemId))
  }
}

class ExampleHost : Host() {
  @Test
  fun run() {
    println("update: " + bind())
    // Copy of [6,16), "nn, love B", touches both names, so it widens to [5,18) and the clipboard
    // gets "{{to}}, love {{from}}".
    choose(android.R.id.copy, 6, 16)
    println("after Copy: clipboard \"$clip\", field \"${field.text}\"")
    // Cut of [16,19), "ob!", widens to [15,19): the clipboard gets "{{from}}!" and the field keeps
    // "Dear Ann, love ".
    choose(android.R.id.cut, 16, 19)
    println("after Cut: clipboard \"$clip\", field \"${field.text}\"")
  }
}
