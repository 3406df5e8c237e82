// Stand-in for the agent that weaves akka-http: several instrumentations installed as one.
package cinnamon.instrument.akka.http

import scala.jdk.CollectionConverters._

final class AkkaHttpEnsemble(instrumentations: java.util.List[AkkaHttpInstrumentation]) {
  def getAll[T](cls: Class[T]): java.util.List[T] =
    instrumentations.asScala.collect { case i if cls.isInstance(i) => cls.cast(i) }.asJava
}
