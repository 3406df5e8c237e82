/*
 * Bridges Akka HTTP lifecycle callbacks to metrics: each callback returns an opaque context that
 * the caller passes back at the next stage, and the methods pattern-match on it to decide whether
 * instrumentation is active for that call. Client traffic flows through clientRequest,
 * clientRequestDispatched and clientResponse, carrying an HttpRequestContext that gains its pool
 * instruments at dispatch. Server traffic flows through serverBound, serverConnectionStarted,
 * serverRequest and serverResponse, with ServerInstruments acquired and released in a shared
 * container. Metadata, logging and backends are reused from actor instrumentation when it exists;
 * otherwise they are built here, and locally started backends are shut down when the actor system
 * terminates.
 */
package cinnamon.akka.http

import java.net.InetSocketAddress
import akka.actor.ActorSystem
import scala.collection.immutable
import cinnamon.compat.CollectionConverters._
import akka.http.scaladsl.HttpExt
import akka.http.scaladsl.model._
import cinnamon.akka.{ AkkaMeta, CinnamonActorInstrumentation }
import com.calvotor.cinnamon.akka.MessageClassFormatter
import com.calvotor.cinnamon.meta.CinnamonMeta
import cinnamon.backend.CinnamonBackends
import cinnamon.core.akka.AkkaLoggingProvider
import cinnamon.time.Timestamp
import cinnamon.instrument.akka.http.{ AkkaHttpEnsemble, AkkaHttpInstrumentation }

object CinnamonAkkaHttpInstrumentation {

  def create(system: ActorSystem): CinnamonAkkaHttpInstrumentation = new CinnamonAkkaHttpInstrumentation(system)

  /**
   * When an ensemble is installed, every Cinnamon instance it holds is returned; otherwise a
   * single directly installed instance is looked up, and a null result from access becomes an
   * empty sequence through Option.
   */
  def getAllFrom(httpExt: HttpExt): immutable.Seq[CinnamonAkkaHttpInstrumentation] =
    // when the Ensemble is installed in the AkkaHttpInstrumentation
    Option(AkkaHttpInstrumentation.access(httpExt, classOf[AkkaHttpEnsemble])) match {
      case Some(composite) => composite.getAll(classOf[CinnamonAkkaHttpInstrumentation]).asScala.toSeq
      case _               => Option(AkkaHttpInstrumentation.access(httpExt, classOf[CinnamonAkkaHttpInstrumentation])).toSeq
    }

  /**
   * Returns the first instance found, or null when there is none.
   */
  def getFrom(httpExt: HttpExt): CinnamonAkkaHttpInstrumentation =
    getAllFrom(httpExt).headOption.orNull

  /**
   * Context returned by serverRequest; serverResponse subtracts start from the current timestamp
   * to get the response time.
   */
  case class RequestInfo(instruments: ServerInstruments, start: Long)
}

class CinnamonAkkaHttpInstrumentation(system: ActorSystem) extends AkkaHttpInstrumentation {

  import CinnamonAkkaHttpInstrumentation._
  import ServerInstruments._
  import cinnamon.instrument.akka.http.AkkaHttpInstrumentation.EMPTY_CONTEXT

  /**
   * Set only during construction, and only when backends are started here, so the termination hook
   * never shuts down backends shared by actor instrumentation.
   */
  private var _localBackends: Boolean = false
  def localBackends: Boolean = _localBackends

  val config = system.settings.config
  /**
   * Later fields read actorInstr, so it must stay declared above them; it may be null, and each
   * dependent field then builds its own value from config.
   */
  val actorInstr = CinnamonActorInstrumentation.getFrom(system)
  val cinnamonMeta = if (actorInstr != null) actorInstr.cinnamonMeta else CinnamonMeta.fromConfig(config)
  val logging = if (actorInstr != null) actorInstr.logging else new AkkaLoggingProvider(system.eventStream)

  private val messageClassFormatter: MessageClassFormatter = {
    val logger = logging.get(getClass)
    val classLoader = getClass.getClassLoader
    MessageClassFormatter.messageClassFormatter(config, classLoader, logger)
  }

  val akkaMeta: AkkaMeta =
    if (actorInstr != null) actorInstr.akkaMeta
    else new AkkaMeta(config, system.name, cinnamonMeta, messageClassFormatter)

  val akkaHttpMeta = new AkkaHttpMeta(config, akkaMeta)

  val backends: CinnamonBackends =
    // Shared backends are reused only when they exist and hold at least one backend; an empty set
    // falls through to starting local backends.
    if (actorInstr != null && actorInstr.backends != null && !actorInstr.backends.getBackends.isEmpty) actorInstr.backends
    else {
      _localBackends = true
      new CinnamonBackends(cinnamonMeta, config, logging).start()
    }

  private val httpConfiguration: HttpConfiguration = new HttpConfiguration(system.settings.config, logging)
  private val serverInstruments = new ServerInstrumentsContainer(akkaHttpMeta, backends)

  // Shuts down only locally started backends, then destroys all server instruments.
  system.registerOnTermination {
    if (localBackends) CinnamonBackends.shutdown(backends)
    serverInstruments.destroy()
  }

  override def isEnabled(): Boolean = true

  override def isPathDirectiveMappingEnabled(): Boolean = true

  /**
   * The returned pool context is handed back at dispatch and at pool stop; the pool identity is
   * built from name and uid.
   */
  override def clientPoolStarted(host: String, port: Int, name: String, uid: Int): AnyRef =
    ClientPoolInstruments(akkaHttpMeta.HttpClientPoolIdentity(name, uid), akkaHttpMeta, backends)

  override def clientPoolStopped(poolContext: AnyRef): Unit =
    poolContext match {
      case poolInstruments: ClientPoolInstruments => poolInstruments.destroy()
      case _                                      => // Do nothing
    }

  /**
   * Returns null when the host and port have no HttpClientConfiguration or the path's settings
   * disable metrics, so every later client stage does nothing. The identifier falls back from
   * requestName to the configured service name to the authority text.
   */
  override def clientRequest(request: HttpRequest, requestName: String): AnyRef =
    httpConfiguration.getHttpClientConfiguration(request.uri.authority.host.toString, request.uri.authority.port) match {
      case configuration: HttpClientConfiguration =>
        val httpClientSettings = configuration.getHttpClientSettings(request.uri.path.toString)
        if (httpClientSettings != null && httpClientSettings.createMetrics) {
          val identifier =
            if (requestName != null) requestName
            else if (configuration.endpointContext.serviceName != null) configuration.endpointContext.serviceName
            else request.uri.authority.toString()

          // Populate request context without pool context, before instruments are ready
          HttpRequestContext(identifier, Timestamp.now)
        } else null

      case _ => null // Instrumentation disabled for given authority+port
    }

  /**
   * Counts a connection and a request only when both contexts are instrumented, and copies the
   * pool into the context so clientResponse reaches the same instruments and undoes the connection
   * increment.
   */
  override def clientRequestDispatched(request: HttpRequest, requestContext: AnyRef, poolContext: AnyRef): AnyRef =
    requestContext match {
      case ctx: HttpRequestContext =>
        poolContext match {
          case poolInstruments: ClientPoolInstruments =>
            poolInstruments.addToConnections()
            val clientInstruments = poolInstruments.getOrCreateClientInstruments(ctx.identifier)
            clientInstruments.incrementRequests()

            // Set the poolContext instruments
            ctx.copy(poolContext = poolContext)

          case _ => requestContext
        }

      case _ => requestContext
    }

  override def clientModifyRequest(request: HttpRequest, dispatchedContext: AnyRef): HttpRequest = request

  /**
   * Runs for failed and successful responses alike. The time is measured from the timestamp taken
   * in clientRequest, so it includes any wait before dispatch: a stamp of 1000 with now at 5000
   * records 4000.
   */
  override def clientResponse(request: HttpRequest, response: scala.util.Try[HttpResponse], dispatchedContext: AnyRef): AnyRef = {
    dispatchedContext match {
      case ctx: HttpRequestContext =>
        ctx.poolContext match {
          case poolInstruments: ClientPoolInstruments =>
            poolInstruments.removeFromConnections()
            val clientInstruments = poolInstruments.getOrCreateClientInstruments(ctx.identifier)
            val startTime = ctx.singleRequestTimeStamp
            val diffTime = Timestamp.now - startTime
            clientInstruments.setServiceResponseTime(diffTime)

          case _ => // user skipped instrumentation at request phase; do nothing
        }
      case _ => // user skipped instrumentation at request phase; do nothing
    }
    dispatchedContext
  }

  override def clientResponseCompleted(responseContext: AnyRef): Unit = ()

  override def serverBound(localAddress: InetSocketAddress): AnyRef = {
    val serverConfiguration = httpConfiguration.getHttpServerConfiguration(localAddress)
    // Returns null when server metrics are disabled for this address, which makes later server
    // stages skip instrumentation.
    if (serverConfiguration.endpointContext.createServerMetrics)
      serverInstruments.getOrCreateAkkaHttpServerInstruments(localAddress, serverConfiguration)
    else null
  }

  override def serverUnbound(localAddress: InetSocketAddress, serverContext: AnyRef): Unit =
    serverContext match {
      case instruments: ServerInstruments => serverInstruments.release(instruments)
      case _                              => // Skipped instrumentation at bind stage
    }

  /**
   * Each instrumented connection acquires the instruments once, balanced by the release in
   * serverConnectionEnded; uninstrumented connections get EMPTY_CONTEXT.
   */
  override def serverConnectionStarted(localAddress: InetSocketAddress, remoteAddress: InetSocketAddress, serverContext: AnyRef): AnyRef =
    serverContext match {
      case instruments: ServerInstruments =>
        serverInstruments.acquire(instruments)
        instruments.connection()
        instruments
      case _ => EMPTY_CONTEXT
    }

  override def serverConnectionEnded(localAddress: InetSocketAddress, remoteAddress: InetSocketAddress, connectionContext: AnyRef): Unit =
    connectionContext match {
      case instruments: ServerInstruments => serverInstruments.release(instruments)
      case _                              => // Skipped instrumentation at connection stage
    }

  /**
   * Counts the request and stamps its start time for serverResponse.
   */
  override def serverRequest(request: HttpRequest, connectionContext: AnyRef): AnyRef =
    connectionContext match {
      case instruments: ServerInstruments =>
        instruments.request()
        RequestInfo(instruments, Timestamp.now)
      case _ => EMPTY_CONTEXT
    }

  override def serverRequestSuspended(request: HttpRequest, requestContext: AnyRef): AnyRef = requestContext

  override def serverRequestResumed(request: HttpRequest, suspendedContext: AnyRef): AnyRef = suspendedContext

  override def serverResponse(
      request: HttpRequest,
      response: HttpResponse,
      endpointName: String,
      suspendedContext: AnyRef,
      resumedContext: AnyRef,
      connectionContext: AnyRef
  ): HttpResponse = {
    // Suspend and resume pass contexts through unchanged, so this is still the RequestInfo built
    // in serverRequest. Endpoint metrics are recorded in addition to server metrics, keyed by HTTP
    // method and endpoint name, only when the name is non-empty and its settings enable metrics;
    // the response itself is returned unchanged.
    suspendedContext match {
      case RequestInfo(instruments, start) =>
        val responseTime = Timestamp.now - start
        val statusCode = response.status.intValue
        instruments.response(responseTime, statusCode)

        if (endpointName.nonEmpty) {
          val settings = instruments.httpServerConfiguration.getHttpServerSettings(endpointName)
          if (settings != null && settings.createMetrics) {
            serverInstruments
              .getOrCreateEndpointInstruments(instruments, request.method.value, endpointName, settings.statusCodeClasses)
              .response(responseTime, statusCode)
          }
        }
      case _ => // skipped instrumentation at request phase
    }

    response
  }

  override def serverRequestCompleted(request: HttpRequest, resumedContext: AnyRef): Unit = ()

}
