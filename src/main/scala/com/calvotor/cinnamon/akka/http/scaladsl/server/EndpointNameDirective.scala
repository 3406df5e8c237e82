package com.calvotor.cinnamon.akka.http.scaladsl.server

import akka.http.scaladsl.model.{ AttributeKey, HttpResponse }
import akka.http.scaladsl.server.Directive0
import akka.http.scaladsl.server.directives.BasicDirectives.mapResponse
import akka.http.scaladsl.server.directives.ExecutionDirectives.handleRejections
import akka.http.scaladsl.server.RejectionHandler

abstract class EndpointNameDirective {
  // carries the name as the response's endpoint name unless it has one, so the innermost wins
  private[http] def responseWithNameIfEmpty(response: akka.http.javadsl.model.HttpResponse, name: String): HttpResponse = {
    // A response that is not a scaladsl HttpResponse would throw ClassCastException here.
    val scalaResponse = response.asInstanceOf[HttpResponse]
    if (scalaResponse.attribute(EndpointNameDirective.EndpointNameAttribute).isDefined) scalaResponse
    else scalaResponse.addAttribute(EndpointNameDirective.EndpointNameAttribute, name)
  }

  def endpointName(name: String): Directive0 = {
    val withNameIfEmpty = responseWithNameIfEmpty(_: akka.http.javadsl.model.HttpResponse, name)
    // mapResponse covers completed routes; handleRejections turns rejections into default
    // responses and maps those too, so both paths pass through withNameIfEmpty.
    mapResponse(withNameIfEmpty) & handleRejections(RejectionHandler.default.mapRejectionResponse(withNameIfEmpty))
  }
}

/**
 * Can be used with dynamic endpoint names to track which endpoint the metric is coming from.
 * The required endpoint name is passed as argument.
 */
object EndpointNameDirective extends EndpointNameDirective {

  /**
   * The endpoint name that a response carries, which the host hands to serverResponse.
   */
  val EndpointNameAttribute: AttributeKey[String] = AttributeKey[String]("cinnamon-endpoint-name")
}
