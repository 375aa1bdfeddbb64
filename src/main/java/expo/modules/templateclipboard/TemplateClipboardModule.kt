/*
 * Exposes an Expo module that makes copy and cut on an Android EditText put raw template tokens on
 * the clipboard in place of the text each token displays as. `update` stores the current display
 * text and token ranges for a view, and the first time it sees a view it also wraps that view's
 * selection action-mode callback. `detach` drops the stored data and puts the earlier callback
 * back. The callback looks up `bindings` on each action, so later updates apply without
 * reinstalling it, and both functions run on the main queue.
 */
package expo.modules.templateclipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min

class TemplateClipboardModule : Module() {
  private val bindings: WeakHashMap<EditText, Binding> = WeakHashMap()

  override fun definition() = ModuleDefinition {
    Name("TemplateClipboard")

    AsyncFunction("update") { viewId: Int, display: String, tokens: List<TokenRange> ->
      val input = appContext.findView<EditText>(viewId) ?: return@AsyncFunction false
      val binding = bindings[input]

      if (binding != null) {
        binding.display = display
        binding.tokens = tokens
      } else {
        // The view's existing callback is kept so that other menu actions still reach it and
        // `detach` can restore it.
        bindings[input] = Binding(display, tokens, input.customSelectionActionModeCallback)

        input.customSelectionActionModeCallback = object : ActionMode.Callback {
          override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean =
            bindings[input]?.original?.onCreateActionMode(mode, menu) ?: true

          override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean =
            bindings[input]?.original?.onPrepareActionMode(mode, menu) ?: false

          override fun onDestroyActionMode(mode: ActionMode) {
            bindings[input]?.original?.onDestroyActionMode(mode)
          }

          override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val binding = bindings[input] ?: return false

            if (item.itemId != android.R.id.copy && item.itemId != android.R.id.cut)
              return binding.original?.onActionItemClicked(mode, item) ?: false

            // If the field no longer matches the last display text it was sent, the token offsets
            // may not fit the text, so copying is refused until the next `update`.
            if (input.text.toString() != binding.display) {
              Toast.makeText(input.context, "Text is updating. Try copying again.", Toast.LENGTH_SHORT).show()
              return true
            }

            var start = min(input.selectionStart, input.selectionEnd)
            var end = max(input.selectionStart, input.selectionEnd)
            // A missing selection (start -1) or an empty one is left unhandled.
            if (start < 0 || start == end) return false

            // Widen the selection so that no token is copied or cut partially
            for (token in binding.tokens) {
              // The comparisons are strict, so an edge already on a token boundary stays where it
              // is; with a token at 5..12, a selection of 8..20 becomes 5..20.
              if (start > token.start && start < token.end) start = token.start
              if (end > token.start && end < token.end) end = token.end
            }

            // Replace each token's displayed text with its raw token
            with(StringBuilder()) {
              var lastIdx = start

              for (token in binding.tokens) {
                // Only tokens wholly inside the range are replaced, and the tokens must be
                // ascending and non-overlapping so that `lastIdx` never passes `token.start`; with
                // display "Hi Bob" and a token at 3..6 holding "{name}", the clip is "Hi {name}".
                if (token.start < start || token.end > end) continue

                append(binding.display.substring(lastIdx, token.start))
                append(token.token)
                lastIdx = token.end
              }

              append(binding.display.substring(lastIdx, end))

              val clipboard = input.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
              clipboard.setPrimaryClip(ClipData.newPlainText("Automation template", toString()))
            }

            if (item.itemId == android.R.id.cut) {
              // Cut removes the widened range, not the user's original selection.
              input.text.delete(start, end)
              input.setSelection(start)
            }

            mode.finish()
            return true
          }
        }
      }

      // True only tells the caller that the view was found.
      return@AsyncFunction true
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("detach") { viewId: Int ->
      val input = appContext.findView<EditText>(viewId) ?: return@AsyncFunction
      // Detaching a view that was never bound does nothing.
      val binding = bindings.remove(input) ?: return@AsyncFunction
      input.customSelectionActionModeCallback = binding.original
    }.runOnQueue(Queues.MAIN)
  }

  private class Binding(var display: String, var tokens: List<TokenRange>, val original: ActionMode.Callback?)
}
