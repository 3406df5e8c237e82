/*
 * Keeps HTTP server metrics for each local address string, with per-method and per-endpoint
 * metrics nested under each server. A container hands out shared server instances and counts
 * references: each getOrCreateAkkaHttpServerInstruments call adds one, and the release that brings
 * the count to zero removes the entry and destroys its metrics. Method and endpoint instruments
 * are cached in TrieMaps inside their parent, so destroying a server cascades through its methods
 * to their endpoints. Each response call marks a total rate and response-time recorder, then a
 * per-status-class pair picked by the code's hundreds range.
 */
package cinnamon.akka.http

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

import cinnamon.backend.CinnamonBackends
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.{Rate, Recorder}

import scala.collection.concurrent.TrieMap

object ServerInstruments {

  def apply(key: String, identity: Identity, akkaHttpMeta: AkkaHttpMeta, backends: CinnamonBackends,
            httpServerConfiguration: HttpServerConfiguration): ServerInstruments =
    new ServerInstruments(key, identity, akkaHttpMeta, backends, httpServerConfiguration)

  /**
   * Each container owns one server map. Being inside the companion object, it can call the private
   * acquire, release and refs of ServerInstruments, so reference counts change only through a
   * container.
   */
  class ServerInstrumentsContainer(akkaHttpMeta: AkkaHttpMeta, backends: CinnamonBackends) {

    import akkaHttpMeta._

    private val akkaHttpServerInstruments = TrieMap[String, ServerInstruments]()

    /**
     * Returns the ServerInstruments for the given local address, creating them if needed,
     * and increments their reference count.
     */
    def getOrCreateAkkaHttpServerInstruments(localAddress: InetSocketAddress, httpServerConfiguration: HttpServerConfiguration): ServerInstruments = {
      val serverKey = HttpServerIdentity.asString(localAddress)
      // There is one instance per local address string. The httpServerConfiguration passed by the
      // first caller is kept, and later callers' configurations are ignored.
      // Every call adds one reference, so each call must be matched by one release. The lookup and
      // the acquire hold the map's lock, so a release cannot remove the entry between them.
      akkaHttpServerInstruments.synchronized {
        val instruments = akkaHttpServerInstruments.getOrElseUpdate(serverKey, {
          val httpServerIdentity = HttpServerIdentity(serverKey)
          ServerInstruments(serverKey, httpServerIdentity, akkaHttpMeta, backends, httpServerConfiguration)
        })
        instruments.acquire()
        instruments
      }
    }

    /**
     * Methods are cached by their raw string inside the server instance, outside the container's
     * lock. Later calls with the same method string return the cached RequestInstruments, and no
     * shown code removes those entries before the server is destroyed.
     */
    def getOrCreateRequestInstruments(serverInstruments: ServerInstruments, requestMethod: String): RequestInstruments = {
      serverInstruments.requestInstruments.getOrElseUpdate(requestMethod, {
        val httpRequestMethodIdentity = HttpServerMethodIdentity(requestMethod, serverInstruments.identity)
        RequestInstruments(requestMethod, httpRequestMethodIdentity)
      })
    }

    /**
     * Creates the method entry first if it is missing, then looks up the endpoint by name within
     * it. statusCodeClasses is read only when the endpoint is first built, so a later call with a
     * different flag gets the existing instance unchanged.
     */
    def getOrCreateEndpointInstruments(serverInstruments: ServerInstruments, requestMethod: String,
                                       endpointName: String, statusCodeClasses: Boolean): EndpointInstruments = {
      val requestInstruments = getOrCreateRequestInstruments(serverInstruments, requestMethod)
      requestInstruments.endpointInstruments.getOrElseUpdate(endpointName, {
        val endpointIdentity = HttpServerEndpointIdentity(endpointName, requestInstruments.identity)
        EndpointInstruments(endpointName, endpointIdentity, akkaHttpMeta, backends, statusCodeClasses)
      })
    }

    /**
     * Adds a reference to an instance the caller already holds, without a map lookup; like the
     * lookup method, it needs one matching release.
     */
    def acquire(instruments: ServerInstruments): Unit = instruments.acquire()

    def release(instruments: ServerInstruments): Unit = {
      var destroy = false

      // Destruction happens only when this release brings the count to zero and it is still zero.
      // The entry is removed from the map before destroy, so a later lookup for the same address
      // builds a fresh instance instead of returning destroyed metrics. The map's lock keeps a
      // lookup from acquiring the entry, or building a fresh one, until the old one is destroyed.
      akkaHttpServerInstruments.synchronized {
        // release returns the new count. For example, with refs at 1 this release returns 0, so
        // the entry is removed and destroyed; with refs at 2 it returns 1 and nothing else
        // happens.
        if (instruments.release() == 0 && instruments.refs == 0) {
          akkaHttpServerInstruments.remove(instruments.key)
          destroy = true
        }

        if (destroy) instruments.destroy()
      }
    }

    /**
     * Destroys every cached server whatever its reference count, then removes its key. Removing
     * keys during foreach works because a TrieMap iterates over a snapshot.
     */
    def destroy(): Unit = {
      akkaHttpServerInstruments foreach { case (key, instruments) =>
        instruments.destroy()
        akkaHttpServerInstruments -= key
      }
    }
  }
}

/**
 * Every server metric is created eagerly from the backend factory for this identity. That makes
 * seven rates and five recorders per instance, even before any traffic arrives.
 */
class ServerInstruments(val key: String, val identity: Identity, akkaHttpMeta: AkkaHttpMeta, val backends: CinnamonBackends,
                        val httpServerConfiguration: HttpServerConfiguration) {

  import akkaHttpMeta._

  /**
   * Starts at zero. The container raises it on each lookup or acquire and lowers it on each
   * release.
   */
  private val _refs = new AtomicInteger()
  val requestInstruments = TrieMap[String, RequestInstruments]()

  private val metricFactory = backends.metricsFor(identity)

  private val connections = metricFactory.createRate(HttpServerDescriptor.Connections)
  private val requests = metricFactory.createRate(HttpServerDescriptor.Requests)
  private val responses = metricFactory.createRate(HttpServerDescriptor.Responses)
  private val responses2xx = metricFactory.createRate(HttpServerDescriptor.Responses2xx)
  private val responses3xx = metricFactory.createRate(HttpServerDescriptor.Responses3xx)
  private val responses4xx = metricFactory.createRate(HttpServerDescriptor.Responses4xx)
  private val responses5xx = metricFactory.createRate(HttpServerDescriptor.Responses5xx)
  private val responseTime = metricFactory.createRecorder(HttpServerDescriptor.ResponseTime)
  private val responseTime2xx = metricFactory.createRecorder(HttpServerDescriptor.ResponseTime2xx)
  private val responseTime3xx = metricFactory.createRecorder(HttpServerDescriptor.ResponseTime3xx)
  private val responseTime4xx = metricFactory.createRecorder(HttpServerDescriptor.ResponseTime4xx)
  private val responseTime5xx = metricFactory.createRecorder(HttpServerDescriptor.ResponseTime5xx)

  def connection(): Unit = connections.mark()

  def request(): Unit = requests.mark()

  /**
   * nanos is recorded unchanged in both the total recorder and the class recorder. Codes below
   * 200, or 600 and above, count only toward the totals. For example, 404 marks responses and
   * responses4xx, while 101 marks responses alone.
   */
  def response(nanos: Long, code: Int): Unit = {
    responses.mark()
    responseTime.record(nanos)
    if (code >= 200) {
      if (code < 300)  {
        responses2xx.mark()
        responseTime2xx.record(nanos)
      } else if (code < 400) {
        responses3xx.mark()
        responseTime3xx.record(nanos)
      } else if (code < 500) {
        responses4xx.mark()
        responseTime4xx.record(nanos)
      } else if (code < 600) {
        responses5xx.mark()
        responseTime5xx.record(nanos)
      }
    }
  }

  private def acquire(): Int = _refs.incrementAndGet()

  private def release(): Int = _refs.decrementAndGet()

  private def refs: Int = _refs.get

  /**
   * Destroys this server's own metrics, then each method's endpoint metrics. It does not remove
   * the instance from the container map; release and the container's destroy do that.
   */
  def destroy(): Unit = {
    connections.destroy()
    requests.destroy()
    responses.destroy()
    responses2xx.destroy()
    responses3xx.destroy()
    responses4xx.destroy()
    responses5xx.destroy()
    responseTime.destroy()
    responseTime2xx.destroy()
    responseTime3xx.destroy()
    responseTime4xx.destroy()
    responseTime5xx.destroy()
    requestInstruments.values.foreach(_.destroy())
  }
}

object RequestInstruments {
  def apply(method: String, identity: Identity): RequestInstruments =
    new RequestInstruments(method, identity)
}

/**
 * Holds no metrics of its own. It only groups endpoints under a method identity, so its destroy
 * just forwards to each endpoint.
 */
class RequestInstruments(val method: String, val identity: Identity) {
  val endpointInstruments = TrieMap[String, EndpointInstruments]()

  def destroy(): Unit = endpointInstruments.values.foreach(_.destroy())
}

object EndpointInstruments {
  def apply(endpoint: String, identity: Identity, akkaHttpMeta: AkkaHttpMeta, backends: CinnamonBackends,
            statusCodeClasses: Boolean): EndpointInstruments =
    new EndpointInstruments(endpoint, identity, akkaHttpMeta, backends, statusCodeClasses)
}

class EndpointInstruments(val endpoint: String, val identity: Identity, akkaHttpMeta: AkkaHttpMeta,
                          val backends: CinnamonBackends, statusCodeClasses: Boolean) {

  import akkaHttpMeta._

  /**
   * statusCodeClasses decides here whether the four per-class rates and four per-class recorders
   * are real metrics or Rate.NONE and Recorder.NONE. The total rate and total recorder are created
   * in both cases.
   */
  private val metricFactory = backends.metricsFor(identity)
  private val endpointResponses = metricFactory.createRate(HttpServerEndpointDescriptor.EndpointResponses)
  private val endpointResponses2xx =
    if (statusCodeClasses) metricFactory.createRate(HttpServerEndpointDescriptor.EndpointResponses2xx)
    else Rate.NONE
  private val endpointResponses3xx =
    if (statusCodeClasses) metricFactory.createRate(HttpServerEndpointDescriptor.EndpointResponses3xx)
    else Rate.NONE
  private val endpointResponses4xx =
    if (statusCodeClasses) metricFactory.createRate(HttpServerEndpointDescriptor.EndpointResponses4xx)
    else Rate.NONE
  private val endpointResponses5xx =
    if (statusCodeClasses) metricFactory.createRate(HttpServerEndpointDescriptor.EndpointResponses5xx)
    else Rate.NONE
  private val endpointResponseTime = metricFactory.createRecorder(HttpServerEndpointDescriptor.EndpointResponseTime)
  private val endpointResponseTime2xx =
    if (statusCodeClasses) metricFactory.createRecorder(HttpServerEndpointDescriptor.EndpointResponseTime2xx)
    else Recorder.NONE
  private val endpointResponseTime3xx =
    if (statusCodeClasses) metricFactory.createRecorder(HttpServerEndpointDescriptor.EndpointResponseTime3xx)
    else Recorder.NONE
  private val endpointResponseTime4xx =
    if (statusCodeClasses) metricFactory.createRecorder(HttpServerEndpointDescriptor.EndpointResponseTime4xx)
    else Recorder.NONE
  private val endpointResponseTime5xx =
    if (statusCodeClasses) metricFactory.createRecorder(HttpServerEndpointDescriptor.EndpointResponseTime5xx)
    else Recorder.NONE

  def response(responseTime: Long, statusCode: Int): Unit = {
    endpointResponses.mark()
    endpointResponseTime.record(responseTime)

    // Skips the class branches when the flag is false, the case where those fields were set to
    // Rate.NONE and Recorder.NONE. The ranges match ServerInstruments.response; for example, 503
    // marks endpointResponses5xx, and 650 marks only the totals.
    if (statusCodeClasses) {
      if (statusCode >= 200) {
        if (statusCode < 300)  {
          endpointResponses2xx.mark()
          endpointResponseTime2xx.record(responseTime)
        } else if (statusCode < 400) {
          endpointResponses3xx.mark()
          endpointResponseTime3xx.record(responseTime)
        } else if (statusCode < 500) {
          endpointResponses4xx.mark()
          endpointResponseTime4xx.record(responseTime)
        } else if (statusCode < 600) {
          endpointResponses5xx.mark()
          endpointResponseTime5xx.record(responseTime)
        }
      }
    }
  }

  /**
   * Calls destroy on all ten fields, including the Rate.NONE and Recorder.NONE ones when
   * statusCodeClasses is false.
   */
  def destroy(): Unit = {
    endpointResponses.destroy()
    endpointResponses2xx.destroy()
    endpointResponses3xx.destroy()
    endpointResponses4xx.destroy()
    endpointResponses5xx.destroy()
    endpointResponseTime.destroy()
    endpointResponseTime2xx.destroy()
    endpointResponseTime3xx.destroy()
    endpointResponseTime4xx.destroy()
    endpointResponseTime5xx.destroy()
  }
}
