package cinnamon.core.akka

import akka.event.{ EventStream, Logging }
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }

/**
 * Logs through Akka's event stream, so the actor system's loggers and log level apply.
 */
class AkkaLoggingProvider(eventStream: EventStream) extends LoggingProvider {
  override def get(cls: Class[_]): Logger = {
    val log = Logging(eventStream, cls)
    new Logger {
      override def info(message: String): Unit = log.info(message)
      override def warn(message: String): Unit = log.warning(message)
    }
  }
}
