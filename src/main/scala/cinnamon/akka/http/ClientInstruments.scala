/*
 * Holds the metric handles for HTTP client traffic. A pool owns a connection counter and a
 * concurrent map of client instruments keyed by request identifier, each created on first use with
 * an identity nested under the pool. Destroying a pool destroys its counter and every client entry
 * created so far.
 */
package cinnamon.akka.http

import scala.collection.concurrent.TrieMap
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric._
import cinnamon.backend.CinnamonBackends

object ClientPoolInstruments {
  def apply(identity: Identity, akkaHttpMeta: AkkaHttpMeta, backends: CinnamonBackends): ClientPoolInstruments =
    new ClientPoolInstruments(identity, akkaHttpMeta, backends)
}

final class ClientPoolInstruments(poolIdentity: Identity, akkaHttpMeta: AkkaHttpMeta, backends: CinnamonBackends) {
  import akkaHttpMeta._

  private val clientInstruments = TrieMap.empty[String, ClientInstruments]
  private val poolConnections = backends.metricsFor(poolIdentity).createCounter(HttpClientPoolDescriptor.Connections)

  def getOrCreateClientInstruments(identifier: String): ClientInstruments = {
    // The builder runs only when the identifier is absent, so repeated requests to one identifier
    // share one rate and one recorder.
    clientInstruments.getOrElseUpdate(identifier, {
      val clientIdentity = akkaHttpMeta.HttpClientIdentity(identifier, poolIdentity)
      ClientInstruments(akkaHttpMeta, backends.metricsFor(clientIdentity))
    })
  }

  def destroy(): Unit = {
    poolConnections.destroy()
    clientInstruments.values.foreach(_.destroy())
  }

  /**
   * Raised at request dispatch and lowered when the response arrives, so the counter follows
   * requests that are still outstanding in the pool.
   */
  def addToConnections(): Unit = poolConnections.increment()
  def removeFromConnections(): Unit = poolConnections.decrement()
}

object ClientInstruments {
  def apply(akkaHttpMeta: AkkaHttpMeta, factory: MetricFactory): ClientInstruments =
    new ClientInstruments(akkaHttpMeta, factory)
}

final class ClientInstruments(akkaHttpMeta: AkkaHttpMeta, factory: MetricFactory) {

  /**
   * Requests is a rate marked once per dispatched request; ServiceResponseTime records each
   * measured duration.
   */
  private val clientRequests = factory.createRate(akkaHttpMeta.HttpClientDescriptor.Requests)
  private val clientServiceResponseTime = factory.createRecorder(akkaHttpMeta.HttpClientDescriptor.ServiceResponseTime)

  def destroy(): Unit = {
    clientRequests.destroy()
    clientServiceResponseTime.destroy()
  }

  def incrementRequests(): Unit = clientRequests.mark()
  def setServiceResponseTime(nanos: Long): Unit = clientServiceResponseTime.record(nanos)
}
