package com.belrevia.bto.lib.protocol.message

import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands out a fresh message id on every call, from any thread.
 */
object MessageIdGenerator {
    private val lastId = AtomicInteger(0)

    /**
     * The first id is 1. After Int.MAX_VALUE calls the ids wrap to negative values.
     */
    fun getMessageId(): Int = lastId.incrementAndGet()
}
