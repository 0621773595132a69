package de.lanbera.airidcspandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
