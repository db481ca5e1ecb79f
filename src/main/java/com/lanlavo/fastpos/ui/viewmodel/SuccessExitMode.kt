package com.lanlavo.fastpos.ui.viewmodel

/** Начин на излизане след успешно завършен документ. */
enum class SuccessExitMode {
    /** Към началния екран. */
    POP_HOME,

    /** Оставаме в текущия екран с изчистени полета. */
    STAY_RESET,

    /** Проверка на опашката, после изход. */
    CHECK_QUEUE_THEN_EXIT,
}
