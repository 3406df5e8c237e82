package cinnamon.datastructure

import java.util.Optional

import scala.annotation.tailrec
import scala.collection.mutable
import scala.jdk.OptionConverters._

trait ConfigSplitter {
  def split(key: String): Seq[String]
}

object ConfigSplitter {

  /**
   * Splits a path pattern as a request path is split: without its leading "/", at each "/".
   */
  val PATH: ConfigSplitter = key => key.stripPrefix("/").split("/").toSeq
}

/**
 * Values under patterns of segments, where a trailing "*" matches the rest of a path. The most
 * precise pattern wins: an exact segment beats "*", a deeper match beats a shallower one, and when
 * a longer exact branch fails the lookup backs up to the nearest "*" above it.
 */
final class TrailingWildcardTree[T](patterns: java.util.Map[String, T], splitter: ConfigSplitter) {

  def this() = this(java.util.Collections.emptyMap[String, T](), ConfigSplitter.PATH)

  private final class Node {
    val children = mutable.Map.empty[String, Node]
    var value: Option[T] = None
  }

  private val root = new Node

  patterns.forEach { (pattern, value) =>
    val node = splitter.split(pattern).foldLeft(root)((node, segment) => node.children.getOrElseUpdate(segment, new Node))
    node.value = Some(value)
  }

  def findMostPreciseMatch(segments: java.util.Iterator[String]): Optional[T] = {
    @tailrec def find(node: Node, wildcard: Option[T]): Option[T] =
      if (!segments.hasNext) node.value.orElse(wildcard)
      else {
        val nearestWildcard = node.children.get("*").flatMap(_.value).orElse(wildcard)
        node.children.get(segments.next()) match {
          case Some(child) => find(child, nearestWildcard)
          case None        => nearestWildcard
        }
      }

    find(root, None).toJava
  }
}
