// Stand-in for Expo's module definition: the builder that a module's definition() runs, and the
// calls of its functions with JavaScript values (strings, numbers as Double, booleans, null, maps
// and lists), each converted to its parameter's type.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

@Suppress("FunctionName")
inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class FunctionDefinition(val types: List<Class<*>>, val body: (Array<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  private val functions: Map<String, FunctionDefinition>,
) {
  /** Resolves [promise] with the result, or rejects it with the thrown exception's message. */
  fun call(functionName: String, args: List<Any?>, promise: Promise) {
    val function = functions[functionName]
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "no function $functionName in $name", null)
    try {
      var index = 0
      // Missing arguments become null and extra ones are ignored here, whereas Expo rejects a call
      // with more arguments than parameters or fewer than its required ones.
      val values = function.types.map { if (it == Promise::class.java) promise else convert(args.getOrNull(index++), it) }
      val result = function.body(values.toTypedArray())
      // A function that takes the Promise answers through it itself.
      if (Promise::class.java !in function.types) promise.resolve(result.takeUnless { it == Unit })
    } catch (e: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", e.message ?: e.toString(), e)
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == Int::class.java || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Double::class.java || type == Double::class.javaObjectType -> (value as Number).toDouble()
    Record::class.java.isAssignableFrom(type) -> toRecord(value as Map<*, *>, type)
    type.isPrimitive -> value
    else -> type.cast(value)
  }

  private fun toRecord(map: Map<*, *>, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { field.name } ?: continue
      if (map.containsKey(key)) {
        field.isAccessible = true
        field.set(record, convert(map[key], field.type))
      }
    }
    return record
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = LinkedHashSet<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null

  @PublishedApi
  internal val functions = LinkedHashMap<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = FunctionDefinition(emptyList()) { body() }
  }

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(P0::class.java)) { body(it[0] as P0) }
  }

  /**
   * The body runs at once on the calling thread, the same as Function; Expo runs async functions
   * off the calling thread.
   */
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    Function(name, body)

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] =
      FunctionDefinition(listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) {
    functions[name] = FunctionDefinition(listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions)
}
