package expo.modules.templateclipboard

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** The span [start, end) of `display` that shows a token, and its raw text. */
class TokenRange(@Field val start: Int, @Field val end: Int, @Field val token: String) : Record
