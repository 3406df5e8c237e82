/*
 * Builds the metric metadata for HTTP instrumentation: a tree of identities plus the descriptors
 * for the metrics recorded against them, all named from configuration under
 * "cinnamon.akka.http.meta". The HTTP group sits under the application identity, the system
 * identity under the group, and the address identity under the system. Client pools hang beneath
 * the address and clients beneath a pool, while servers hang beneath the address, request methods
 * beneath a server and endpoints beneath a method. Each nested object reads its config keys on
 * first access, because Scala objects are initialised lazily.
 */
package cinnamon.akka.http

import java.net.InetSocketAddress

import cinnamon.akka.AkkaMeta
import cinnamon.config.Configuration._
import com.calvotor.cinnamon.meta.{ Descriptor, Identity }
import com.typesafe.config.Config

final class AkkaHttpMeta(config: Config, akkaMeta: AkkaMeta) {
  /**
   * Both the "identity" section and the "descriptor" section below are read from this root.
   */
  val metaConfig = getExtendedRootConfig(config, "cinnamon.akka.http.meta")
  val identityConfig = getConfig(metaConfig.getConfig, "identity")

  val AkkaHttpName = getString(identityConfig, "akka-http.name")
  /**
   * Group identity whose name comes from config and whose parent is the application identity
   * supplied by AkkaMeta.
   */
  val AkkaHttpIdentity =
    Identity.ofGroup(AkkaHttpName, akkaMeta.applicationIdentity)
  /**
   * Copies the AkkaMeta system identity through its builder and gives the copy the HTTP group as
   * parent. This val must stay above AddressIdentity: vals initialise top to bottom, so a forward
   * reference would read null.
   */
  val SystemIdentity =
    akkaMeta.systemIdentity.builder.withParent(AkkaHttpIdentity).build()
  /**
   * Re-parents the address identity under the re-parented system identity, which makes it the root
   * that client pools and servers attach to.
   */
  val AddressIdentity =
    akkaMeta.addressIdentity.builder.withParent(SystemIdentity).build()

  val descriptorConfig = getExtendedConfig(metaConfig, "descriptor")

  object HttpClientPoolIdentity {
    val Category = getString(identityConfig, "client-pool.category")
    val Key = getString(identityConfig, "client-pool.key")

    /**
     * Appends the uid so that pools sharing a name stay distinct; for example name "pool" with uid
     * 3 gives "pool_3".
     */
    def apply(name: String, uid: Int): Identity =
      Identity.createFor(Category, Key).withName(name + "_" + uid)
        .withParent(AddressIdentity).setDestroyable(true).build()
  }

  object HttpClientPoolDescriptor {
    val Connections = Descriptor.fromConfig(descriptorConfig, "client-pool.connections")
  }

  object HttpClientIdentity {
    val Category = getString(identityConfig, "client.category")
    val Key = getString(identityConfig, "client.key")
    val HostUnknown = getString(identityConfig, "client.unknown-host")

    /**
     * The pool identity must be built first, since the client is attached to it.
     */
    def apply(key: String, clientPoolIdentity: Identity): Identity =
      Identity.createFor(Category, Key).withName(key).withParent(clientPoolIdentity)
        .setDestroyable(true).build()
  }

  object HttpClientDescriptor {
    val Requests = Descriptor.fromConfig(descriptorConfig, "client.requests")
    val ServiceResponseTime = Descriptor.fromConfig(descriptorConfig, "client.service-response-time")
  }

  object HttpServerIdentity {
    val Category = getString(identityConfig, "server.category")
    val Key = getString(identityConfig, "server.key")

    /**
     * For host "localhost" and port 8080 this gives "localhost:8080"; getHostString returns the
     * name or literal as held, without a reverse lookup.
     */
    def asString(localAddress: InetSocketAddress): String =
      s"${localAddress.getHostString}:${localAddress.getPort}"

    /**
     * Derives the key from the bound address and then delegates to the String overload.
     */
    def apply(localAddress: InetSocketAddress): Identity =
      apply(asString(localAddress))

    def apply(key: String): Identity =
      Identity.createFor(Category, Key).withName(key).withParent(AddressIdentity)
        .setDestroyable(true).build()
  }

  /**
   * Totals, plus one descriptor for each status class from 2xx to 5xx, for both the response
   * counts and the response times.
   */
  object HttpServerDescriptor {
    val Connections = Descriptor.fromConfig(descriptorConfig, "server.connections")
    val Requests = Descriptor.fromConfig(descriptorConfig, "server.requests")
    val Responses = Descriptor.fromConfig(descriptorConfig, "server.responses")
    val Responses2xx = Descriptor.fromConfig(descriptorConfig, "server.responses-2xx")
    val Responses3xx = Descriptor.fromConfig(descriptorConfig, "server.responses-3xx")
    val Responses4xx = Descriptor.fromConfig(descriptorConfig, "server.responses-4xx")
    val Responses5xx = Descriptor.fromConfig(descriptorConfig, "server.responses-5xx")

    val ResponseTime = Descriptor.fromConfig(descriptorConfig, "server.response-time")
    val ResponseTime2xx = Descriptor.fromConfig(descriptorConfig, "server.response-time-2xx")
    val ResponseTime3xx = Descriptor.fromConfig(descriptorConfig, "server.response-time-3xx")
    val ResponseTime4xx = Descriptor.fromConfig(descriptorConfig, "server.response-time-4xx")
    val ResponseTime5xx = Descriptor.fromConfig(descriptorConfig, "server.response-time-5xx")
  }

  object HttpServerMethodIdentity {
    val Category = getString(identityConfig, "request-method.category")
    val Key = getString(identityConfig, "request-method.key")

    /**
     * A method identity is scoped to one server, so the same method on two servers yields two
     * identities.
     */
    def apply(method: String, serverIdentity: Identity): Identity =
      Identity.createFor(Category, Key).withName(method).withParent(serverIdentity)
        .setDestroyable(true).build()
  }

  object HttpServerEndpointIdentity {
    val Category = getString(identityConfig, "request-path.category")
    val Key = getString(identityConfig, "request-path.key")

    /**
     * Completes the server, method, endpoint chain, so an endpoint path is counted separately for
     * each method.
     */
    def apply(endpoint: String, methodIdentity: Identity): Identity =
      Identity.createFor(Category, Key).withName(endpoint).withParent(methodIdentity)
        .setDestroyable(true).build()
  }

  /**
   * Per-endpoint counterparts of the server descriptors, meant to be recorded against the
   * identities built by HttpServerEndpointIdentity.
   */
  object HttpServerEndpointDescriptor {
    val EndpointResponses = Descriptor.fromConfig(descriptorConfig, "endpoint.responses")
    val EndpointResponses2xx = Descriptor.fromConfig(descriptorConfig, "endpoint.responses-2xx")
    val EndpointResponses3xx = Descriptor.fromConfig(descriptorConfig, "endpoint.responses-3xx")
    val EndpointResponses4xx = Descriptor.fromConfig(descriptorConfig, "endpoint.responses-4xx")
    val EndpointResponses5xx = Descriptor.fromConfig(descriptorConfig, "endpoint.responses-5xx")

    val EndpointResponseTime = Descriptor.fromConfig(descriptorConfig, "endpoint.response-time")
    val EndpointResponseTime2xx = Descriptor.fromConfig(descriptorConfig, "endpoint.response-time-2xx")
    val EndpointResponseTime3xx = Descriptor.fromConfig(descriptorConfig, "endpoint.response-time-3xx")
    val EndpointResponseTime4xx = Descriptor.fromConfig(descriptorConfig, "endpoint.response-time-4xx")
    val EndpointResponseTime5xx = Descriptor.fromConfig(descriptorConfig, "endpoint.response-time-5xx")
  }

}
