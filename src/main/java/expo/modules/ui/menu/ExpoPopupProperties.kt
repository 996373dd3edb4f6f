/*
 * Carries four popup behaviour flags as a record whose fields are filled by Field, each true
 * unless set, and always reports RecordIntrospection as its introspection data.
 */
package expo.modules.ui.menu

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

import unnamed.Introspectable
import unnamed.IntrospectionData
import unnamed.RecordIntrospection

data class ExpoPopupProperties(
  @Field var focusable: Boolean = true,
  @Field var dismissOnBackPress: Boolean = true,
  @Field var dismissOnClickOutside: Boolean = true,
  @Field var clippingEnabled: Boolean = true
) : Record, Introspectable {

  override fun getIntrospectionData(): IntrospectionData = RecordIntrospection
}
