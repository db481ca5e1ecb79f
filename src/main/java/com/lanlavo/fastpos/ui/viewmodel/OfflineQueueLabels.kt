/*
 * Builds the Bulgarian user-facing texts for offline sending: the no-connection notice, the
 * send-later confirmation, the queued-document prompts and the saved-locally notice.
 */
package com.lanlavo.fastpos.ui.viewmodel

object OfflineQueueLabels {

    /**
     * Offers two paths: retry the save within WiFi range, or store it locally without pricing
     * rules.
     */
    fun connectivityMessage(operationLabel: String): String =
        "Няма връзка с Мениджъра.\n\n" +
            "$operationLabel не може да се изпрати сега. " +
            "Можете да отидете до зона с WiFi и да натиснете „Запис“ отново, " +
            "или да я запазите локално за изпращане по-късно (без ценови правила)."

    fun sendLaterConfirmMessage(operationLabel: String): String =
        "Желаете ли да изпратите $operationLabel по-късно?\n\n" +
            "Документът ще се запази локално без ценови правила."

    fun queuePromptMessage(operationLabel: String, localNumber: Int): String =
        "Има неизпратена $operationLabel (локален № $localNumber).\n\n" +
            "Желаете ли да я изпратите към Мениджъра?"

    fun pendingRevisionPromptMessage(): String =
        "Има неизпратена ревизия, запазена локално.\n\n" +
            "Желаете ли да я заредите за изпращане?"

    /**
     * Says the queued copy is sent only on a later manual save with a connection.
     */
    fun savedToQueueMessage(operationLabel: String, localNumber: Int): String =
        "$operationLabel е запазена локално (№ $localNumber). " +
            "Ще се изпрати при ръчен запис с връзка."
}
