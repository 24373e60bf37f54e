/*
 * Declares a salted string transform and its reverse, which may throw.
 */
package com.obmelio.ru.musicplayer.downloader.obfuscator;

public interface Obfuscator {
    public String obfuscate(String original, String salt);
    public String unobfuscate(String obfuscated, String salt) throws Exception;
}
