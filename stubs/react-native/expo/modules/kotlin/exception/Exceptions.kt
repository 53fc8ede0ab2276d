// Stand-in for Expo's exceptions that a module throws to reject a call.
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : IllegalStateException("The react context has been lost")
}
