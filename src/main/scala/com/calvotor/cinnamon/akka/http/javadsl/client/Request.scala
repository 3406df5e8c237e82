package com.calvotor.cinnamon.akka.http.javadsl.client

import java.util.function.Supplier

import com.calvotor.cinnamon.akka.http.scaladsl.{ client ⇒ scaladsl }

/**
 * Can be used with dynamic request names to track from which outgoing HTTP call
 * the metric is coming. Use `withName` to run code under a request name.
 *
 * Example:
 * {{{
 *   // with the user completing the path
 *   Request.withName("/users/" + userId, () -> callApi())
 * }}}
 */
object Request {

  /**
   * Executes a function under the given request name.
   */
  def withName[T](requestName: String, f: Supplier[T]): T = {
    // f.get sits in a by-name block, so the supplier runs inside the Scala withName, only after
    // the name is set.
    scaladsl.Request.withName(requestName) { f.get }
  }
}
