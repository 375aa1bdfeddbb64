// Stand-in for the Expo modules host (expo-modules-core): a module, its context and its functions by name.
package expo.modules.kotlin.modules

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.functions.Queues
import java.util.concurrent.FutureTask

class AppContext(val currentActivity: Activity) {
  inline fun <reified T : View> findView(viewId: Int): T? = currentActivity.findViewById<View>(viewId) as? T
}

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class AsyncFunctionComponent(private val body: (List<Any?>) -> Any?) {
  private var handler: Handler? = null

  // MAIN is the main looper; with no queue a call runs at once.
  fun runOnQueue(queue: Queues) = apply { handler = Handler(Looper.getMainLooper()) }

  /**
   * Expo itself runs an async function with no queue set off the main thread, not inline on the
   * caller as here.
   */
  fun call(vararg args: Any?) = FutureTask { body(args.asList()) }.also { handler?.post(it) ?: it.run() }
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinition {
  var name = ""
  val functions = HashMap<String, AsyncFunctionComponent>()

  fun Name(name: String) = run { this.name = name }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = add(name) { body(it[0] as P0) }

  fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    add(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  private fun add(name: String, body: (List<Any?>) -> Any?) = AsyncFunctionComponent(body).also { functions[name] = it }
}

fun ModuleDefinition(block: ModuleDefinition.() -> Unit) = ModuleDefinition().apply(block)
