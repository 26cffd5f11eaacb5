/*
 * Declares an empty final class with no fields or methods.
 */
package com.beldenor.airllen.activity;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {}
