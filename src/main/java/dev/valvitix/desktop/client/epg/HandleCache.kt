package dev.valvitix.desktop.client.epg

import java.io.RandomAccessFile

// Access-ordered, so the first entry is the least recently used handle.
internal class HandleCache : LinkedHashMap<String, RandomAccessFile>(16, 0.75f, true)
