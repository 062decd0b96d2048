/*
 * Holds one title's detail record around its CardItem, with metadata, cast and similar cards.
 */
package ru.mirelia.tv

data class TitleDetails(
  val card: CardItem,
  val origTitle: String?,
  val description: String?,
  val countries: List<String>,
  val duration: Int?,
  val translations: String?,
  val episodesInfo: String?,
  val hasPlayer: Boolean,
  val genres: List<String>,
  val actors: List<ActorItem>,
  val similar: List<CardItem>,
  var inFav: Boolean,
  var inList: Boolean,
)
