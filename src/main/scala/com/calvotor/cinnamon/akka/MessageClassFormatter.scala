package com.calvotor.cinnamon.akka

import com.calvotor.cinnamon.logging.Logger
import com.typesafe.config.Config

/**
 * Formats the classes of actor messages; kept by AkkaMeta. The HTTP instrumentation formats none.
 */
trait MessageClassFormatter

object MessageClassFormatter {
  def messageClassFormatter(config: Config, classLoader: ClassLoader, logger: Logger): MessageClassFormatter =
    new MessageClassFormatter {}
}
