/*
 * An empty type: it holds no fields and declares no methods.
 */
package com.solvero.mail;

public class FlagEntry {
}
