package cinnamon.compat

import scala.collection.convert.{ AsJavaExtensions, AsScalaExtensions }

/**
 * `asScala` and `asJava` between Java and Scala collections.
 */
object CollectionConverters extends AsJavaExtensions with AsScalaExtensions
