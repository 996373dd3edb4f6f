/*
 * Stand-in for what Expo's compiler plugin adds to a record so that its fields can be read
 * without reflection; no registry here serves that plugin.
 */
package unnamed

interface IntrospectionData

object RecordIntrospection : IntrospectionData

interface Introspectable {
  fun getIntrospectionData(): IntrospectionData
}
