/*
 * Fetches label templates from the manager over the API, writes each valid one into the local
 * templates directory, and returns a Bulgarian status message for the user. Display names for
 * files carrying a label id are merged into the previously saved map, which is saved once after
 * the loop. Files whose disk content already matches are counted as unchanged, not rewritten. Any
 * exception becomes an error message instead of propagating.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import com.lanlavo.fastpos.data.network.RetrofitClient
import java.io.File

/** @return user-facing status message */
suspend fun downloadTemplatesFromManager(context: Context): String {
    return try {
        val response = RetrofitClient.apiService.getLabelTemplates()
        if (!response.isSuccessful) {
            return "Неуспешно изтегляне (HTTP ${response.code()}). Проверете връзката с Мениджъра."
        }
        val body = response.body() ?: return "Празен отговор от Мениджъра."
        if (body.templates.isEmpty()) {
            return "Мениджърът не върна етикетни шаблони."
        }

        val dir = LabelPrinting.templatesDir(context)
        if (!dir.exists()) dir.mkdirs()

        val prevNames = LabelPrinting.loadDisplayNames(context).toMutableMap()
        var written = 0
        var unchanged = 0
        // Strips a trailing "(TSPL)" or "(EPL)" tag in any case, e.g. "Milk 1L (tspl)" becomes
        // "Milk 1L".
        val suffixRegex = Regex("""\s*\((TSPL|EPL)\)\s*$""", RegexOption.IGNORE_CASE)

        for (dto in body.templates) {
            val fileName = dto.fileName?.trim().orEmpty()
            val content = dto.content ?: ""
            // Skipped entries are not counted, so a list of only such entries ends in the "no
            // valid templates" message.
            if (fileName.isEmpty() || content.isBlank()) continue

            // The display name is only recorded for files whose name carries a label id;
            // the file itself is written either way.
            val match = LabelPrinting.TEMPLATE_FILE_REGEX.matchEntire(fileName)
            val printLabelId = match?.groupValues?.get(1)?.toIntOrNull()
            if (printLabelId != null) {
                val displayFromMng = dto.displayName?.trim().orEmpty()
                if (displayFromMng.isNotEmpty()) {
                    val cleaned = suffixRegex.replace(displayFromMng, "").trim()
                    if (cleaned.isNotEmpty()) {
                        prevNames[printLabelId] = cleaned
                    }
                }
            }

            val outFile = File(dir, fileName)
            // Canonical paths reject names like "../x" that resolve outside the templates
            // directory, or to the directory itself.
            if (!isInsideDir(dir, outFile)) continue
            // A missing or unreadable file yields null, so it is always written.
            val existing = runCatching { outFile.readText(Charsets.UTF_8) }.getOrNull()
            if (existing == content) {
                unchanged++
                continue
            }
            outFile.writeText(content, Charsets.UTF_8)
            written++
        }

        // Saved even when no file changed, so renamed labels still take effect.
        LabelPrinting.saveDisplayNames(context, prevNames)

        // Written wins: 2 written and 5 unchanged reports 2 updated files.
        when {
            written > 0 ->
                "Обновени $written файла (.tspl / .epl) от Мениджъра."
            unchanged > 0 ->
                "Етикетите са актуални (без промени)."
            else ->
                "Няма валидни шаблони за запис."
        }
    } catch (e: Exception) {
        "Грешка: ${e.message ?: "неизвестна"}"
    }
}

private fun isInsideDir(dir: File, file: File): Boolean {
    val base = dir.canonicalFile.toPath()
    val target = file.canonicalFile.toPath()
    // Path.startsWith compares whole name elements, so a sibling "templatesX" does not count as
    // inside "templates".
    return target != base && target.startsWith(base)
}
