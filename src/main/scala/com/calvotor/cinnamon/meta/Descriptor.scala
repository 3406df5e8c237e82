package com.calvotor.cinnamon.meta

import com.typesafe.config.Config

/**
 * Which metric of an identity this is; its key ends the metric's name.
 */
final case class Descriptor(key: String)

object Descriptor {
  def fromConfig(config: Config, path: String): Descriptor = Descriptor(config.getString(path))
}
