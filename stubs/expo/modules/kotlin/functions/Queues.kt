// Stand-in for the Expo modules host: the queue an async function runs on.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
