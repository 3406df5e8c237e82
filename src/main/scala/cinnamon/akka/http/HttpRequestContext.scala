package cinnamon.akka.http

/**
 * Context associated with an HTTP request.
 */
case class HttpRequestContext(identifier: String, singleRequestTimeStamp: Long, poolContext: AnyRef = null)
