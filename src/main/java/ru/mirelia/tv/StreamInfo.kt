package ru.mirelia.tv

/** Resolved stream with the current season/episode/voice selection and resume position. */
data class StreamInfo(
    val tree: StreamTree, val curS: Int?, val curE: Int?, val curV: Int,
    val stream: ResolvedStream, val resumePosition: Int, val title: String?,
)
