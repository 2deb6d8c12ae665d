/*
 * Computes a line-level diff between two configuration texts. computeDiff splits both texts into
 * lines and fills a suffix LCS table, then walks it from the top to emit unchanged, removed or
 * added DiffLine entries with running counts. When the product of the two line counts exceeds
 * 400,000, it hands off to fastSetDiff, which compares by set membership only and ignores line
 * order. DiffSummary carries the counts and lines and renders them as text.
 */
package com.pririnix.sentinel.engine.mgmt

/**
 * A line-level diff engine written in pure Kotlin.
 * Computes LCS (Longest Common Subsequence) to output standard Diff differences (+ / - ) between configurations
 * using a dynamic programming table.
 */
object ConfigDiffEngine {

    /**
     * prefix is ' ', '-' or '+'; lineNumber is 1-based in the old text for '-' and in the new text
     * for ' ' and '+'.
     */
    data class DiffLine(val prefix: Char, val lineNumber: Int, val text: String)

    data class DiffSummary(
        val addedCount: Int,
        val removedCount: Int,
        val unchangedCount: Int,
        val lines: List<DiffLine>
    ) {
        /**
         * Renders a header with the three counts, then only the changed lines; the closing note is
         * added only when there are no additions and no removals.
         */
        fun toUnifiedText(): String {
            val sb = StringBuilder()
            sb.appendLine("--- Diff Summary: +$addedCount thêm / -$removedCount xóa / $unchangedCount giữ nguyên ---")
            lines.forEach { line ->
                if (line.prefix != ' ') {
                    sb.appendLine("${line.prefix} [L${line.lineNumber}] ${line.text}")
                }
            }
            if (addedCount == 0 && removedCount == 0) {
                sb.appendLine("(Không có sự khác biệt nào giữa 2 bản sao lưu cấu hình)")
            }
            return sb.toString()
        }
    }

    /**
     * Compute differences between oldConfig and newConfig using line-by-line LCS algorithms.
     */
    fun computeDiff(oldConfig: String, newConfig: String): DiffSummary {
        val oldLines = oldConfig.lines()
        val newLines = newConfig.lines()

        // Caps the table at about 400,000 cells; for example, 1000 old lines by 500 new lines
        // gives 500,000 and takes the set path.
        if (oldLines.size * newLines.size > 400_000) {
            // Fallback to fast set-based comparison for very long lists to avoid a huge LCS table
            return fastSetDiff(oldLines, newLines)
        }

        val n = oldLines.size
        val m = newLines.size
        val lcs = Array(n + 1) { IntArray(m + 1) }

        // lcs[i][j] is the LCS length of old lines from i and new lines from j; filling backward
        // means row i+1 and column j+1 are already known, and row n and column m stay zero.
        for (i in n - 1 downTo 0) {
            for (j in m - 1 downTo 0) {
                if (oldLines[i] == newLines[j]) {
                    lcs[i][j] = lcs[i + 1][j + 1] + 1
                } else {
                    lcs[i][j] = maxOf(lcs[i + 1][j], lcs[i][j + 1])
                }
            }
        }

        val resultLines = mutableListOf<DiffLine>()
        var i = 0
        var j = 0
        var added = 0
        var removed = 0
        var unchanged = 0

        while (i < n && j < m) {
            if (oldLines[i] == newLines[j]) {
                resultLines.add(DiffLine(' ', j + 1, newLines[j]))
                unchanged++
                i++
                j++
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                // On a tie, removal wins, so a replaced line comes out as '-' before '+'; old
                // [a,b] against new [a,c] yields ' a', '- b', '+ c'.
                resultLines.add(DiffLine('-', i + 1, oldLines[i]))
                removed++
                i++
            } else {
                resultLines.add(DiffLine('+', j + 1, newLines[j]))
                added++
                j++
            }
        }

        // Once one side runs out, whatever is left on the other side is all removals or all
        // additions.
        while (i < n) {
            resultLines.add(DiffLine('-', i + 1, oldLines[i]))
            removed++
            i++
        }

        while (j < m) {
            resultLines.add(DiffLine('+', j + 1, newLines[j]))
            added++
            j++
        }

        return DiffSummary(added, removed, unchanged, resultLines)
    }

    /**
     * All removed lines are listed before any added lines.
     */
    private fun fastSetDiff(oldLines: List<String>, newLines: List<String>): DiffSummary {
        val oldSet = oldLines.toSet()
        val newSet = newLines.toSet()

        val resultLines = mutableListOf<DiffLine>()
        var added = 0
        var removed = 0
        var unchanged = 0

        oldLines.forEachIndexed { idx, line ->
            if (line !in newSet) {
                resultLines.add(DiffLine('-', idx + 1, line))
                removed++
            }
        }
        newLines.forEachIndexed { idx, line ->
            if (line !in oldSet) {
                resultLines.add(DiffLine('+', idx + 1, line))
                added++
            } else {
                // Every new line that also appears anywhere in the old text counts as unchanged,
                // including repeats and moved lines.
                unchanged++
            }
        }

        return DiffSummary(added, removed, unchanged, resultLines)
    }
}
