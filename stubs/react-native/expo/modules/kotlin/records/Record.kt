// Stand-in for Expo's Record: a class that the host fills from a JavaScript object.
package expo.modules.kotlin.records

interface Record
