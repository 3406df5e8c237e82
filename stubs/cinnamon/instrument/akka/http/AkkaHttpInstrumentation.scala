// Stand-in for the agent that weaves akka-http: that agent loads an instrumentation, installs it on
// an Http extension and calls these callbacks. It is not part of this project; this file gives
// only the surface that the instrumentation and its host use.
package cinnamon.instrument.akka.http

import java.net.InetSocketAddress

import akka.http.scaladsl.HttpExt
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }

import scala.util.Try

abstract class AkkaHttpInstrumentation {
  def isEnabled(): Boolean
  def isPathDirectiveMappingEnabled(): Boolean

  def clientPoolStarted(host: String, port: Int, name: String, uid: Int): AnyRef
  def clientPoolStopped(poolContext: AnyRef): Unit
  def clientRequest(request: HttpRequest, requestName: String): AnyRef
  def clientRequestDispatched(request: HttpRequest, requestContext: AnyRef, poolContext: AnyRef): AnyRef
  def clientModifyRequest(request: HttpRequest, dispatchedContext: AnyRef): HttpRequest
  def clientResponse(request: HttpRequest, response: Try[HttpResponse], dispatchedContext: AnyRef): AnyRef
  def clientResponseCompleted(responseContext: AnyRef): Unit

  def serverBound(localAddress: InetSocketAddress): AnyRef
  def serverUnbound(localAddress: InetSocketAddress, serverContext: AnyRef): Unit
  def serverConnectionStarted(localAddress: InetSocketAddress, remoteAddress: InetSocketAddress, serverContext: AnyRef): AnyRef
  def serverConnectionEnded(localAddress: InetSocketAddress, remoteAddress: InetSocketAddress, connectionContext: AnyRef): Unit
  def serverRequest(request: HttpRequest, connectionContext: AnyRef): AnyRef
  def serverRequestSuspended(request: HttpRequest, requestContext: AnyRef): AnyRef
  def serverRequestResumed(request: HttpRequest, suspendedContext: AnyRef): AnyRef
  def serverResponse(
      request: HttpRequest,
      response: HttpResponse,
      endpointName: String,
      suspendedContext: AnyRef,
      resumedContext: AnyRef,
      connectionContext: AnyRef
  ): HttpResponse
  def serverRequestCompleted(request: HttpRequest, resumedContext: AnyRef): Unit
}

object AkkaHttpInstrumentation {

  /**
   * The context of a request or connection that is not instrumented.
   */
  val EMPTY_CONTEXT: AnyRef = new AnyRef

  private val installed = java.util.Collections.synchronizedMap(new java.util.WeakHashMap[HttpExt, AnyRef])

  /**
   * Installs an AkkaHttpInstrumentation, or an AkkaHttpEnsemble of them, on an Http extension.
   */
  def install(httpExt: HttpExt, instrumentation: AnyRef): Unit = installed.put(httpExt, instrumentation)

  /**
   * What is installed on the Http extension when it is of the class, else null.
   */
  def access[T](httpExt: HttpExt, cls: Class[T]): T = {
    val instrumentation = installed.get(httpExt)
    if (cls.isInstance(instrumentation)) cls.cast(instrumentation) else null.asInstanceOf[T]
  }
}
