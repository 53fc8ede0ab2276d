// Stand-in for Expo's Field: marks a Record's property that a JavaScript object's key fills; a
// missing key keeps the property's default.
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
