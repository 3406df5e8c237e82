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

  // the name of the block that runs on this thread
  private val name = new ThreadLocal[String]

  private def setName(requestName: String): Unit = name.set(requestName)

  private def clearName(): Unit = name.remove()

  // empty outside a block
  def currentName: String = Option(name.get).getOrElse("")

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
