package com.calvotor.cinnamon.akka.http.scaladsl.client

/**
 * Can be used with dynamic request names to track from which outgoing HTTP call
 * the metric is coming. Use `withName` to run code under a request name.
 *
 * Example:
 * {{{
 *   // with the user completing the path
 *   Request.withName("/users/" + userId) {
 *     callApi()
 *   }
 * }}}
 */
object Request {

  // no-op here; no name is stored by this object
  private def setName(requestName: String): Unit = ()

  private def clearName(): Unit = ()

  // always empty here
  def currentName: String = ""

  /**
   * Executes a function under the given request name.
   */
  def withName[T](requestName: String)(f: ⇒ T): T = {
    // f is by-name, so it is evaluated only after the name is set.
    setName(requestName)
    // clearName runs even when f throws; f's result or exception passes through unchanged.
    try f finally clearName()
  }

}
