package com.calvotor.cinnamon.meta

import com.typesafe.config.Config

/**
 * The application's identity, at the root of every metric's name.
 */
final class CinnamonMeta(val applicationIdentity: Identity)

object CinnamonMeta {
  def fromConfig(config: Config): CinnamonMeta =
    new CinnamonMeta(Identity.ofGroup(config.getString("cinnamon.application"), null))
}
