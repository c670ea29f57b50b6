/*
 * Pure checks behind update notices: whether an advertised release should be offered, and how its
 * notes are cut down for display. CHECK_INTERVAL_MILLIS is 15 minutes.
 */
package ru.jallavex.rpg;

final class UpdateNoticePolicy {
    static final long CHECK_INTERVAL_MILLIS = 15 * 60 * 1000L;

    /**
     * Example: version "1.4.2" needs asset "Jallavex-RPG-v1.4.2.apk", and the seen build must
     * exceed both the installed and ignored codes.
     */
    static boolean eligible(
            int installedCode, int seenCode, int ignoredCode, String channel,
            String expectedChannel, String version, String expectedAsset, String sha256) {
        // An installedCode of 0 or less never qualifies. The version must have three numeric
        // parts, the asset name must match it exactly, and the hash must be exactly 64 hex digits.
        return installedCode > 0
                && seenCode > installedCode
                && seenCode > ignoredCode
                && channel != null
                && channel.equals(expectedChannel)
                && version != null
                && version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                && ("Jallavex-RPG-v" + version + ".apk").equals(expectedAsset)
                && sha256 != null
                && sha256.matches("[0-9a-fA-F]{64}");
    }

    static String note(String notes) {
        if (notes == null) return "";
        // Runs of control and whitespace characters become one space and the result is trimmed.
        // Notes with either listed prefix are dropped. Text over 140 characters keeps 139 plus an
        // ellipsis, which is 140 in all.
        notes = notes.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        if (notes.startsWith("Telegram:") || notes.startsWith("https://")) return "";
        return notes.length() > 140 ? notes.substring(0, 139) + "…" : notes;
    }
}
