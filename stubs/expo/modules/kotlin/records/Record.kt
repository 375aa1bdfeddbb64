// Stand-in for the Expo modules host: a record that a JavaScript object becomes, and its fields' mark.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY)
annotation class Field
