package com.belrevia.bto.lib.protocol.validation.data

import com.belrevia.bto.lib.protocol.message.data.MessageData

/**
 * Returns normally for valid data. A failure shows only as the exception.
 */
interface MessageDataValidator {

    /**
     * Throws InvalidMessageDataException when the data is not valid.
     */
    fun validate(messageData: MessageData)
}
