/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.talnelix;

public abstract class OpaqueBaseTwo
{
}
